import java.lang.reflect.Field;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone for the tests: starts the MIDlet in MicroEmulator without a window, once per test
 * JVM, and presses its keys through the emulator's display.
 */
class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    interface Condition {
        boolean holds() throws Exception;
    }

    private static boolean started;

    /** Starts the game, on the emulator's default device or the one named, and waits for the main menu. */
    static synchronized void start(String... device) throws Exception {
        if (!started) {
            started = true;
            String[] args = {"--rms", "memory", "--appclassloader", "system", "IM"};
            if (device.length > 0) {
                args = new String[] {"--device", device[0], args[0], args[1], args[2], args[3], args[4]};
            }
            Headless.main(args);
        }
        waitFor(new Condition() {
            public boolean holds() {
                return IM.mode == 2 && IM.menuState == 1;
            }
        }, 40000);
    }

    /** Starts a new game as the player does: Start Game, New Game, a name, OK, OK. */
    static void newGame() throws Exception {
        newGame('2');
    }

    /** The same, with the name of one letter typed with the given key. */
    static void newGame(int nameKey) throws Exception {
        if (started && IM.mode != 2) {
            // pause, then Quit to the main menu
            press(RIGHT_SOFT);
            for (int i = 0; i < 3; i++) {
                press(DOWN);
            }
            press(LEFT_SOFT);
        }
        start();
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        press(nameKey);
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return IM.mode == 1 && number(IM.mainScreen, "screenState") == 1;
            }
        }, 5000);
    }

    static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        Thread.sleep(100);
    }

    /** Holds a key down for some frames of the game's loop. */
    static void hold(int key, long millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        Thread.sleep(100);
    }

    /** Walks the agent with key 4 or 6 until its x passes the given one. */
    static void walkTo(final int x) throws Exception {
        final boolean right = MissionCanvas.player.x < x;
        holdUntil(right ? '6' : '4', new Condition() {
            public boolean holds() {
                return right ? MissionCanvas.player.x >= x : MissionCanvas.player.x <= x;
            }
        });
    }

    /** Holds 2 at the furniture until its search ends. */
    static void search() throws Exception {
        final int found = MissionCanvas.keyCount;
        holdUntil('2', new Condition() {
            public boolean holds() {
                return MissionCanvas.keyCount > found;
            }
        });
    }

    /** Holds a key down until the condition holds. */
    static void holdUntil(int key, Condition condition) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        try {
            waitFor(condition, 10000);
        } finally {
            display.keyReleased(key);
        }
        Thread.sleep(300);
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("the phone did not get there in " + millis + " ms");
            }
            Thread.sleep(50);
        }
    }

    /** Waits until a private number field of the game holds the value. */
    static void waitForNumber(final Object owner, final String name, final int value, long millis) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return number(owner, name) == value;
            }
        }, millis);
    }

    /** A private number field of the game. */
    static int number(Object owner, String name) throws Exception {
        return ((Number) field(owner, name)).intValue();
    }

    /** A private field of the game, read as the screen would show it. */
    static Object field(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }
}
