package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts a real MIDlet in MicroEmulator's headless mode and drives it the way a user does. */
final class Emu {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    final MIDlet midlet;

    static {
        // The tests' home (see pom.xml) holds the emulator's file record stores. Machines without a
        // sound card give Java no audio line, so MIDI players cannot open; ALSA's null device
        // stands in for the phone's speaker.
        try {
            java.nio.file.Path home = java.nio.file.Paths.get(System.getProperty("user.home"));
            java.nio.file.Files.createDirectories(home);
            java.nio.file.Files.write(home.resolve(".asoundrc"), "pcm.!default {\n  type null\n}\n".getBytes());
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Emu(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet class with the memory record store, or with the given emulator options. */
    static Emu start(String midletClass, String... options) {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        List<String> args = new ArrayList<>(Arrays.asList("--device", "org/microemu/device/large/device.xml"));
        args.addAll(options.length == 0 ? Arrays.asList("--rms", "memory") : Arrays.asList(options));
        args.add(midletClass);
        Headless.main(args.toArray(new String[0]));
        waitFor("MIDlet " + midletClass, () -> MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals(midletClass));
        Emu e = new Emu(MIDletBridge.getCurrentMIDlet());
        waitFor("the first screen", () -> MIDletBridge.getMIDletContext(e.midlet) != null
                && MIDletBridge.getMIDletAccess(e.midlet).getDisplayAccess() != null && e.current() != null);
        return e;
    }

    /** Deletes the emulator's file record stores, so a file-backed run starts with none. */
    static void clearFileStores() {
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(
                java.nio.file.Paths.get(System.getProperty("user.home"), ".microemulator"))) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (java.nio.file.NoSuchFileException e) {
            // nothing stored yet
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Confirms the charge screen's free and paid messages and returns to the caller. */
    void pay() {
        waitFor("the charge screen", () -> current().getClass().getName().equals("unnamed.ChargeScreen"));
        Displayable screen = current();
        command("确定");
        waitFor("the free message", () -> hasCommand(screen, "下一步"));
        command("下一步");
        waitFor("the paid message", () -> hasCommand(screen, "返回游戏"));
        command("返回游戏");
        waitFor("the charge screen to close", () -> current() != screen);
    }

    static boolean hasCommand(Displayable d, String label) {
        return commands(d).stream().anyMatch(c -> c.getLabel().equals(label));
    }

    /** Starts the game and waits for its main menu. */
    static Emu game(String... options) {
        Emu e = start("unnamed.cMIDlet", options);
        e.waitState(30);
        waitFor("the menu on screen", () -> e.current() == e.engine());
        int tick = (Integer) e.canvas("globalTick");
        waitFor("the menu painted", () -> !e.canvas("globalTick").equals(tick));
        return e;
    }

    /** Ends the game through its own exit state, or the demo through its exit command. */
    void stop() {
        if (midlet.getClass().getName().equals("unnamed.cMIDlet")) {
            set("unnamed.ZombieCanvas", "state", 99);
        } else {
            command("退出程序");
        }
        waitFor("MIDlet end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    Object engine() {
        return get("unnamed.cMIDlet", "engine");
    }

    Object game(String field) {
        return get(engine(), field);
    }

    Object canvas(String staticField) {
        return get("unnamed.ZombieCanvas", staticField);
    }

    int state() {
        return (Integer) canvas("state");
    }

    void waitState(int state) {
        try {
            waitFor("state " + state, () -> state() == state);
        } catch (AssertionError x) {
            throw new AssertionError(x.getMessage() + ", state is " + state());
        }
    }

    /** Moves one of the game's clock fields (a System.currentTimeMillis stamp) back by ms. */
    void age(String field, long ms) {
        set(engine(), field, System.currentTimeMillis() - ms);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, leaving the game a few frames to see it. */
    void press(int keyCode) {
        display().keyPressed(keyCode);
        sleep(120);
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            display().keyReleased(keyCode);
        }
        sleep(120);
    }

    void command(String label) {
        Displayable d = current();
        Command c = commands(d).stream().filter(x -> x.getLabel().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no command " + label + " on " + d));
        display().commandAction(c, d);
        sleep(150);
    }

    static List<Command> commands(Displayable d) {
        try {
            java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            List<Command> list = new ArrayList<>();
            for (Object c : (java.util.Vector<?>) m.invoke(d)) {
                list.add(c instanceof Command ? (Command) c : ((org.microemu.device.ui.CommandUI) c).getCommand());
            }
            return list;
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof ArrayIndexOutOfBoundsException) {
                return commands(d); // the screen's own thread changed its commands while they were read
            }
            throw new AssertionError(e);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts a Form shows: its title and its string items. */
    static String text(Displayable d) {
        StringBuilder b = new StringBuilder(String.valueOf(d.getTitle()));
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item item = f.get(i);
                if (item instanceof StringItem) {
                    b.append('\n').append(((StringItem) item).getText());
                }
            }
        }
        return b.toString();
    }

    /** A class as the MIDlet's own class loader holds it. */
    Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    Object get(String className, String field) {
        return read(null, type(className), field);
    }

    void set(String className, String field, Object value) {
        write(null, type(className), field, value);
    }

    static Object get(Object target, String field) {
        return read(target, target.getClass(), field);
    }

    static void set(Object target, String field, Object value) {
        write(target, target.getClass(), field, value);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object read(Object target, Class<?> type, String name) {
        try {
            return field(type, name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void write(Object target, Class<?> type, String name, Object value) {
        try {
            field(type, name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
