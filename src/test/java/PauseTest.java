import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause menu in a race: resume, restart, quit the race, quit the game; an interruption mid-race. */
public class PauseTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        if (game != null) game.stop();
    }

    private void expect(int screen) throws Exception {
        assertTrue("screen " + screen + " " + game.states() + " " + game.errors(), game.waitForState(screen, 30000));
        game.waitFrames(2, 5000);
    }

    private static int of(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(o)).intValue();
    }

    private int along() throws Exception {
        Object car = game.get("GameCanvas", "playerCar");
        return of(car, "section") * 200 + of(car, "segment");
    }

    /** Story, first entry, first track, through the countdown; then a few seconds of driving. */
    private void toRace() throws Exception {
        game = new GameHarness().start();
        assertTrue(game.toMainMenu(GameHarness.SOFT_RIGHT));
        game.tutorialDone();
        game.press(GameHarness.FIRE);
        expect(5);
        game.press(GameHarness.FIRE);
        expect(34);
        game.press(GameHarness.FIRE);
        throughTheScene();
        expect(38);
        for (int i = 0; i < 200 && ((Number) game.get("GameCanvas", "startPhase")).intValue() != 1; i++) game.waitFrames(1, 5000);
        game.press(GameHarness.FIRE);
        expect(35);
        game.waitFrames(30, 10000);
    }

    /** From loading (26) through the story scene (4) to the race start (38). */
    private void throughTheScene() throws Exception {
        for (int i = 0; i < 400 && game.state() < 35; i++) {
            if (game.state() == 4) game.press(GameHarness.FIRE);
            else game.waitFrames(1, 5000);
        }
        assertTrue(game.states().toString(), game.states().contains("State:38"));
    }

    /** Opens the pause menu and picks entry n (0 resume .. 5 quit the game). */
    private void pauseAndPick(int n) throws Exception {
        while (game.state() == 49) game.press(48);
        game.press(GameHarness.SOFT_LEFT);
        expect(28);
        for (int i = 0; i < n; i++) game.press(GameHarness.DOWN);
        assertEquals(n, ((byte[]) game.get("GameCanvas", "menuCursors"))[12]);
        game.press(GameHarness.FIRE);
    }

    /** Answers yes in the confirm screen (29). */
    private void confirm() throws Exception {
        expect(29);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.FIRE);
    }

    @Test
    public void pauseFreezesTheRaceAndResumeGoesOn() throws Exception {
        toRace();
        while (game.state() == 49) game.press(48);
        game.press(GameHarness.SOFT_LEFT);
        expect(28);
        int at = along();
        game.waitFrames(30, 10000);
        assertEquals("frozen while paused", at, along());
        game.press(GameHarness.FIRE);
        expect(35);
        assertEquals(at, along(), 2);
        game.waitFrames(30, 10000);
        assertTrue("drives on", along() > at);
    }

    @Test
    public void restartPutsThePlayerBackAtTheStart() throws Exception {
        toRace();
        int driven = along();
        pauseAndPick(1);
        confirm();
        expect(26);
        int shown = game.states().size();
        throughTheScene();
        assertTrue(game.states().lastIndexOf("State:38") >= shown);
        assertTrue(along() < driven);
        assertEquals(0, of(game.get("GameCanvas", "playerCar"), "section"));
    }

    @Test
    public void quitRaceShowsTheResults() throws Exception {
        toRace();
        pauseAndPick(4);
        confirm();
        expect(27);
        expect(47);
    }

    @Test
    public void quitGameEndsTheMidlet() throws Exception {
        toRace();
        pauseAndPick(5);
        confirm();
        expect(59);
        expect(21);
        game.press(GameHarness.SOFT_RIGHT);
        assertTrue(game.waitForState(-1, 5000));
        game.stop();
        game = null;
    }

    @Test
    public void anInterruptionInTheRaceComesBackPaused() throws Exception {
        toRace();
        while (game.state() == 49) game.press(48);
        MIDletBridge.getMIDletAccess(game.midlet()).pauseApp();
        MIDletBridge.getMIDletAccess(game.midlet()).startApp();
        expect(28);
        game.press(GameHarness.FIRE);
        expect(35);
    }
}
