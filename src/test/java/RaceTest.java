import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** A race: mode, kart and track select, loading and countdown, driving, items, a crash, the finish. */
public class RaceTest {
    private static final int ZERO = 48; // the '0' key: closes an in-race hint (49)
    private GameHarness game;

    @After
    public void stop() throws Exception {
        if (game != null) game.stop();
    }

    private void key(int k) throws Exception {
        game.press(k);
        game.waitFrames(2, 5000);
    }

    private Object player() throws Exception {
        return game.get("GameCanvas", "playerCar");
    }

    private void toMenu() throws Exception {
        game = new GameHarness().start();
        assertTrue("main menu " + game.errors(), game.toMainMenu(GameHarness.SOFT_RIGHT));
        game.tutorialDone();
    }

    /** Story, first entry, the first track, through loading and the countdown: the race (35). */
    private void toRace() throws Exception {
        game = new GameHarness().start();
        game.toStoryTrack();
        game.throughTheStart();
    }

    private int steering;

    /**
     * Drives one frame: steers toward lateral lo..hi (left or right held as needed) and closes an
     * in-race hint. Returns the state.
     */
    private int drive(int lo, int hi) throws Exception {
        game.waitFrames(1, 5000);
        int state = game.state();
        if (state == 49) {
            if (steering != 0) game.release(steering);
            steering = 0; // closing the hint clears the keys
            key(ZERO);
            return state;
        }
        if (state != 35) return state;
        int lateral = GameHarness.of(player(), "lateral");
        int want = lateral > hi ? GameHarness.LEFT : lateral < lo ? GameHarness.RIGHT : 0;
        if (want != steering) {
            if (steering != 0) game.release(steering);
            if (want != 0) game.hold(want);
            steering = want;
        }
        return state;
    }

    /** A rival's hit on the player (statusTimer) slows it in state 0 for a few seconds. */
    private boolean hit() throws Exception {
        return GameHarness.of(player(), "statusTimer") != 0;
    }

    /**
     * Once at speed and not hit, holds down (brake) and lets go; a hint coming up meanwhile clears
     * the keys, and a hit slows the kart too, so that try does not count.
     */
    private boolean brakes() throws Exception {
        for (int i = 0; i < 200 && (drive(0, 600) != 35 || GameHarness.of(player(), "velocity") < 120000 || hit()); i++) {}
        if (steering != 0) game.release(steering);
        steering = 0;
        int shown = game.states().size();
        int speed = GameHarness.of(player(), "velocity");
        game.hold(GameHarness.DOWN);
        boolean braking = false, struck = false;
        for (int i = 0; i < 30 && !braking; i++) {
            game.waitFrames(1, 5000);
            braking = GameHarness.of(player(), "state") == 0 && GameHarness.of(player(), "velocity") < speed - 30000;
            struck |= hit();
        }
        game.release(GameHarness.DOWN);
        boolean drives = false;
        for (int i = 0; i < 10 && !drives; i++) {
            game.waitFrames(1, 5000);
            drives = GameHarness.of(player(), "state") == 1;
            struck |= hit();
        }
        if (game.states().size() != shown || struck) return brakes();
        return braking && drives;
    }

    @Test
    public void modesTheSecondLockedAndTheMissionScreen() throws Exception {
        toMenu();
        key(GameHarness.DOWN);
        key(GameHarness.FIRE);
        game.expect(53); // mode 5 is locked until three story tracks are cleared
        key(GameHarness.FIRE);
        game.expect(12);
        key(GameHarness.UP);
        key(GameHarness.FIRE);
        game.expect(5);
        assertEquals(1, game.num("gameMode"));
        key(GameHarness.DOWN);
        assertEquals(1, game.cursor(23));
        key(GameHarness.FIRE); // the second entry is locked too
        game.waitFrames(5, 5000);
        assertEquals(5, game.state());
        key(GameHarness.SOFT_RIGHT);
        game.expect(12);
        assertEquals("", game.errors());
    }

    @Test
    public void kartSelectBrowsesRefusesAndConfirms() throws Exception {
        toMenu();
        // Story progress of three cleared tracks, as a saved game holds it, opens mode 5.
        ((int[][]) game.get("GameCanvas", "tileMap"))[1][0] = 3;
        key(GameHarness.DOWN);
        key(GameHarness.FIRE);
        game.expect(5);
        assertEquals(5, game.num("gameMode"));
        key(GameHarness.FIRE);
        game.expect(44);
        key(GameHarness.DOWN);
        assertEquals(1, game.cursor(17));
        key(GameHarness.FIRE); // kart 1 is not owned
        game.expect(53);
        key(GameHarness.FIRE);
        game.expect(44);
        assertEquals(-1, game.num("activeUnit"));
        key(GameHarness.UP);
        assertEquals(0, game.cursor(17));
        key(GameHarness.FIRE);
        game.expect(34);
        assertEquals(0, game.num("activeUnit"));
        key(GameHarness.SOFT_RIGHT);
        game.expect(44);
        key(GameHarness.SOFT_RIGHT);
        game.expect(5);
        assertEquals("", game.errors());
    }

    @Test
    public void trackSelectBrowsesRefusesALockedTrackAndConfirms() throws Exception {
        toMenu();
        key(GameHarness.FIRE);
        game.expect(5);
        key(GameHarness.FIRE);
        game.expect(34);
        key(GameHarness.RIGHT);
        assertEquals(1, game.cursor(7));
        key(GameHarness.FIRE); // track 1 is not unlocked yet
        game.expect(53);
        key(GameHarness.FIRE);
        game.expect(34);
        key(GameHarness.LEFT);
        assertEquals(0, game.cursor(7));
        key(GameHarness.SOFT_RIGHT);
        game.expect(5);
        key(GameHarness.FIRE);
        game.expect(34);
        key(GameHarness.FIRE);
        game.expect(26);
        assertEquals(0, game.num("activeRacers"));
        assertEquals("", game.errors());
    }

    @Test
    public void loadingTheCountdownAndTheStart() throws Exception {
        game = new GameHarness().start();
        game.toStoryTrack();
        for (int i = 0; i < 100 && game.state() == 26; i++) game.waitFrames(1, 5000);
        assertEquals(200, ((int[]) game.get("GameCanvas", "header"))[18]);
        assertEquals(5, game.num("actorCount"));
        for (Object rival : (Object[]) game.get("GameCanvas", "actors")) assertNotNull(rival);
        game.throughTheStart();
        assertTrue(game.states().toString(), game.states().containsAll(java.util.Arrays.asList("State:4", "State:38", "State:35")));
        assertEquals(1, GameHarness.of(player(), "state")); // driving
        assertEquals(660, game.num("cameraZoom")); // zoomed in from 1460
        assertEquals(0, GameHarness.of(player(), "section")); // on the grid, before the line
        assertEquals("", game.errors());
    }

    @Test
    public void theKartAndTheRivalsDriveAlongTheTrackAndAnItemIsUsed() throws Exception {
        toRace();
        Object[] rivals = (Object[]) game.get("GameCanvas", "actors");
        int[] from = new int[rivals.length];
        for (int i = 0; i < rivals.length; i++) from[i] = GameHarness.along(rivals[i]);
        int start = GameHarness.along(player());
        int[] items = (int[]) game.get("GameCanvas", "itemLevels");
        boolean[] ready = (boolean[]) game.get("GameCanvas", "flagArray");
        // Item boxes appear across the road from segment 50 on; the right one is the player's.
        for (int i = 0; i < 1500 && !ready[0]; i++) drive(550, 850);
        assertTrue("item picked up " + game.states(), ready[0]);
        assertTrue(items[0] > 0);
        assertTrue("player moved on", GameHarness.along(player()) - start > 40);
        for (int i = 0; i < rivals.length; i++) assertTrue("rival " + i + " moved on", GameHarness.along(rivals[i]) - from[i] > 40);
        assertTrue("lap clock", game.num("bigTimer") > 0);
        int rank = game.num("bonusTimer");
        assertTrue(rank >= 0 && rank <= 5);
        while (drive(550, 850) != 35) {}
        int used = game.num("elapsedMax");
        key(GameHarness.FIRE);
        assertEquals(used + 1, game.num("elapsedMax"));
        assertEquals(0, items[0]);
        assertFalse(ready[0]);
        // Steering: left moves the kart across the road.
        if (steering != 0) game.release(steering);
        steering = 0;
        int lateral = GameHarness.of(player(), "lateral");
        game.hold(GameHarness.LEFT);
        for (int i = 0; i < 15 && GameHarness.of(player(), "lateral") > lateral - 100; i++) game.waitFrames(1, 5000);
        game.release(GameHarness.LEFT);
        assertTrue("steered left", GameHarness.of(player(), "lateral") <= lateral - 100);
        assertTrue("down brakes, letting go drives on", brakes());
        assertEquals("", game.errors());
    }

    /** The bar full (1024) in the top stance (3) when its flight ends: one step, 1024, is spent. */
    @Test
    public void staminaLeftWhenTheTopStanceEndsPaysForOneStep() throws Exception {
        toRace();
        game.pause();
        GameHarness.field(player().getClass(), "state").setInt(player(), 3);
        GameHarness.field(game.gameClass("LevelData"), "flyTimer").setInt(null, 0);
        game.set("mapHeight", 1024);
        game.set("barTarget", 1024); // going back to the race sets the bar (mapHeight) to it
        game.pick(0);
        for (int i = 0; i < 10; i++) drive(0, 600);
        assertEquals("1024 spent", 0, game.num("mapHeight"));
        assertEquals("", game.errors());
    }

    @Test
    public void leavingTheRoadOverTheGapCrashesAndRespawns() throws Exception {
        toRace();
        // Off the left edge; the left lane is closed at segments 4..11. A hint closed on the way
        // clears the keys, so left is held again.
        game.hold(GameHarness.LEFT);
        for (int i = 0; i < 600 && game.state() != 39; i++) {
            game.waitFrames(1, 5000);
            if (game.state() == 49) {
                key(ZERO);
                game.hold(GameHarness.LEFT);
            }
        }
        assertEquals("crash " + game.states(), 39, game.state());
        game.release(GameHarness.LEFT);
        game.expect(35);
        Object car = player();
        assertEquals(200, GameHarness.of(car, "lateral")); // back on the road
        assertEquals(1, GameHarness.of(car, "section"));
        assertTrue(GameHarness.of(car, "segment") >= 4 && GameHarness.of(car, "segment") < 30);
        for (int i = 0; i < 30; i++) drive(-100, 250);
        while (drive(-100, 250) != 35) {}
        assertTrue("drives on", GameHarness.of(player(), "velocity") > 20000);
        assertEquals("", game.errors());
    }

    @Test
    public void aRaceRunToItsEndShowsTheResultAndSavesIt() throws Exception {
        toRace();
        int money = game.num("ammo");
        // Three laps on the right lane, where the coins are. A rival that gets to a coin first
        // takes it, so the coins the player picked up are counted: each one pays 50.
        int coins = 0, pending = 0;
        for (int i = 0; i < 3000 && game.state() != 27 && game.state() != 47; i++) {
            drive(550, 850);
            int now = game.num("pendingBonus");
            if (now > pending) coins++;
            pending = now;
        }
        if (steering != 0) game.release(steering);
        game.expect(47);
        int rank = game.num("bonusTimer");
        assertEquals(rank, game.num("finishPosition"));
        assertEquals(rank == 5 ? 1 : 0, game.num("battleMode"));
        assertTrue("race time", game.num("bigTimer") > 0);
        int prize = game.num("prizeMoney");
        assertEquals("coins paid out " + game.states(), 50 * coins, prize);
        assertEquals(money + prize, game.num("ammo"));
        game.waitFrames(20, 10000);
        key(GameHarness.FIRE);
        game.expect(41);
        assertEquals("", game.errors());
    }
}
