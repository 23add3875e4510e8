import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs the MIDlet jar in MicroEmulator's headless host, presses keys through GameScreen as the
 * phone does, and reads the game's state through the MIDlet's class loader.
 */
public class Phone {
    /**
     * Negative codes are the arrow and soft keys; digits are passed as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    final Object midlet;
    final ClassLoader loader;
    /** The ids of the sounds whose players reported their end (the host sends only that event). */
    final Set<Integer> sounds = ConcurrentHashMap.newKeySet();

    /** Starts the game (forgetting the saved options unless keepRecords) and waits for the main menu. */
    static Phone start(boolean keepRecords) throws Exception {
        Phone phone = launch(keepRecords);
        phone.await("the main menu", 10000, () -> phone.i("Game", "curScr") == 2);
        Player[] players = (Player[]) phone.get("Game", "players");
        byte[] ids = (byte[]) phone.get("Game", "playVars");
        for (int i = 0; i < players.length; i++) {
            // playVars holds two bytes per player and the first is its sound id: player 2's id is
            // at index 4.
            int id = ids[i << 1];
            players[i].addPlayerListener((player, event, data) -> phone.sounds.add(id));
        }
        return phone;
    }

    static Phone launch(boolean keepRecords) throws Exception {
        // With --rms file the record store lives under this directory, so deleting it forgets the
        // saved options.
        if (!keepRecords) delete(new File(System.getProperty("user.home"), ".microemulator"));
        // The loop waits for a MIDlet other than this one, which an earlier test in the same JVM
        // may have left current.
        Object old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[]{"--rms", "file", "--classpath", System.getProperty("midlet.jar"), "Game"});
        Object midlet = null;
        for (long end = System.currentTimeMillis() + 10000; midlet == null || midlet == old; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("the MIDlet did not start");
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return new Phone(midlet);
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) for (File c : files) delete(c);
        f.delete();
    }

    Phone(Object midlet) {
        this.midlet = midlet;
        // The game's classes and their statics belong to the MIDlet's loader; loading them through
        // the test's loader would give other copies.
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Ends the MIDlet as its exit item does, if it still runs. */
    void stop() throws Exception {
        // Game.app is null once the MIDlet has ended, so destroyApp runs at most once here.
        if (get("Game", "app") != null) midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true);
    }

    /** Presses and releases each key, leaving the game loop time to take it. */
    Phone keys(int... codes) throws Exception {
        Object canvas = get("Game", "canvas");
        for (int code : codes) {
            canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
            // The pauses let the game loop see the key held, then act on it before the next key
            // comes.
            Thread.sleep(60);
            canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
            Thread.sleep(120);
        }
        return this;
    }

    Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String cls, String name) throws Exception {
        // Static fields only: there is no instance to read from.
        return field(cls, name).get(null);
    }

    int i(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    boolean is(String cls, String name) throws Exception {
        return (Boolean) get(cls, name);
    }

    void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /** Calls a static method of the game, private ones too. */
    Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : loader.loadClass(cls).getDeclaredMethods()) {
            // Matches on name and argument count only; the arguments go in boxed and must fit the
            // parameter types.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    /** A layer of the level: 0 the board in play, 1 the starting board. */
    byte[] layer(int n) throws Exception {
        return ((byte[][]) get("Game", "tileMaps"))[n];
    }

    /** A field of one of the actors that Actor names, such as indicatorA. */
    Object actor(String name, String field) throws Exception {
        Object actor = get("Actor", name);
        return actor.getClass().getField(field).get(actor);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void await(String what, long millis, Condition c) throws Exception {
        // Polls every 20 ms; the condition is tested before the deadline on each pass.
        for (long end = System.currentTimeMillis() + millis; !c.holds(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
        }
    }

    /** From the main menu: play, the mode item given, the level; waits for the opening to end. */
    Phone play(int mode) throws Exception {
        keys(FIRE);
        // The mode page has four items and wraps: from item 2, mode 1 takes three presses of DOWN.
        for (int i = i("Game", "sPos"); i != mode; i = (i + 1) % 4) keys(DOWN);
        // The first fire picks the mode, the second the level.
        keys(FIRE, FIRE);
        // phase 10 is the opening; the level counts as started once it ends.
        await("the level", 10000, () -> i("Game", "curScr") == 3 && i("Actor", "phase") != 10);
        return this;
    }
}
