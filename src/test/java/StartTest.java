import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private GameHarness game;

    @After
    public void stop() throws Exception {
        if (game != null) game.stop();
    }

    @Test
    public void startAppShowsGameCanvasAndItsLoopRunsTheFirstScreen() throws Exception {
        game = new GameHarness().start();
        assertEquals("GameCanvas", game.current().getClass().getName());
        assertEquals(game.loader(), game.current().getClass().getClassLoader());
        // State 1 (initGame) lasts one frame and hands on to 2, the sound prompt, which waits.
        assertTrue("the loop ran state 1 on to 2", game.waitForState(2, 20000));
        assertTrue("the loop paints frames", game.waitFrames(3, 20000));
        assertEquals("State:1", game.states().get(0));
        assertEquals("", game.errors());
    }
}
