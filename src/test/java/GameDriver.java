/*
 * Test harness shared by all emulator tests. start() launches Menu in a headless MicroEmulator on
 * a daemon thread and polls until the GameScreen is current; every later helper keeps in step with
 * the game thread by watching the private lastFrameStart field change. Keys go straight to the
 * canvas's keyPressed and keyReleased, fields are read and written by reflection on GameScreen's
 * statics, and freeze() parks the loop so that tests can change state without racing it. midlet
 * and screen are set once per JVM, so start() must run before any other helper.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Drives the real game: starts Menu in MicroEmulator in this JVM (one start per test class, as each
 * class has its own JVM), presses keys on the shown GameScreen, counts game frames and reads or
 * writes GameScreen's private static fields by reflection.
 */
final class GameDriver {
    /** Key codes of MicroEmulator's default device (checked in RulesTest against getGameAction). */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    static Menu midlet;
    static GameScreen screen;

    private GameDriver() {
    }

    /** Starts the MIDlet in the headless emulator and waits until its GameScreen is shown. */
    static GameScreen start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The in-memory record store gives every test class an empty save; the system class loader
        // lets the tests see the same GameScreen statics the game uses.
        Thread emulator = new Thread(() -> Headless.main(
                new String[] {"--rms", "memory", "--appclassloader", "system", "Menu"}), "emulator");
        // A daemon thread, so the test JVM can exit without stopping the emulator.
        emulator.setDaemon(true);
        emulator.start();
        long end = System.currentTimeMillis() + 30000;
        while (screen == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("GameScreen not shown within 30 s");
            }
            // owner is read on each pass, and the screen is taken only once the MIDlet's Display
            // shows a GameScreen.
            midlet = (Menu) get("owner");
            if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameScreen) {
                screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
            }
            Thread.sleep(20);
        }
        return screen;
    }

    /** Waits until the game thread has finished n more frames (lastFrameStart is set once a frame). */
    static void frames(int n) throws InterruptedException {
        // The time limit grows with n: 5 s plus 0.5 s a frame, so 17 frames allow 13.5 s.
        long end = System.currentTimeMillis() + 5000L + n * 500L;
        long seen = (Long) get("lastFrameStart");
        while (n > 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("game thread stopped running frames");
            }
            Thread.sleep(5);
            long now = (Long) get("lastFrameStart");
            // Counts changes of the value, not frames: two frames starting within one 5 ms sleep
            // count as one, so the wait is never shorter than n frames.
            if (now != seen) {
                seen = now;
                n--;
            }
        }
    }

    /** Presses keyCode on the real canvas, holds it for two frames and releases it. */
    static void press(int keyCode) throws InterruptedException {
        screen.keyPressed(keyCode);
        // Holding across two frames makes sure at least one whole frame sees the key down; the
        // frame after the release lets the game act on it before the caller asserts.
        frames(2);
        screen.keyReleased(keyCode);
        frames(1);
    }

    /** Holds keyCode for n frames (reported every frame while playing), then releases it. */
    static void hold(int keyCode, int n) throws InterruptedException {
        screen.keyPressed(keyCode);
        frames(n);
        screen.keyReleased(keyCode);
        frames(1);
    }

    /** Holds keyCode until `done` holds (at most maxFrames frames), then releases it. */
    static void holdUntil(int keyCode, BooleanSupplier done, int maxFrames) throws InterruptedException {
        screen.keyPressed(keyCode);
        // The finally releases the key even when waitFor fails, so the next test does not start
        // with it held.
        try {
            waitFor(done, maxFrames);
        } finally {
            screen.keyReleased(keyCode);
        }
        frames(1);
    }

    /** Waits (checking between frames) until `done` holds, for at most maxFrames frames. */
    static void waitFor(BooleanSupplier done, int maxFrames) throws InterruptedException {
        // The condition is checked before each frame, so one that already holds costs no frame.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == maxFrames) {
                throw new AssertionError("condition not met in " + maxFrames + " frames, state " + state());
            }
            frames(1);
        }
    }

    /** Polls every millisecond, for states that last a single frame. */
    static void catchState(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        // Polls the state directly, because frames() waits for whole frames and could step past a
        // state that lasts only one.
        while (state() != n) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + n + " not seen, state " + state());
            }
            Thread.sleep(1);
        }
    }

    /** Runs `change` while the game loop is frozen, so it cannot race the game thread. */
    static void frozen(Runnable change) throws InterruptedException {
        freeze();
        try {
            change.run();
        } finally {
            // Clearing graphics lets renderFrame update and render again; the finally keeps a
            // failing change from leaving the game stopped.
            GameScreen.graphics = null;
        }
    }

    /** Main menu entry 22 with no save: straight to the world map. */
    static void newGame() throws InterruptedException {
        cursorTo(22);
        press(FIRE);
        waitForState(11, 3);
    }

    /** FIRE on the map loads the level at the player's node; a key once loaded starts it. */
    static void playFromMap() throws InterruptedException {
        press(FIRE);
        // Loading runs over several frames, so the second FIRE waits until loadingStep reaches
        // loadingSteps.
        waitFor(() -> getInt("loadingStep") == getInt("loadingSteps"), 40);
        press(FIRE);
        waitForState(2, 3);
    }

    /** Puts the player's feet in tile column tileX (map units: 64 per tile, centre + 32). */
    static void teleport(int tileX) throws InterruptedException {
        // Tile 22 becomes x = 22 * 64 + 32 = 1440; the write is frozen so it falls between frames.
        frozen(() -> ((int[]) get("posX"))[0] = tileX * 64 + 32);
    }

    static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    /** Element i of the int or byte array field `name`. */
    static int at(String name, int i) {
        // Array.getInt widens byte elements, so the same helper reads int[] and byte[] fields.
        return Array.getInt(get(name), i);
    }

    /** Waits for state n for at most maxFrames game frames. */
    static void waitForState(int n, int maxFrames) throws InterruptedException {
        for (int i = 0; state() != n; i++) {
            if (i == maxFrames) {
                throw new AssertionError("state " + state() + " after " + maxFrames + " frames, wanted " + n);
            }
            frames(1);
        }
    }

    static int state() {
        return (Integer) get("state");
    }

    /**
     * From the start-up to the main menu with FIRE on each screen. Each screen would also leave on
     * its own after 48 frames, so 12 frames per screen proves the key did it.
     */
    static void toSoundPrompt() throws InterruptedException {
        // The first screen gets 100 frames to appear; each later screen gets 12.
        waitForState(4, 100);
        press(FIRE);
        waitForState(5, 12);
        press(FIRE);
        waitForState(7, 12);
    }

    static void toMainMenu() throws InterruptedException {
        toSoundPrompt();
        press(FIRE);
        waitForState(6, 12);
        press(FIRE);
        waitForState(0, 12);
    }

    /** Moves the menu cursor down to the entry with text id `id`. */
    static void cursorTo(int id) throws InterruptedException {
        int[] menu = (int[]) get("currentMenu");
        // The cursor index is read again after each DOWN; menu.length presses without a match mean
        // the id was not reached.
        for (int i = 0; menu[(Integer) get("cursorIndex")] != id; i++) {
            if (i == menu.length) {
                throw new AssertionError("no entry " + id + " reached by DOWN");
            }
            press(DOWN);
        }
    }

    /**
     * Stops the game loop from doing anything: renderFrame skips update and render while
     * GameScreen.graphics is not null. For tests that call the game's methods themselves.
     */
    static Graphics freeze() throws InterruptedException {
        Graphics g = Image.createImage(176, 220).getGraphics();
        // Sets the field again until it is still g after two frames, so a frame that changed it
        // does not leave the loop running.
        do {
            GameScreen.graphics = g;
            frames(2);
        } while (GameScreen.graphics != g);
        return g;
    }

    static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls GameScreen's method `name` with as many arguments as given, on screen if not static. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // Method.invoke ignores the target for static methods, so passing screen serves
                // both kinds; the first method with that name and argument count is taken,
                // whatever its parameter types.
                return m.invoke(screen, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
