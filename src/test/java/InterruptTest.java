/*
 * Checks the platform's interruptions from the main menu with sound on: the MIDlet paused and
 * started again, and the canvas covered by a Form and shown again. In both cases the game keeps
 * menu screen 12, shows resume screen 52 when it comes back, and FIRE on 52 returns to 12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Interruptions by the platform: the MIDlet paused and started again, the canvas hidden and shown. */
public class InterruptTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        if (game != null) game.stop();
    }

    private void toMenu() throws Exception {
        game = new GameHarness().start();
        assertTrue(game.toMainMenu(GameHarness.SOFT_LEFT));
    }

    @Test
    public void pausedOnAMenuItReturnsThroughTheResumeScreen() throws Exception {
        toMenu();
        MIDletBridge.getMIDletAccess(game.midlet()).pauseApp();
        // pauseApp runs on the test thread. The game keeps 12 in savedState, and the frame count
        // must not change for half a second.
        assertEquals(12, game.get("GameCanvas", "savedState"));
        int frames = game.frames();
        Thread.sleep(500);
        assertEquals("no painting while paused", frames, game.frames());
        // Starting again leads to resume screen 52 rather than straight to the menu; the three
        // frames let it draw before FIRE.
        MIDletBridge.getMIDletAccess(game.midlet()).startApp();
        assertTrue(game.waitForState(52, 5000));
        game.waitFrames(3, 5000);
        game.press(GameHarness.FIRE);
        assertTrue(game.waitForState(12, 5000));
        assertEquals("menu music again", 0, game.get("GameCanvas", "savedX"));
        assertEquals("", game.errors());
    }

    @Test
    public void hiddenOnAMenuItShowsTheResumeScreen() throws Exception {
        toMenu();
        Display display = Display.getDisplay(game.midlet());
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        game.sync();
        game.sync(); // the canvas's hideNotify is queued while the form's showNotify runs
        // The canvas's hideNotify stored 12 in resumeState; showing the canvas again must lead to
        // 52, as after a platform pause.
        assertEquals(12, game.get("GameCanvas", "resumeState"));
        display.setCurrent(canvas);
        assertTrue(game.waitForState(52, 5000));
        game.waitFrames(3, 5000);
        game.press(GameHarness.FIRE);
        assertTrue(game.waitForState(12, 5000));
        assertEquals("", game.errors());
    }
}
