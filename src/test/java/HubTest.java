/*
 * Drives the hub that follows a race. A story race is started and then quit from its pause menu,
 * so that the results screen leads on to 41. From there the tests reach the upgrade screen 42, the
 * kart screen 55 and the menu question 60. Tests write GameCanvas statics to set up what a longer
 * game would have saved: money in ammo, unlocked karts in fontFace and cleared story tracks in
 * tileMap[1][0]. The helpers build on each other in order, and each one expects the screen the
 * previous one left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The hub after a race (41): upgrades (42), buying and choosing a kart (55), back to the menu (60). */
public class HubTest {
    private GameHarness game;
    /**
     * Taken once the first race is running, before any upgrade; the upgrade test compares the next
     * race's speed with it.
     */
    private int firstRaceSpeed; // the player's moveTable[1] in the race before the hub

    @After
    public void stop() throws Exception {
        if (game != null) game.stop();
    }

    /**
     * Read by reflection from the running race's playerCar, so it reflects whichever kart and
     * upgrades that race was set up with.
     */
    private int speed() throws Exception {
        Object car = game.get("GameCanvas", "playerCar");
        return ((int[]) GameHarness.field(car.getClass(), "moveTable").get(car))[1];
    }

    /** Story, first track, with kart 0: the race (35). */
    private void toRace() throws Exception {
        game = new GameHarness().start();
        game.toStoryTrack();
        game.throughTheStart();
        firstRaceSpeed = speed();
    }

    /** Quits the race from the pause menu; its results (47) lead on to the hub (41). */
    private void quitToHub() throws Exception {
        game.pause();
        // Entry 4 of the pause menu quits the race. After yes, the results screen 47 gets 20
        // frames before FIRE moves on to the hub.
        game.pick(4);
        game.confirm();
        game.expect(47);
        game.waitFrames(20, 10000);
        game.press(GameHarness.FIRE);
    }

    private void toHub() throws Exception {
        toRace();
        quitToHub();
        game.expect(41);
    }

    /** Hub entry 0, the upgrade screen, with money in the records. */
    private void toUpgrades(int money) throws Exception {
        toHub();
        game.press(GameHarness.FIRE);
        game.expect(42);
        // Written only after 42 is showing, so the upgrade is paid from this amount; cursor 17 at
        // 0 means kart 0 is selected.
        game.set("ammo", money);
        assertEquals(0, game.cursor(17));
    }

    /** In the upgrade screen: confirm kart 0, answer yes, pay. */
    private void upgrade() throws Exception {
        game.press(GameHarness.FIRE);
        assertEquals(0, game.num("menuIndex2")); // the price and yes/no
        // yesSelected may start on either answer. RIGHT moves it to yes, and the next line checks
        // that the press took effect.
        if (game.get("GameCanvas", "yesSelected") != Boolean.TRUE) game.press(GameHarness.RIGHT);
        assertEquals(Boolean.TRUE, game.get("GameCanvas", "yesSelected"));
        game.press(GameHarness.FIRE);
    }

    /** Hub entry 1 with kart 1 unlocked and money: kart 1 is offered, bought and picked. */
    private void buyKart1() throws Exception {
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.expect(55);
        game.set("fontFace", (short) 3); // kart 1 unlocked, as a won first track leaves it
        // 1000 covers the purchase, which costs 800 as the buy test's 1000 - 800 shows.
        game.set("ammo", 1000);
        game.press(GameHarness.DOWN);
        // Cursor 17 is the kart selected on 55: DOWN from kart 0 reaches kart 1.
        assertEquals(1, game.cursor(17));
        game.press(GameHarness.FIRE);
        // 53 asks about the purchase; yes and FIRE bring back 55 with kart 1 owned.
        game.expect(53);
        game.press(GameHarness.RIGHT); // yes
        game.press(GameHarness.FIRE);
        game.expect(55);
    }

    @Test
    public void theHubMovesBetweenItsEntriesAndTellsOfACompletedModeOnce() throws Exception {
        toRace();
        ((int[][]) game.get("GameCanvas", "tileMap"))[1][0] = 3; // the third story track cleared
        quitToHub();
        // With a story mode cleared, the hub first shows a notice on 53 and keeps 41 in
        // returnState as the place to go back to.
        game.expect(53);
        assertEquals(41, game.num("returnState"));
        game.press(GameHarness.SOFT_LEFT);
        game.expect(41);
        // endingStage 1 marks the notice as shown. The ten frames that follow check that the hub
        // stays on 41 and does not show it again.
        assertEquals(1, game.num("endingStage"));
        game.waitFrames(10, 5000);
        assertEquals("shown once " + game.states(), 41, game.state());
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        // On cursor 14, two DOWN presses from entry 0 reach entry 2, and UP steps back to 1.
        assertEquals(2, game.cursor(14));
        game.press(GameHarness.UP);
        assertEquals(1, game.cursor(14));
        assertEquals("", game.errors());
    }

    @Test
    public void anUpgradeCostsItsPriceAndMakesTheNextRaceFaster() throws Exception {
        toUpgrades(1000);
        upgrade();
        // One upgrade of kart 0 at price 200 turns 1000 into 800, and leaves 10 in progress[0].
        assertEquals(1000 - 200, game.num("ammo"));
        assertEquals(10, ((int[]) game.get("GameCanvas", "progress"))[0]);
        game.press(GameHarness.SOFT_RIGHT);
        game.expect(41);
        assertEquals("saved", 800, game.num("ammo")); // the hub reloads the records
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.expect(55);
        game.press(GameHarness.FIRE); // kart 0
        game.expect(54);
        game.press(GameHarness.FIRE); // track 0
        game.expect(26);
        game.throughTheStart();
        // The new race builds the kart from the upgraded level, so moveTable[1] must exceed the
        // value from the first race.
        assertTrue(speed() + " after " + firstRaceSpeed, speed() > firstRaceSpeed);
        assertEquals("", game.errors());
    }

    @Test
    public void tooLittleMoneyTheMaximumAndALockedOrUnboughtKartAreRefused() throws Exception {
        // 199 is one short of the price of 200, so the refusal on 53 must leave the money
        // untouched.
        toUpgrades(199);
        upgrade();
        game.expect(53);
        assertEquals(199, game.num("ammo"));
        game.press(GameHarness.FIRE);
        game.expect(42);
        game.set("ammo", 1000);
        ((int[]) game.get("GameCanvas", "progress"))[0] = 40; // base 2 + 4 levels: the maximum, 6
        game.waitFrames(2, 5000);
        upgrade();
        game.expect(53);
        assertEquals(1000, game.num("ammo"));
        assertEquals(40, ((int[]) game.get("GameCanvas", "progress"))[0]);
        game.press(GameHarness.FIRE);
        game.expect(42);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE); // kart 1 is not unlocked
        game.expect(53);
        game.press(GameHarness.FIRE);
        game.expect(42);
        // Unlocked but not owned: the refusal leaves the money at 1000 and progress[1] at 0.
        game.set("fontFace", (short) 3); // unlocked, but not bought
        upgrade();
        game.expect(53);
        assertEquals(1000, game.num("ammo"));
        assertEquals(0, ((int[]) game.get("GameCanvas", "progress"))[1]);
        assertEquals("", game.errors());
    }

    @Test
    public void aBoughtKartIsOwnedAndChosenForTheNextRace() throws Exception {
        toHub();
        buyKart1();
        assertEquals(1000 - 800, game.num("ammo"));
        // unitStats[1][0] reads 0 once kart 1 is bought; the restart test checks it again after a
        // reload.
        assertEquals(0, ((int[][]) game.get("GameCanvas", "unitStats"))[1][0]);
        game.press(GameHarness.FIRE);
        game.expect(54);
        // Picking track 0 on 54 after buying kart 1 makes it the active kart.
        assertEquals(1, game.num("activeUnit"));
        game.press(GameHarness.FIRE);
        game.expect(26);
        assertEquals("", game.errors());
    }

    @Test
    public void theMenuEntryAsksAndYesGoesToTheMainMenu() throws Exception {
        toHub();
        game.press(GameHarness.UP); // entry 2
        game.press(GameHarness.FIRE);
        game.expect(60);
        // Cursor 13 holds the answer on 60, where 0 is no: LEFT moves it there if it starts
        // elsewhere.
        if (game.cursor(13) != 0) game.press(GameHarness.LEFT);
        assertEquals(0, game.cursor(13));
        game.press(GameHarness.FIRE); // no
        game.expect(41);
        game.press(GameHarness.FIRE);
        game.expect(60);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.FIRE); // yes
        // Yes passes through 8 before the main menu 12 appears.
        game.expect(8);
        game.expect(12);
        assertEquals("", game.errors());
    }

    @Test
    public void moneyKartsLevelsAndTracksComeBackAfterARestart() throws Exception {
        toUpgrades(1000);
        upgrade();
        game.press(GameHarness.SOFT_RIGHT);
        game.expect(41);
        ((int[][]) game.get("GameCanvas", "tileMap"))[1][0] = 2; // two story tracks open
        // A distinct value in each of the six bytes shows any byte that is lost or moved. The
        // clone keeps the local array for the comparison.
        byte[] slots = {1, 2, 3, 4, 5, 6};
        game.set("slotBytes", slots.clone());
        buyKart1(); // saved with the purchase
        // restart keeps the same in-memory record store but loads fresh classes, so each value
        // read after this must have come back from the records.
        game = game.restart();
        // The checks run at the sound prompt 2, before the second load of the records that follows
        // the answer.
        assertTrue(game.waitForState(2, 20000));
        assertArrayEquals(slots, (byte[]) game.get("GameCanvas", "slotBytes"));
        assertEquals(1000 - 800, game.num("ammo"));
        assertEquals(10, ((int[]) game.get("GameCanvas", "progress"))[0]);
        assertEquals(0, ((int[][]) game.get("GameCanvas", "unitStats"))[1][0]);
        assertEquals(3, game.num("fontFace"));
        assertEquals(2, ((int[][]) game.get("GameCanvas", "tileMap"))[1][0]);
        // After the sound prompt the loader reads the records again.
        game.set("ammo", 777);
        game.press(GameHarness.SOFT_RIGHT);
        assertTrue(game.waitForState(12, 30000));
        // ammo was set to 777 while at the prompt; reading 200 shows that the second load replaced
        // it from the records.
        assertEquals(1000 - 800, game.num("ammo"));
    }
}
