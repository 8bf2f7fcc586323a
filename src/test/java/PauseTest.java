/*
 * Tests the race's pause menu 28 and interruptions during a race. Each test starts a fresh story
 * race, drives for 30 frames, and measures progress as section * 200 + segment of playerCar. Menu
 * entries are picked by index: 0 resume, 1 restart, 3 help, 4 quit the race and 5 quit the game.
 * Restart and the quits go through the question 29 first. Whichever screen was showing when the
 * platform steps in, the game must come back to 28.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The pause menu in a race: resume, restart, quit the race, quit the game; interruptions mid-race. */
public class PauseTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        if (game != null) game.stop();
    }

    private int along() throws Exception {
        return GameHarness.along(game.get("GameCanvas", "playerCar"));
    }

    /** Story, first entry, first track, through the countdown; then a few seconds of driving. */
    private void toRace() throws Exception {
        game = new GameHarness().start();
        game.toStoryTrack();
        game.throughTheStart();
        // 30 frames of driving so that later checks can see along() grow or shrink.
        game.waitFrames(30, 10000);
    }

    /** The platform pauses the MIDlet and starts it again (pauseApp, startApp). */
    private void interrupt() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(game.midlet());
        // pauseApp and startApp run back to back on the test thread, with no frame in between.
        access.pauseApp();
        access.startApp();
    }

    @Test
    public void pauseFreezesTheRaceAndResumeGoesOn() throws Exception {
        toRace();
        game.pause();
        int at = along();
        game.waitFrames(30, 10000);
        // While the pause menu shows, 30 frames must not move the car at all.
        assertEquals("frozen while paused", at, along());
        game.press(GameHarness.FIRE);
        game.expect(35);
        // A delta of 2 segments allows for movement between reading at and the race stopping or
        // going on.
        assertEquals(at, along(), 2);
        game.waitFrames(30, 10000);
        assertTrue("drives on", along() > at);
    }

    @Test
    public void restartPutsThePlayerBackAtTheStartWhichWaitsAgain() throws Exception {
        toRace();
        int driven = along();
        game.pause();
        game.pick(1);
        game.confirm();
        game.expect(26);
        // The number of states logged so far; a State:38 at or after this index proves that the
        // start ran again.
        int shown = game.states().size();
        game.throughTheStart();
        assertTrue(game.states().lastIndexOf("State:38") >= shown);
        // The player ends up behind the distance driven before, on section 0.
        assertTrue(along() < driven);
        assertEquals(0, GameHarness.of(game.get("GameCanvas", "playerCar"), "section"));
    }

    @Test
    public void quitRaceShowsTheResults() throws Exception {
        toRace();
        game.pause();
        game.pick(4);
        game.confirm();
        // Quitting the race passes through 27 before the results 47.
        game.expect(27);
        game.expect(47);
    }

    @Test
    public void quitGameEndsTheMidlet() throws Exception {
        toRace();
        game.pause();
        game.pick(5);
        game.confirm();
        // Quitting the game goes through 59 to 21, whose right soft key stops the loop, as the
        // menu's exit does.
        game.expect(59);
        game.expect(21);
        game.press(GameHarness.SOFT_RIGHT);
        assertTrue(game.waitForState(-1, 5000));
        game.stop();
        game = null;
    }

    @Test
    public void hiddenAndShownInTheRaceComesBackPausedAndResumes() throws Exception {
        toRace();
        // The hint is closed first, so that the screen the canvas comes back to is the race's own.
        game.closeHint();
        Display display = Display.getDisplay(game.midlet());
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        game.sync();
        game.sync(); // the canvas's hideNotify is queued while the form's showNotify runs
        int at = along();
        display.setCurrent(canvas);
        // Shown again mid-race, the game opens the pause menu instead of driving on, with the car
        // moved by 2 segments at most.
        game.expect(28);
        assertEquals(at, along(), 2);
        game.press(GameHarness.FIRE);
        game.expect(35);
        game.waitFrames(30, 10000);
        assertTrue("drives on", along() > at);
    }

    @Test
    public void pausedByThePlatformInTheRaceOrItsPauseScreensComesBackToThePauseMenu() throws Exception {
        toRace();
        game.closeHint();
        interrupt();
        game.expect(28);
        interrupt();
        game.expect(28);
        // Help 15 and the restart question 29 are both left for 28 by a platform pause, like the
        // race and the pause menu itself.
        game.pick(3); // help
        game.expect(15);
        interrupt();
        game.expect(28);
        game.pick(1); // restart, asked first
        game.expect(29);
        interrupt();
        game.expect(28);
        // Resume from the pause menu, reached after the last interruption, brings back the race 35
        // with nothing written to errors.
        game.pick(0); // resume
        game.expect(35);
        assertEquals("", game.errors());
    }
}
