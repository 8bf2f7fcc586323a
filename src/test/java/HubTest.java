import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** The hub after a race (41): upgrades (42), buying and choosing a kart (55), back to the menu (60). */
public class HubTest {
    private GameHarness game;
    private int firstRaceSpeed; // the player's moveTable[1] in the race before the hub

    @After
    public void stop() throws Exception {
        if (game != null) game.stop();
    }

    private void expect(int screen) throws Exception {
        assertTrue("screen " + screen + " " + game.states() + " " + game.errors(), game.waitForState(screen, 30000));
        game.waitFrames(2, 5000);
    }

    private int num(String field) throws Exception {
        return ((Number) game.get("GameCanvas", field)).intValue();
    }

    private int cursor(int i) throws Exception {
        return ((byte[]) game.get("GameCanvas", "menuCursors"))[i];
    }

    /** A value as a saved game holds it; the next save writes it to the records. */
    private void set(String field, Object value) throws Exception {
        Field f = game.gameClass("GameCanvas").getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private int speed() throws Exception {
        Object car = game.get("GameCanvas", "playerCar");
        Field f = car.getClass().getDeclaredField("moveTable");
        f.setAccessible(true);
        return ((int[]) f.get(car))[1];
    }

    /** From loading (26) through the story scene to the race (35). */
    private void throughTheStart() throws Exception {
        for (int i = 0; i < 400 && game.state() != 38 && game.state() < 35; i++) {
            if (game.state() == 4) game.press(GameHarness.FIRE);
            else game.waitFrames(1, 5000);
        }
        if (game.state() == 38) { // the key that closed the scene may have passed the countdown already
            for (int i = 0; i < 200 && num("startPhase") != 1; i++) game.waitFrames(1, 5000);
            game.press(GameHarness.FIRE);
        }
        for (int i = 0; i < 400 && game.state() != 35 && game.state() != 49; i++) game.waitFrames(1, 5000);
        assertTrue("racing " + game.states(), game.states().contains("State:35"));
    }

    /** Story, first track, with kart 0: the race (35). */
    private void toRace() throws Exception {
        game = new GameHarness().start();
        assertTrue(game.toMainMenu(GameHarness.SOFT_RIGHT));
        game.tutorialDone();
        game.press(GameHarness.FIRE);
        expect(5);
        game.press(GameHarness.FIRE);
        expect(34);
        game.press(GameHarness.FIRE);
        throughTheStart();
        firstRaceSpeed = speed();
    }

    /** Quits the race from the pause menu; its results (47) lead on to the hub (41). */
    private void quitToHub() throws Exception {
        while (game.state() == 49) game.press(48);
        game.press(GameHarness.SOFT_LEFT);
        expect(28);
        for (int i = 0; i < 4; i++) game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        expect(29);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.FIRE);
        expect(47);
        game.waitFrames(20, 10000);
        game.press(GameHarness.FIRE);
    }

    private void toHub() throws Exception {
        toRace();
        quitToHub();
        expect(41);
    }

    /** Hub entry 0, the upgrade screen, with money in the records. */
    private void toUpgrades(int money) throws Exception {
        toHub();
        game.press(GameHarness.FIRE);
        expect(42);
        set("ammo", money);
        assertEquals(0, cursor(17));
    }

    /** In the upgrade screen: confirm kart 0, answer yes, pay. */
    private void upgrade() throws Exception {
        game.press(GameHarness.FIRE);
        assertEquals(0, num("menuIndex2")); // the price and yes/no
        if (game.get("GameCanvas", "yesSelected") != Boolean.TRUE) game.press(GameHarness.RIGHT);
        assertEquals(Boolean.TRUE, game.get("GameCanvas", "yesSelected"));
        game.press(GameHarness.FIRE);
    }

    /** Hub entry 1 with kart 1 unlocked and money: kart 1 is offered, bought and picked. */
    private void buyKart1() throws Exception {
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        expect(55);
        set("fontFace", (short) 3); // kart 1 unlocked, as a won first track leaves it
        set("ammo", 1000);
        game.press(GameHarness.DOWN);
        assertEquals(1, cursor(17));
        game.press(GameHarness.FIRE);
        expect(53);
        game.press(GameHarness.RIGHT); // yes
        game.press(GameHarness.FIRE);
        expect(55);
    }

    @Test
    public void job1TheHubMovesBetweenItsEntriesAndTellsOfACompletedModeOnce() throws Exception {
        toRace();
        ((int[][]) game.get("GameCanvas", "tileMap"))[1][0] = 3; // the third story track cleared
        quitToHub();
        expect(53);
        assertEquals(41, num("returnState"));
        game.press(GameHarness.SOFT_LEFT);
        expect(41);
        assertEquals(1, num("endingStage"));
        game.waitFrames(10, 5000);
        assertEquals("shown once " + game.states(), 41, game.state());
        game.press(GameHarness.DOWN);
        game.press(GameHarness.DOWN);
        assertEquals(2, cursor(14));
        game.press(GameHarness.UP);
        assertEquals(1, cursor(14));
        assertEquals("", game.errors());
    }

    @Test
    public void job2AnUpgradeCostsItsPriceAndMakesTheNextRaceFaster() throws Exception {
        toUpgrades(1000);
        upgrade();
        assertEquals(1000 - 200, num("ammo"));
        assertEquals(10, ((int[]) game.get("GameCanvas", "progress"))[0]);
        game.press(GameHarness.SOFT_RIGHT);
        expect(41);
        assertEquals("saved", 800, num("ammo")); // the hub reloads the records
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        expect(55);
        game.press(GameHarness.FIRE); // kart 0
        expect(54);
        game.press(GameHarness.FIRE); // track 0
        expect(26);
        throughTheStart();
        assertTrue(speed() + " after " + firstRaceSpeed, speed() > firstRaceSpeed);
        assertEquals("", game.errors());
    }

    @Test
    public void job2TooLittleMoneyTheMaximumAndALockedOrUnboughtKartAreRefused() throws Exception {
        toUpgrades(199);
        upgrade();
        expect(53);
        assertEquals(199, num("ammo"));
        game.press(GameHarness.FIRE);
        expect(42);
        set("ammo", 1000);
        ((int[]) game.get("GameCanvas", "progress"))[0] = 40; // base 2 + 4 levels: the maximum, 6
        game.waitFrames(2, 5000);
        upgrade();
        expect(53);
        assertEquals(1000, num("ammo"));
        assertEquals(40, ((int[]) game.get("GameCanvas", "progress"))[0]);
        game.press(GameHarness.FIRE);
        expect(42);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE); // kart 1 is not unlocked
        expect(53);
        game.press(GameHarness.FIRE);
        expect(42);
        set("fontFace", (short) 3); // unlocked, but not bought
        upgrade();
        expect(53);
        assertEquals(1000, num("ammo"));
        assertEquals(0, ((int[]) game.get("GameCanvas", "progress"))[1]);
        assertEquals("", game.errors());
    }

    @Test
    public void job3ABoughtKartIsOwnedAndChosenForTheNextRace() throws Exception {
        toHub();
        buyKart1();
        assertEquals(1000 - 800, num("ammo"));
        assertEquals(0, ((int[][]) game.get("GameCanvas", "unitStats"))[1][0]);
        game.press(GameHarness.FIRE);
        expect(54);
        assertEquals(1, num("activeUnit"));
        game.press(GameHarness.FIRE);
        expect(26);
        assertEquals("", game.errors());
    }

    @Test
    public void job4TheMenuEntryAsksAndYesGoesToTheMainMenu() throws Exception {
        toHub();
        game.press(GameHarness.UP); // entry 2
        game.press(GameHarness.FIRE);
        expect(60);
        if (cursor(13) != 0) game.press(GameHarness.LEFT);
        assertEquals(0, cursor(13));
        game.press(GameHarness.FIRE); // no
        expect(41);
        game.press(GameHarness.FIRE);
        expect(60);
        game.press(GameHarness.RIGHT);
        game.press(GameHarness.FIRE); // yes
        expect(8);
        expect(12);
        assertEquals("", game.errors());
    }

    @Test
    public void job5MoneyKartsLevelsAndTracksComeBackAfterARestart() throws Exception {
        toUpgrades(1000);
        upgrade();
        game.press(GameHarness.SOFT_RIGHT);
        expect(41);
        ((int[][]) game.get("GameCanvas", "tileMap"))[1][0] = 2; // two story tracks open
        buyKart1(); // saved with the purchase
        game = game.restart();
        assertTrue(game.waitForState(2, 20000));
        assertEquals(1000 - 800, num("ammo"));
        assertEquals(10, ((int[]) game.get("GameCanvas", "progress"))[0]);
        assertEquals(0, ((int[][]) game.get("GameCanvas", "unitStats"))[1][0]);
        assertEquals(3, num("fontFace"));
        assertEquals(2, ((int[][]) game.get("GameCanvas", "tileMap"))[1][0]);
    }
}
