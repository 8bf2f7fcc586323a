/*
 * Boots the game through the harness and checks the way to the main menu. Each test starts a fresh
 * MIDlet, answers the sound prompt with a soft key, and reads GameCanvas statics from the MIDlet
 * loader's copy. The @After hook stops any harness a test left in the field, so the MIDlet is
 * destroyed and its threads are joined after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/** The start: records, data files, the sound prompt, the opening, the loading bar, the main menu. */
public class BootTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        if (game != null) game.stop();
    }

    /**
     * Fails unless screen 12 comes and the frames after it are drawn, then demands that nothing
     * reached System.err on the way; answer is SOFT_LEFT for sound on, SOFT_RIGHT for off.
     */
    private void bootToMenu(int answer) throws Exception {
        game = new GameHarness().start();
        assertTrue("main menu, errors: " + game.errors(), game.toMainMenu(answer));
        assertEquals("", game.errors());
    }

    /**
     * Index 10 of menuCursors is the main-menu slot that UP and DOWN move.
     */
    private byte slot() throws Exception {
        return ((byte[]) game.get("GameCanvas", "menuCursors"))[10];
    }

    @Test
    public void soundOnReachesTheMainMenuWithMusic() throws Exception {
        bootToMenu(GameHarness.SOFT_LEFT);
        assertEquals("GameCanvas", game.current().getClass().getName());
        assertEquals("State:1", game.states().get(0)); // initGame, one frame, then the prompt (2)
        assertEquals(0, game.get("GameCanvas", "soundOff"));
        // Menu music, looped (this machine has no audio line, so the player itself may not open).
        assertEquals(0, game.get("GameCanvas", "savedX"));
        assertEquals(-1, game.get("GameCanvas", "savedY"));
        // containsAll ignores order and repeats, so 11 and 8 only have to appear somewhere on the
        // way to the menu.
        assertTrue(game.states().toString(), game.states().containsAll(java.util.Arrays.asList("State:11", "State:8")));
    }

    @Test
    public void soundOffReachesTheMainMenuSilently() throws Exception {
        bootToMenu(GameHarness.SOFT_RIGHT);
        assertEquals(1, game.get("GameCanvas", "soundOff"));
        assertNull("nothing plays", game.get("GameCanvas", "musicPlayer"));
    }

    @Test
    public void aRecordStoreThatWillNotOpenStillLetsTheGameStart() throws Exception {
        // createTempFile makes an ordinary file, so the record stores' folder is a file and not a
        // directory. Only reaching the menu is checked here, not an empty errors().
        File notAFolder = File.createTempFile("kart6", ".records"); // a file where the records' folder goes
        notAFolder.deleteOnExit();
        game = new GameHarness(notAFolder).start();
        assertTrue("main menu, errors: " + game.errors(), game.toMainMenu(GameHarness.SOFT_RIGHT));
    }

    @Test
    public void upAndDownMoveTheMenuSlotAndWrap() throws Exception {
        bootToMenu(GameHarness.SOFT_RIGHT);
        assertEquals(0, slot());
        game.press(GameHarness.UP);
        // Up from slot 0 wraps to 6, the last slot; down from 6 wraps back to 0 and then steps to
        // 1.
        assertEquals(6, slot());
        game.press(GameHarness.DOWN);
        assertEquals(0, slot());
        game.press(GameHarness.DOWN);
        assertEquals(1, slot());
    }
}
