/*
 * Walks the main menu's entries with sound off. open presses DOWN a given number of times from
 * wherever the slot stands, then confirms, so a later call counts on from the entry last opened,
 * since the slot stays put when a screen returns to 12. Back keys must lead to 12, and the exit
 * and portal screens must stop the game loop, which sets currentScreen to -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The main menu's screens: help and item pages, the text page, the music setting, the exits. */
public class MenuTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        if (game != null) game.stop();
    }

    private void toMenu(GameHarness started) throws Exception {
        game = started;
        assertTrue(game.toMainMenu(GameHarness.SOFT_RIGHT));
    }

    /** Moves the main-menu slot down to {@code slot} and confirms it. */
    private void open(int slot, int screen) throws Exception {
        for (int i = 0; i < slot; i++) game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertTrue("screen " + screen + " " + game.states(), game.waitForState(screen, 10000));
        game.waitFrames(2, 5000);
    }

    private int page() throws Exception {
        // On help screen 15, clipLeft holds the page number.
        return (Integer) game.get("GameCanvas", "clipLeft");
    }

    @Test
    public void helpPagesTurnWrapAndGoBack() throws Exception {
        toMenu(new GameHarness().start());
        open(4, 15);
        assertEquals(0, page());
        for (int i = 1; i <= 4; i++) {
            // SOFT_LEFT on odd steps and FIRE on even ones both turn one page forward, through
            // pages 1 to 4.
            game.press(i % 2 == 0 ? GameHarness.FIRE : GameHarness.SOFT_LEFT);
            assertEquals(i, page());
        }
        // FIRE on page 4 wraps to page 0, so there are five pages.
        game.press(GameHarness.FIRE);
        assertEquals(0, page());
        game.press(GameHarness.SOFT_RIGHT);
        assertTrue(game.waitForState(12, 5000));
        assertEquals("", game.errors());
    }

    @Test
    public void textPageGoesBackToTheMenu() throws Exception {
        toMenu(new GameHarness().start());
        open(5, 16);
        game.waitFrames(3, 5000);
        game.press(GameHarness.SOFT_RIGHT);
        assertTrue(game.waitForState(12, 5000));
        assertEquals("", game.errors());
    }

    @Test
    public void musicSettingTurnsTheSoundOnAndLasts() throws Exception {
        toMenu(new GameHarness().start());
        assertEquals(1, game.get("GameCanvas", "soundOff"));
        open(3, 14);
        // menuCursors[11] is the music choice on 14: RIGHT makes it 1 and LEFT 0, and confirming 0
        // turns the sound on.
        game.press(GameHarness.RIGHT);
        assertEquals(1, ((byte[]) game.get("GameCanvas", "menuCursors"))[11]);
        game.press(GameHarness.LEFT);
        assertEquals(0, ((byte[]) game.get("GameCanvas", "menuCursors"))[11]);
        game.press(GameHarness.FIRE);
        assertTrue(game.waitForState(12, 5000));
        assertEquals(0, game.get("GameCanvas", "soundOff"));
        // savedX is back to 0, as at boot with sound on.
        assertEquals(0, game.get("GameCanvas", "savedX"));
        game.waitFrames(20, 10000);
        // The slot is still 3, so two DOWN presses reach 5, the text page. Leaving it must keep
        // soundOff at 0.
        open(2, 16);
        game.press(GameHarness.SOFT_RIGHT);
        assertTrue(game.waitForState(12, 5000));
        assertEquals(0, game.get("GameCanvas", "soundOff"));
    }

    @Test
    public void exitNoReturnsYesLeavesAndEndsTheMidlet() throws Exception {
        toMenu(new GameHarness().start());
        open(6, 13);
        game.press(GameHarness.SOFT_RIGHT);
        assertTrue(game.waitForState(12, 5000));
        game.waitFrames(20, 10000);
        // No on 13 returned to 12 with the slot still on 6, so no DOWN press is needed to open the
        // exit question again.
        open(0, 13);
        // LEFT selects yes; the game then shows 21, whose right soft key stops the loop.
        game.press(GameHarness.LEFT);
        game.press(GameHarness.FIRE);
        assertTrue(game.states().toString(), game.waitForState(21, 5000));
        game.press(GameHarness.SOFT_RIGHT);
        assertTrue("the loop stops", game.waitForState(-1, 5000));
        // Stopped here, and the field nulled, so that the @After hook does not stop the MIDlet a
        // second time.
        game.stop();
        game = null;
    }

    @Test
    public void portalScreenRequestsTheLinkAndEnds() throws Exception {
        toMenu(new GameHarness().start());
        // Slot 2 leads to screen 3, whose left soft key also stops the loop.
        open(2, 3);
        game.press(GameHarness.SOFT_LEFT);
        assertTrue("the loop stops", game.waitForState(-1, 5000));
        game.stop();
        game = null;
    }
}
