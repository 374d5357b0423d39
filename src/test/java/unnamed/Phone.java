package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Boots GameMIDlet in MicroEmulator headless, as the phone does: the emulator's
 * MIDlet class loader loads the game, so its classes are reached by name.
 */
final class Phone {
    static final int OK = -6, BACK = -7, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
    private static Common common;
    static MIDlet midlet;

    /** Starts the MIDlet anew: fresh classes, the same record stores. */
    static void boot() throws Exception {
        if (common == null) {
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            common = (Common) emulator.get(new Headless());
            List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--quiet", "app.GameMIDlet"));
            common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                    J2SEDevice.class);
        }
        shutDown();
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Ends the render loop of the running MIDlet, if any. */
    static void shutDown() throws Exception {
        if (midlet != null && get("GameCanvas", "instance") != null) {
            set(get("GameCanvas", "instance"), "destroyed", true);
            ((Thread) get(get("GameCanvas", "instance"), "loopThread")).join(5000);
        }
        midlet = null;
    }

    static Class<?> type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name.indexOf('.') < 0 ? "unnamed." + name : name);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field when owner is a class name, else a field of the object. */
    static Object get(Object owner, String name) throws Exception {
        return owner instanceof String ? field(type((String) owner), name).get(null) : field(owner.getClass(), name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        if (owner instanceof String) {
            field(type((String) owner), name).set(null, value);
        } else {
            field(owner.getClass(), name).set(owner, value);
        }
    }

    static int num(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(owner instanceof String ? null : owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void press(int key) throws Exception {
        hold(key, 60);
    }

    static void hold(int key, int millis) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        Thread.sleep(millis);
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        }
        Thread.sleep(60);
    }

    /** Another screen takes the display (as a call does), then gives it back. */
    static void interrupt(Runnable meanwhile) throws Exception {
        Display display = Display.getDisplay(midlet);
        Object canvas = display.getCurrent();
        display.setCurrent(new Form(""));
        Thread.sleep(200);
        meanwhile.run();
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        Thread.sleep(200);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds, failing after the given seconds. */
    static void await(String what, int seconds, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the menu shows the given state, its view built. */
    static void awaitMenu(int state) throws Exception {
        await("menu state " + state, 10, () -> num("PetancaScene", "menuState") == state
                && num(get("GameCanvas", "instance"), "currentView") == state && (Boolean) get(get("GameCanvas", "instance"), "viewCreated"));
        Thread.sleep(100);
    }

    /** Moves a menu's selection down to an item and picks it. */
    static void pick(int item) throws Exception {
        await("the buttons", 5, () -> num(get("PetancaScene", "menu"), "highlight") == 0);
        while (num("PetancaScene", "selection") != item) {
            press(DOWN);
        }
        press(OK);
    }

    /** From the main menu to a friendly match's players menu, picking 12, 13 or 14 for two to four players. */
    static void toPlayers(int item) throws Exception {
        pick(0);
        awaitMenu(5);
        pick(7);
        awaitMenu(9);
        pick(item);
        if (item == 12) {
            await("this phone or Bluetooth", 5, () -> ((byte[]) get("PetancaScene", "menuVisible"))[10] == 1);
        }
    }

    /** From the main menu through the menus of a friendly match on this phone to its start; cpu[p] for each player. */
    static void toFriendlyMatch(boolean... cpu) throws Exception {
        toPlayers(10 + cpu.length);
        if (cpu.length == 2) {
            pick(10);
        }
        for (int p = 0; p < cpu.length; p++) {
            int player = p;
            awaitMenu(11);
            await("the character wheel", 5, () -> num("PetancaScene", "currentPlayer") == player
                    && num("PetancaScene", "selectState") == 0);
            Thread.sleep(1500);
            press(OK);
            await("human or CPU", 5, () -> num("PetancaScene", "selectState") == -1);
            pick(cpu[p] ? 16 : 15);
        }
        awaitMenu(12);
        press(OK);
        awaitMenu(13);
        press(OK);
        awaitMatch(null);
    }

    /** Waits until a match scene other than the previous one is built and its camera has come down. */
    static void awaitMatch(Object previous) throws Exception {
        await("the match", 10, () -> num("GameCanvas", "viewMode") == 1 && get("PetancaScene", "scene") != previous
                && get(get("PetancaScene", "scene"), "step") != null);
        await("the camera", 20, () -> ((int[]) get("PetancaScene", "cameraPos"))[1] == 2048);
    }

    /** Boots and goes through the splash and the title to the main menu. */
    static void toMainMenu() throws Exception {
        boot();
        await("the main menu", 20, () -> {
            press(OK);
            return num("PetancaScene", "menuState") == 2;
        });
        await("the buttons", 10, () -> num(get("PetancaScene", "menu"), "wave") == 0);
    }
}
