package com.ixbemex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The packaged MIDlet in MicroEmulator (headless, record stores in files), with the camera and
 * tone device stand-ins of stubs/, worked as a user would: commands, keys, what the screen shows.
 */
public final class Phone {
    /**
     * This is the temporary folder used as user.home, so MicroEmulator's files and record stores
     * stay out of the real home.
     */
    static final File HOME;
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();

    static {
        try {
            HOME = Files.createTempDirectory("phone").toFile();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // These have to be set before any MicroEmulator class reads the home or the encodings.
        System.setProperty("user.home", HOME.getPath());
        new File(HOME, ".microemulator/filesystem/root1").mkdirs();
        // A test that sets the property first, even to an empty string, keeps its own value.
        if (System.getProperty("video.snapshot.encodings") == null) {
            System.setProperty("video.snapshot.encodings", "encoding=png&width=320&height=240");
        }
        // Standard output is copied byte by byte to the console and to OUTPUT, where tests look
        // for tones and handed URLs. Both the writer and output() lock OUTPUT.
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                synchronized (OUTPUT) {
                    OUTPUT.write(b);
                }
            }
        }, true));
    }

    /** The thread that ran the last Headless.main: the MIDlet's startApp runs in it. */
    private static Thread starter;

    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet on the phone named id (its record stores stay between starts). */
    public static Phone start(String id) throws Exception {
        // A MobileAccessor that is still running is destroyed first, so two instances never share
        // the display.
        final MIDlet previous = MIDletBridge.getCurrentMIDlet();
        if (previous != null && previous.getClass().getName().equals("com.ixbemex.MobileAccessor")
                && !((Boolean) get(previous, "destroyed")).booleanValue()) {
            MIDletBridge.getMIDletAccess(previous).destroyApp(true);
            Thread.sleep(300);
        }
        if (previous != null && previous.getClass().getName().equals("com.ixbemex.MobileAccessor")) {
            // a notifyDestroyed still under way would end whichever MIDlet is current by then
            for (int i = 0; i < 400 && MIDletBridge.getMIDletContext(previous) != null; i++) {
                Thread.sleep(50);
            }
            Assert.assertNull("previous MIDlet ended", MIDletBridge.getMIDletContext(previous));
        }
        if (starter != null) {
            // an ending startApp calls notifyDestroyed, which would end the next MIDlet
            starter.join(20000);
        }
        // File-based record stores under the phone id, run from the packaged jad and jar.
        final String[] args = {"--rms", "file", "--id", id, "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", "target/MobileAccessor.jad", "--appclasspath", "target/MobileAccessor.jar",
                "com.ixbemex.MobileAccessor"};
        // Config's cached home is cleared before every start, so it is worked out again for this
        // phone.
        home(id);
        Thread main = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        // A daemon thread keeps a hung emulator from holding the JVM open after the tests.
        main.setDaemon(true);
        starter = main;
        main.start();
        for (int i = 0; i < 400; i++) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // A new instance is required. The previous one can still be the current MIDlet for a
            // while.
            if (midlet != null && midlet != previous && midlet.getClass().getName().equals("com.ixbemex.MobileAccessor")) {
                // MicroEmulator's MIDletTimer misses a task scheduled before its thread first waits: wake it
                Object timer = get(midlet, "timer");
                Thread ticks = (Thread) get(timer, "thread");
                // Up to 20 nudges at 50 ms each, until the timer thread sleeps in a timed wait.
                for (int j = 0; j < 20 && ticks.getState() != Thread.State.TIMED_WAITING; j++) {
                    synchronized (get(timer, "tasks")) {
                        get(timer, "tasks").notifyAll();
                    }
                    Thread.sleep(50);
                }
                return new Phone(midlet);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("MIDlet did not start");
    }

    /** Starts the MIDlet, accepts the terms on a first start and waits for the camera. */
    public static Phone ready(String id) throws Exception {
        Phone phone = start(id);
        // Accepts the terms whenever they are offered, for up to 20 s, until the camera screen
        // shows.
        for (int i = 0; i < 400 && !(phone.current() != null && phone.current().getClass().getName().endsWith("SnapshotCanvas")); i++) {
            if (phone.offers("Accept")) {
                phone.command("Accept");
            }
            Thread.sleep(50);
        }
        phone.awaitCommand("Search");
        return phone;
    }

    /** Puts the test picture (src/test/resources) in front of the camera. */
    public static void picture(String name) {
        // The path is made absolute because the camera reads the file through a system property,
        // not from the working directory.
        System.setProperty("camera.picture", new File("src/test/resources", name).getAbsolutePath());
    }

    /** Takes a snapshot and waits for the result screen's verdict: 0 no code, 1 code found. */
    public Displayable scan() throws Exception {
        key('5');
        return result();
    }

    /** Waits for the verdict of the scan under way: 0 no code, 1 code found. */
    public Displayable result() throws Exception {
        Displayable result = await("StatusCanvas");
        Thread worker = (Thread) get(get(midlet, "cameraScreen"), "worker");
        for (int i = 0; i < 400; i++) {
            Object state = get(result, "stateCode");
            // the camera worker sets the verdict, then its commands, and waits again
            if ((state.equals(Byte.valueOf((byte) 0)) || state.equals(Byte.valueOf((byte) 1)))
                    && worker.getState() == Thread.State.WAITING) {
                return result;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("scan ended in state " + get(result, "stateCode"));
    }

    /** The record stores of the phone named id, before any MIDlet is started on it. */
    public static void stores(String id) throws Exception {
        home(id);
        Headless.main(new String[] {"--rms", "file", "--id", id});
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
    }

    /** The stores of each phone lie in a folder of their own. */
    private static void home(String id) throws Exception {
        // The field is private, so it is reached by reflection. Setting it to null clears a static
        // field.
        Field home = Class.forName("org.microemu.app.Config").getDeclaredField("meHome");
        home.setAccessible(true);
        home.set(null, null);
    }

    /** A phone with no MIDlet started, for drawing and reading pictures. */
    public static synchronized void device() {
        // synchronized, so two test classes cannot both start a device.
        if (org.microemu.device.DeviceFactory.getDevice() == null) {
            Headless.main(new String[0]);
        }
    }

    /** Everything printed on standard output so far. */
    static String output() {
        synchronized (OUTPUT) {
            return OUTPUT.toString();
        }
    }

    /** The URL that the MIDlet next hands to the phone after the output had the given length. */
    static String awaitUrl(int mark) throws InterruptedException {
        // mark is the output length taken before the action, so URLs handed out earlier are
        // skipped. The URL runs to the end of its line.
        String prefix = "MIDlet requests that the device handle the following URL: ";
        for (int i = 0; i < 400 && output().indexOf(prefix, mark) == -1; i++) {
            Thread.sleep(50);
        }
        int start = output().indexOf(prefix, mark);
        Assert.assertTrue("a URL handed to the phone", start != -1);
        start += prefix.length();
        return output().substring(start, output().indexOf('\n', start));
    }

    /** Waits until the printed output holds the text. */
    static void awaitOutput(String text) throws InterruptedException {
        for (int i = 0; i < 400 && output().indexOf(text) == -1; i++) {
            Thread.sleep(50);
        }
        Assert.assertTrue("output holds " + text, output().indexOf(text) != -1);
    }

    public Displayable current() {
        // the display is the MIDlet's own: a second one made here would show nothing
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    private DisplayAccess display() {
        // getMIDletAccess gives null until the MIDlet is registered, and that call then throws a
        // NullPointerException here.
        try {
            return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        } catch (NullPointerException e) {
            // not started yet
            return null;
        }
    }

    /** Waits until the current screen is of the class with this simple name. */
    Displayable await(String screen) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            Displayable current = current();
            if (current != null && current.getClass().getName().endsWith(screen)) {
                // The extra 100 ms lets the new screen finish showing before the test acts on it.
                Thread.sleep(100);
                return current;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("screen " + screen + " expected, " + current() + " shown");
    }

    /** Waits until the current screen offers the command with this label. */
    void awaitCommand(String label) throws Exception {
        for (int i = 0; i < 400 && find(label) == null; i++) {
            Thread.sleep(50);
        }
        Assert.assertNotNull(label + " offered on " + current(), find(label));
    }

    private Command find(String label) throws Exception {
        Displayable current = current();
        if (current == null) {
            return null;
        }
        // The command list is read through the non-public getCommands by reflection.
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        Vector commands = (Vector) method.invoke(current);
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                return command;
            }
        }
        return null;
    }

    boolean offers(String label) throws Exception {
        return find(label) != null;
    }

    /** Chooses the command with this label on the current screen, as the phone's menu does. */
    void command(String label) throws Exception {
        awaitCommand(label);
        final Command command = find(label);
        final Displayable current = current();
        final DisplayAccess access = display();
        final boolean[] done = new boolean[1];
        // callSerially runs the action in the display's event order, as a menu choice would. The
        // finally block marks it done even when the action throws.
        access.getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    access.commandAction(command, current);
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        // the action (an Exit, a Go to) is over before the test goes on
        synchronized (done) {
            for (int i = 0; i < 400 && !done[0]; i++) {
                done.wait(50);
            }
        }
        Assert.assertTrue(label + " handled", done[0]);
        // A further 300 ms lets screens that the action switched to appear.
        Thread.sleep(300);
    }

    void key(int keyCode) throws Exception {
        Displayable current = current();
        if (current != null && current.getClass().getName().endsWith("SnapshotCanvas")) {
            // a key (5, or the last of 9632) wakes the camera worker only if it is already waiting, in state 2
            Thread worker = (Thread) get(current, "worker");
            for (int i = 0; i < 400 && !(worker.getState() == Thread.State.WAITING
                    && get(current, "state").equals(Byte.valueOf((byte) 2))); i++) {
                Thread.sleep(50);
            }
            Assert.assertEquals("camera worker", Thread.State.WAITING, worker.getState());
            Assert.assertEquals("camera state", Byte.valueOf((byte) 2), get(current, "state"));
        }
        DisplayAccess access = display();
        // A press and a release, as a real key gives. The 150 ms lets the screen react before the
        // next key.
        access.keyPressed(keyCode);
        access.keyReleased(keyCode);
        Thread.sleep(150);
    }

    void keys(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // The char is passed as the key code: '5' is 53, which is Canvas.KEY_NUM5.
            key(digits.charAt(i));
        }
    }

    /** A class of the MIDlet, as its class loader has it. */
    Class type(String name) throws ClassNotFoundException {
        // Classes of the jar have to be loaded through the MIDlet's loader. Otherwise they would
        // be distinct classes with their own static fields.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    /** A field of an object of the MIDlet, or a static field when target is a Class. */
    public static Object get(Object target, String name) throws Exception {
        // Searches the class and then its superclasses, so inherited private fields are found as
        // well.
        Class type = target instanceof Class ? (Class) target : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method of an object of the MIDlet, or a static method when target is a Class. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            Method[] methods = type.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                // The first method with this name and argument count is taken. Overloads of the
                // same count cannot be told apart. Boxed arguments are unboxed by invoke.
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
