import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the MIDlet KART6 in MicroEmulator 2.0.4 without a window, the way the README's start
 * command does (240x320 device, classes loaded by MicroEmulator's MIDlet class loader), and lets
 * a test press keys and read the game's static fields. The game's classes on the test class path
 * are a different copy: read them only through {@link #get}, {@link #gameClass} or {@link #loader}.
 * One MIDlet at a time per JVM (MicroEmulator keeps its state in statics).
 *
 * <pre>
 * GameHarness game = new GameHarness().start();   // records in memory, fresh
 * game.waitForState(1, 10000); game.press(GameHarness.FIRE);
 * game = game.restart();                          // same records, fresh classes
 * game.stop();
 * </pre>
 */
public final class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private final RecordStoreManager records;
    private final List<String> log = new ArrayList<String>();
    private final StringBuffer errors = new StringBuffer();
    private final LoggerAppender appender = e -> {
        String m = e.getMessage();
        if (m != null && m.startsWith("State:")) {
            synchronized (log) { log.add(m); }
        }
        // errors reach System.err (below); a MIDlet thread's uncaught exception is only a debug line
        if (e.getThrowable() != null && e.getLevel() != LoggingEvent.ERROR) {
            errors.append(m).append(": ").append(e.getThrowable()).append('\n');
        }
    };
    private PrintStream systemErr;
    private volatile int frames;
    private MIDlet midlet;

    /** Records kept in memory: empty at first, kept by {@link #restart()}. */
    public GameHarness() {
        this(new MemoryRecordStoreManager());
    }

    /** Records kept as files in {@code dir} (a fresh temp folder gives fresh records). */
    public GameHarness(final File dir) {
        this(new FileRecordStoreManager() {
            protected File getSuiteFolder() { return dir; }
        });
    }

    private GameHarness(RecordStoreManager records) {
        this.records = records;
    }

    /** Starts KART6 (constructor and startApp run on this thread) and returns once startApp returned. */
    public GameHarness start() throws Exception {
        if (midlet != null) throw new IllegalStateException("already started");
        Headless headless = new Headless();
        Common emulator = (Common) field(Headless.class, "emulator").get(headless);
        EmulatorContext context = (EmulatorContext) field(Headless.class, "context").get(headless);
        ((NoUiDisplayComponent) context.getDisplayComponent()).addDisplayRepaintListener(image -> frames++);
        emulator.setRecordStoreManager(records);
        emulator.initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320", "KART6")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        // A paint still queued by an earlier MIDlet's event thread goes to the current device, and
        // may have made the screen image while the device was being set up, at another size: make
        // it again at 240x320 (drawRGB writes into it without clipping).
        field(NoUiDisplayComponent.class, "displayImage").set(context.getDisplayComponent(), null);
        Logger.addAppender(appender);
        systemErr = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) { write(new byte[] {(byte) b}, 0, 1); }
            public void write(byte[] b, int off, int len) {
                systemErr.write(b, off, len);
                errors.append(new String(b, off, len));
            }
        }, true));
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || midlet instanceof Launcher) {
            midlet = null;
            detach();
            throw new IllegalStateException("KART6 did not start: " + errors);
        }
        sync(); // setCurrent is queued: after this, current() shows what startApp set
        return this;
    }

    /**
     * From the start to a usable main menu: answers the sound prompt with {@code answer} (left soft
     * key: sound on, right: off) and waits out the menu banner. False if the menu did not come.
     */
    public boolean toMainMenu(int answer) throws Exception {
        if (!waitForState(2, 20000)) return false;
        press(answer);
        return waitForState(12, 30000) && waitFrames(20, 10000);
    }

    /**
     * From the start, sound off and the tutorial done, through the main menu's story entry, the
     * first mode entry (5) and the first track (34) to its loading (26).
     */
    public void toStoryTrack() throws Exception {
        assertTrue("main menu " + errors(), toMainMenu(SOFT_RIGHT));
        tutorialDone();
        press(FIRE);
        expect(5);
        press(FIRE);
        expect(34);
        press(FIRE);
        expect(26);
    }

    /**
     * From loading (26) through the story scene (4, closed by fire) to the race start (38), which
     * waits for a key at startPhase 1; fire then counts down to the race (35, or a hint over it).
     */
    public void throughTheStart() throws Exception {
        for (int i = 0; i < 400 && state() != 38; i++) {
            if (state() == 4) press(FIRE);
            else waitFrames(1, 5000);
        }
        expect(38);
        for (int i = 0; i < 200 && num("startPhase") != 1; i++) waitFrames(1, 5000);
        assertEquals("the start waits for a key " + states(), 1, num("startPhase"));
        assertEquals(38, state());
        press(FIRE);
        for (int i = 0; i < 400 && state() != 35 && state() != 49; i++) waitFrames(1, 5000);
        assertTrue("racing " + states(), states().contains("State:35"));
    }

    /** Waits (30 s at most) for screen {@code screen}, then two frames; fails the test otherwise. */
    public void expect(int screen) throws Exception {
        assertTrue("screen " + screen + " " + states() + " " + errors(), waitForState(screen, 30000));
        waitFrames(2, 5000);
    }

    /** A static number field of GameCanvas. */
    public int num(String field) throws Exception {
        return ((Number) get("GameCanvas", field)).intValue();
    }

    /** Sets a static field of GameCanvas, as a saved game holds it; the next save writes it to the records. */
    public void set(String field, Object value) throws Exception {
        field(gameClass("GameCanvas"), field).set(null, value);
    }

    /** Menu cursor {@code i} of GameCanvas.menuCursors. */
    public int cursor(int i) throws Exception {
        return ((byte[]) get("GameCanvas", "menuCursors"))[i];
    }

    /** A number field of one of the game's objects (a LevelData). */
    public static int of(Object o, String name) throws Exception {
        return ((Number) field(o.getClass(), name).get(o)).intValue();
    }

    /** Distance of a kart along the race in segments: lap (section) * 200 + segment. */
    public static int along(Object car) throws Exception {
        return of(car, "section") * 200 + of(car, "segment");
    }

    /** Closes an in-race hint (49) with the '0' key. */
    public void closeHint() throws Exception {
        while (state() == 49) press(48);
    }

    /** Closes a hint and opens the race's pause menu (28). */
    public void pause() throws Exception {
        closeHint();
        press(SOFT_LEFT);
        expect(28);
    }

    /** In the pause menu (28), moves to entry n (0 resume .. 5 quit the game) and picks it. */
    public void pick(int n) throws Exception {
        for (int i = 0; i < 6 && cursor(12) != n; i++) press(DOWN);
        assertEquals(n, cursor(12));
        press(FIRE);
    }

    /** Answers yes in the confirm screen (29). */
    public void confirm() throws Exception {
        expect(29);
        press(RIGHT);
        press(FIRE);
    }

    /** Marks the tutorial race as done, as the records of a player who has run it once say. */
    public void tutorialDone() throws Exception {
        field(gameClass("GameCanvas"), "gcDone").setInt(null, 1);
    }

    /** Destroys the MIDlet (destroyApp(true), as the emulator does) and waits for its threads to end. */
    public void stop() throws InterruptedException {
        if (midlet == null) return;
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        try {
            if (context != null) {   // null once the game destroyed itself (notifyDestroyed)
                MIDletBridge.setThreadMIDletContext(context);
                context.getMIDletAccess().destroyApp(true);
            }
        } catch (Exception e) {
            throw new IllegalStateException("destroyApp failed", e);
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
            midlet = null;
            try {
                awaitMidletThreads(5000);
            } finally {
                detach();
            }
        }
    }

    private void detach() {
        Logger.removeAppender(appender);
        System.setErr(systemErr);
    }

    /** Stops the MIDlet and starts it again from fresh classes, on the same record stores. */
    public GameHarness restart() throws Exception {
        stop();
        return new GameHarness(records).start();
    }

    private static void awaitMidletThreads(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        List<Thread> left = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MIDletThread && t != Thread.currentThread()) {
                t.join(Math.max(1, (end - System.currentTimeMillis()) / 2));
                // A game loop waiting in serviceRepaints for a paint that the cancelled event
                // dispatcher will never run waits for good; an interrupt ends that wait.
                if (t.isAlive()) t.interrupt();
                t.join(Math.max(1, end - System.currentTimeMillis()));
                if (t.isAlive()) left.add(t);
            }
        }
        if (!left.isEmpty()) {
            throw new IllegalStateException("MIDlet threads still running after destroyApp: " + left
                    + " at " + Arrays.toString(left.get(0).getStackTrace()));
        }
    }

    public MIDlet midlet() { return midlet; }

    /** The MIDlet's class loader: MicroEmulator's MIDlet class loader, holding the game's classes. */
    public ClassLoader loader() { return midlet.getClass().getClassLoader(); }

    public Displayable current() { return Display.getDisplay(midlet).getCurrent(); }

    /** Frames painted so far by the device (all MIDlets this harness ran). */
    public int frames() { return frames; }

    /** The game's class {@code name} as the MIDlet's loader loaded it. */
    public Class<?> gameClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader());
    }

    /** A static field of one of the game's classes, read from the MIDlet loader's copy. */
    public Object get(String className, String fieldName) throws Exception {
        return field(gameClass(className), fieldName).get(null);
    }

    public int state() throws Exception {
        return ((Number) get("GameCanvas", "currentScreen")).intValue();
    }

    public boolean waitForState(int n, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (state() != n) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(5);
        }
        return true;
    }

    /** Waits until {@code n} more frames were painted; false on timeout. */
    public boolean waitFrames(int n, long timeoutMs) throws InterruptedException {
        int target = frames + n;
        long end = System.currentTimeMillis() + timeoutMs;
        while (frames < target) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(5);
        }
        return true;
    }

    /** Key down, through the display's event queue as the device delivers it; returns once delivered. */
    public void hold(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        sync();
    }

    public void release(int keyCode) throws InterruptedException {
        display().keyReleased(keyCode);
        sync();
    }

    /**
     * Waits (at most 10 s) until the display's event queue has handled everything put on it so far
     * (keys, setCurrent, paints): the queue is first in, first out, and callSerially joins its end.
     */
    public boolean sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        return done.await(10, TimeUnit.SECONDS);
    }

    /** Key down, two frames (at most 5 s while the game is busy), key up, two frames to see the release. */
    public void press(int keyCode) throws InterruptedException {
        hold(keyCode);
        waitFrames(2, 5000);
        if (MIDletBridge.getMIDletContext(midlet) == null) return; // the key ended the game
        release(keyCode);
        waitFrames(2, 5000);
    }

    /**
     * What went to System.err since start: the game's uncaught exceptions in paint and key
     * handlers (MicroEmulator prints and swallows them), logged errors, and exceptions that ended
     * a MIDlet thread. Empty while all is well.
     */
    public String errors() { return errors.toString(); }

    /** The "State:N" lines the game printed since start, in order. */
    public List<String> states() {
        synchronized (log) { return new ArrayList<String>(log); }
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** A declared field of class {@code c}, made accessible. */
    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
