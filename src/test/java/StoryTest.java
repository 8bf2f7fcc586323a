/*
 * Two JUnit tests drive the game through a GameHarness and check its states and fields. The first
 * enters a story track and checks that its scene (state 4) waits for a key before the race starts.
 * The second starts a new game in its own temporary directory, where FIRE on the main menu runs
 * the tutorial race, and closes hints until the race leaves to state 12. It then restarts on the
 * same directory and checks that the tutorial is not run again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The story scene before a story race, and the tutorial race of a new game. */
public class StoryTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        if (game != null) game.stop();
    }

    @Test
    public void aStoryRaceShowsItsSceneThenStarts() throws Exception {
        game = new GameHarness().start();
        game.toStoryTrack();
        game.expect(4);
        int entry = game.num("effectIndex");
        game.waitFrames(10, 5000);
        assertEquals("the scene waits for a key", 4, game.state());
        game.press(GameHarness.FIRE);
        assertTrue("the next entry or the race", game.num("effectIndex") > entry);
        game.throughTheStart();
    }

    @Test
    public void aNewGameRunsTheTutorialOnceThenStoryStartsNormally() throws Exception {
        // A newly created directory holds no records from other runs, and the restart reads what
        // this run saved there.
        java.io.File dir = java.nio.file.Files.createTempDirectory("kart6").toFile();
        game = new GameHarness(dir).start();
        assertTrue(game.toMainMenu(GameHarness.SOFT_RIGHT));
        game.press(GameHarness.FIRE);
        game.throughTheStart();
        assertTrue((Boolean) game.get("GameCanvas", "tutorialMode"));
        assertFalse("no mode or kart select", game.states().contains("State:34"));
        for (int i = 0; i < 600 && !game.states().contains("State:49"); i++) game.waitFrames(1, 5000);
        assertTrue("a tutorial hint " + game.states(), game.states().contains("State:49"));
        // Hints can come one after another, so the '0' key (48) is pressed until the race state 35
        // is back.
        while (game.state() != 35) {
            game.press(48);
            game.waitFrames(2, 5000);
        }
        // SOFT_RIGHT leaves the tutorial race, passing state 8 on the way to 12.
        game.press(GameHarness.SOFT_RIGHT);
        game.expect(8);
        game.expect(12);
        assertEquals(1, game.num("gcDone"));
        assertFalse((Boolean) game.get("GameCanvas", "tutorialMode"));
        game.waitFrames(5, 5000);
        assertEquals("", game.errors());
        game = game.restart();
        assertTrue(game.toMainMenu(GameHarness.SOFT_RIGHT));
        assertEquals("kept in the records", 1, game.num("gcDone"));
        // With gcDone kept, FIRE now opens mode select (5) instead of the tutorial.
        game.press(GameHarness.FIRE);
        game.expect(5);
    }
}
