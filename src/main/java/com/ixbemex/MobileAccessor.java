/*
 * Runs the MIDlet. The constructor derives a device model name and three version bytes from
 * MIDlet-Version, and starts a 50 ms timer that forwards ticks to the top screen when it is a
 * shown TimeListener. The first startApp loads a locale string table and creates the shared
 * commands. It then makes sure a settings store exists, blocking on the terms form until
 * saveTimestamp or destroyApp wakes it, and shows a splash followed by the camera screen. Screens
 * move through screenStack, pushed or popped by setScreen, and sendCommand opens a signed URL and
 * then exits.
 */
package com.ixbemex;

import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.AppStorage;
import unnamed.BookmarkBrowser;
import unnamed.CommandHandler;
import unnamed.Dimension;
import unnamed.MainMenuForm;
import unnamed.SnapshotCanvas;
import unnamed.StatusCanvas;
import unnamed.TagEditForm;
import unnamed.TimeListener;
import unnamed.UrlSigner;

public final class MobileAccessor
        extends MIDlet
        implements CommandHandler {
    /**
     * Sixteen-byte tag id, filled in the static block and passed to openWebRequest when
     * sendCommand is chosen.
     */
    private static final byte[] sendTagId = new byte[16];

    static {
        sendTagId[0] = (byte) 0x81;
        sendTagId[1] = 0x01;
        sendTagId[2] = (byte) 0xE9;
        sendTagId[3] = 0x2B;
        sendTagId[4] = 0x20;
        sendTagId[13] = 0x08;
    }

    public static final String platform = System.getProperty("microedition.platform");
    /**
     * Text before the first '/' of the platform name; only a platform of exactly j2me uses the
     * device.model property instead, falling back to the platform name.
     */
    public final String deviceModel;
    public boolean splashShown;
    public static Command cancelCommand;
    public static Command exitCommand;
    public static Command backCommand;
    public static Command aboutCommand;
    public static Command helpCommand;
    public Command sendCommand;
    public SnapshotCanvas cameraScreen;
    public Displayable mainScreen;
    public boolean destroyed;
    private boolean accepted;
    public static MobileAccessor instance;
    public final Stack screenStack;
    /**
     * Six bytes, either read from record 3 of the settings store or built as defaults in startApp;
     * index 4 selects the URL passed to UrlSigner and index 5 decides its final flag.
     */
    public byte[] settings;
    public final byte[] versionBytes;

    private final Timer timer;
    private TimerTask ticker;

    private StringBuffer buffer;

    public MobileAccessor() {
        int pos = -1;

        if (platform.equals("j2me")) {
            this.deviceModel = (System.getProperty("device.model") != null) ? System.getProperty("device.model") : platform;
        } else {
            this.deviceModel = ((pos = platform.indexOf('/')) != -1) ? platform.substring(0, pos) : platform;
        }
        buffer = new StringBuffer();
        buffer.append(this.getAppProperty("MIDlet-Version"));
        versionBytes = new byte[3];
        // Pads the version to at least three parts: indexOf equals lastIndexOf while there is at
        // most one dot, so 1 becomes 1.0 and then 1.0.0.
        while (buffer.toString().indexOf('.') == buffer.toString().lastIndexOf('.')) {
            buffer.append(".0");
        }

        int i = versionBytes.length - 1;
        do {
            if (i < 0) {
                break;
            }

            pos = buffer.toString().lastIndexOf('.');
            String s = buffer.toString();
            versionBytes[i] = (byte) Integer.parseInt(s.substring(pos + 1));
            if (pos != -1) {
                buffer.delete(pos, buffer.length());
            }
            i--;
        }
        while (true);
        buffer.setLength(0);
        screenStack = new Stack();
        timer = new Timer();
        ticker = new TimerTask() {
            public long now;

            public final void run() {
                now = System.currentTimeMillis();

                // scheduleAtFixedRate runs delayed executions back to back to catch up, and
                // skipping any run more than 200 ms late keeps such a burst away from the screen.
                if (now - scheduledExecutionTime() > 200L) {
                    return;
                }

                try {
                    now = System.currentTimeMillis();
                    if (screenStack.isEmpty()) {
                        return;
                    }

                    Displayable d = (Displayable) screenStack.peek();
                    // Only a shown TimeListener on top of the stack gets ticks; exceptions are
                    // printed and swallowed, because an uncaught one would end the Timer thread.
                    if (!d.isShown() || !(d instanceof TimeListener)) {
                        return;
                    }

                    ((TimeListener) d).onTick(now);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        };
        timer.scheduleAtFixedRate(ticker, 100L, 50L);
    }

    public final void startApp() {
        if (!splashShown) {

            // The locale is cut to its first two characters, so en-US gives MobileAccessor.en; if
            // that table fails to load, the English one is tried.
            buffer.append(System.getProperty("microedition.locale").toLowerCase());
            buffer.setLength(2);
            buffer.insert(0, "MobileAccessor.");
            try {
                AppStorage.loadStringTable(buffer.toString());
            } catch (Exception e) {
                try {
                    AppStorage.loadStringTable("MobileAccessor.en");
                } catch (Exception e1) {
                    // ignore
                }
            }

            instance = this;
            cancelCommand = new Command(AppStorage.getString("cancel"), Command.BACK, 1);
            exitCommand = new Command(AppStorage.getString("exit_command"), Command.BACK, 1);
            backCommand = new Command(AppStorage.getString("back"), Command.BACK, 2);
            aboutCommand = new Command(AppStorage.getString("about_command"), Command.SCREEN, 5);
            helpCommand = new Command(AppStorage.getString("help_command"), Command.HELP, 4);
            sendCommand = new Command(AppStorage.getString("send_to_friend_command"), Command.OK, 3);

            try {
                // This call may block until the terms are accepted; it throws once destroyApp has
                // run, and startApp then exits without building any screen.
                checkRecordStores();
            } catch (Exception e1) {
                if (!destroyed) {
                    notifyDestroyed();
                }
                return;
            }

            settings = AppStorage.readRecord("settings", 3);
            // With no stored settings, the defaults {1, 1, 0, 0, 2, 0} are written to the store,
            // followed by versionBytes; if a write fails, the defaults are simply rebuilt on the
            // next launch.
            if (settings == null) {
                settings = new byte[6];
                settings[0] = 0x01;
                settings[1] = 0x01;
                settings[4] = 0x02;
                try {
                    AppStorage.writeRecord("settings", -1, settings);
                    AppStorage.writeRecord("settings", -1, versionBytes);
                } catch (Exception e1) {
                    // ignore
                }
            }
        }
        if (!splashShown) {
            StatusCanvas canvas = new StatusCanvas();
            canvas.showFrames("/logo.png", 1500);
            splashShown = true;

            System.gc();
            // The stack is emptied so that the camera screen pushed next becomes its base, the
            // screen setScreen never pops.
            screenStack.removeAllElements();
        }
        if (cameraScreen == null) {
            Image image = null;
            try {
                cameraScreen = new SnapshotCanvas(instance);
                mainScreen = cameraScreen;
                setScreen(cameraScreen);
            } catch (IllegalAccessException e1) {
                try {
                    image = Image.createImage("/logo.png");
                } catch (Exception e2) {
                    // ignore
                }
                Alert alert = new Alert(AppStorage.getString("incompatible"),
                        AppStorage.getString("no_cam_support"),
                        image,
                        AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                alert.addCommand(exitCommand);
                alert.setCommandListener(this);
                showAlert(alert);
            }
        } else {
            // On resume the top of the stack is shown again; after pauseApp that is the paused
            // alert, whose back command pops it.
            Displayable top = (Displayable) screenStack.peek();
            setScreen(top);
        }
    }

    public final void pauseApp() {
        Display.getDisplay(this).getCurrent();

        // The paused alert is pushed only when the top is not already an Alert, so repeated pauses
        // do not stack several of them.
        if (!screenStack.isEmpty() && !(screenStack.peek() instanceof Alert)) {
            Alert alert = new Alert(AppStorage.getString("paused"));
            alert.setTimeout(Alert.FOREVER);
            alert.addCommand(backCommand);
            alert.setCommandListener(this);

            setScreen(alert);
        }

        notifyPaused();
    }

    public final void destroyApp(boolean destroyed) {
        // Setting destroyed and notifying wakes any checkRecordStores caller still waiting for the
        // terms, which then pops the form and throws.
        this.destroyed = true;
        synchronized (this) {
            this.notifyAll();
        }
        if (cameraScreen != null) {
            cameraScreen.shutdown();
        }
        notifyDestroyed();
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Order matters here. Help, matched by identity or HELP type, comes first, and exitCommand
        // is matched before the BACK branch even though it is a BACK command itself.
        // cancelCommand, also of BACK type, pops like back, and Alert.DISMISS_COMMAND exits.
        if (command != helpCommand && command.getCommandType() != Command.HELP) {
            if (command == aboutCommand) {
                showForm(MainMenuForm.STATE_LAYOUT_ABOUT);
            } else if (command == exitCommand || command == Alert.DISMISS_COMMAND) {
                destroyApp(true);
            } else if (command == backCommand || command.getCommandType() == Command.BACK) {
                // With only the base screen left there is nothing to pop, so the back command is
                // removed from that screen instead.
                if (screenStack.size() > 1) {
                    setScreen(null);
                } else {
                    displayable.removeCommand(backCommand);
                }
            } else if (command == sendCommand) {
                openWebRequest(sendTagId, (byte) 9);
            }
        } else {
            showForm(MainMenuForm.STATE_HELP_1);
        }
    }

    private final void checkRecordStores()
            throws IllegalStateException {
        boolean foundMain = false;
        boolean foundLegacy = false;
        String legacyName = "_lgl";

        String[] stores = RecordStore.listRecordStores();
        if (stores != null) {
            for (int i = 0; i < stores.length; i++) {
                // Either store name counts as existing settings; finding _lgl runs
                // BookmarkBrowser.migrateLegacyStores and also counts, so the terms form is
                // skipped.
                if (stores[i].equals("settings") || stores[i].equals("sett")) {
                    foundMain = true;
                }
                if (stores[i].equals(legacyName)) {
                    foundLegacy = true;
                }
            }

            if (foundLegacy) {
                BookmarkBrowser.migrateLegacyStores();
                foundMain = true;
            }
        }

        if (foundMain) {
            return;
        }

        // With no settings store, the terms form is shown and this thread waits on this object's
        // monitor until saveTimestamp sets accepted or destroyApp sets destroyed; the pop below
        // then removes that form.
        showForm(MainMenuForm.STATE_LAYOUT_TERMS);

        try {
            synchronized (this) {
                while (!accepted && !destroyed) {
                    this.wait();
                }
            }
        } catch (Exception e) {
            // ignore
        }

        screenStack.pop();
        if (destroyed) {
            throw new IllegalStateException();
        }
    }

    public final void saveTimestamp() {
        try {
            // Stores the current time as decimal text bytes, then releases the thread waiting in
            // checkRecordStores.
            AppStorage.writeRecord("settings", -1, Long.toString(System.currentTimeMillis()).getBytes());
        } catch (Exception e) {
            // ignore
        }
        String appId = AppStorage.getString("app_id");
        synchronized (this) {
            accepted = true;
            this.notifyAll();
        }
    }

    public final byte[] getVersionBytes() {
        return versionBytes;
    }

    public final byte[] getSettings() {
        return settings;
    }

    public final boolean openWebRequest(byte[] tagId, byte kind) {
        // settings must already be loaded by startApp; entry 4 picks the decoded base URL, and the
        // last argument is true when entry 5 is zero.
        String url = UrlSigner.buildSignedUrl(AppStorage.getDecodedUrl(settings[4]),
                kind,
                System.currentTimeMillis(),
                versionBytes,
                tagId,
                AppStorage.getString("app_id").getBytes(),
                (byte) 0,
                (settings[5] == 0));

        try {
            // The MIDlet exits right after handing over the URL; on failure an error alert is
            // shown directly on the display, outside screenStack, and false is returned.
            platformRequest(url);
            destroyApp(true);
            return true;
        } catch (Exception e1) {
            Alert alert = new Alert(AppStorage.getString("failure_notPermitted"),
                    AppStorage.getString("web_security_failure"),
                    null,
                    AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            alert.addCommand(exitCommand);
            alert.setCommandListener(instance);
            Display.getDisplay(instance).setCurrent(alert);
            return false;
        }
    }

    public final void showForm(int screen) {
        MainMenuForm form = null;

        // A MainMenuForm already on top is reused and switched to the requested screen, and
        // setScreen then re-shows it without pushing a duplicate.
        if (!screenStack.isEmpty() && screenStack.peek() instanceof MainMenuForm) {
            form = (MainMenuForm) screenStack.peek();
        } else {
            form = new MainMenuForm();
        }

        form.showScreen(screen);
        setScreen(form);
    }

    public final void showAlert(Alert alert) {
        if (alert.getType() == AlertType.ERROR) {
            alert.addCommand(exitCommand);
            alert.setTimeout(Alert.FOREVER);
        }
        if (screenStack.isEmpty()) {
            // The alert itself is never pushed; when the stack has a top, that screen follows the
            // alert.
            Display.getDisplay(this).setCurrent(alert);
        } else {
            Display.getDisplay(this).setCurrent(alert, (Displayable) screenStack.peek());
        }
    }

    /**
     * A null screen means back: the top is popped unless it is mainScreen, so [main, form] becomes
     * [main] and shows main, while [main] stays as it is. Any other screen is pushed, unless it is
     * already on top, in which case it is only made current again.
     */
    public final synchronized void setScreen(Displayable screen) {
        boolean stackEmpty = screenStack.isEmpty();
        if (stackEmpty || screen != screenStack.peek()) {
            if (screen == null) {
                if (!stackEmpty && screenStack.peek() != mainScreen) {
                    screenStack.pop();
                    screenStack.trimToSize();
                }

                if (screenStack.isEmpty()) {
                    return;
                }
            } else {
                screenStack.push(screen);
            }

            screen = (Displayable) screenStack.peek();
            if (!screen.isShown()) {
                Display.getDisplay(this).setCurrent(screen);
                if (screen instanceof TagEditForm) {
                    ((TagEditForm) screen).updateFromInput();
                }
            }
        } else {
            Display.getDisplay(this).setCurrent((Displayable) screenStack.peek());
        }
    }

    public final void resetScreens() {
        screenStack.removeAllElements();
        screenStack.push(mainScreen);
        Display.getDisplay(this).setCurrent((Displayable) screenStack.firstElement());
    }

    public final Dimension getScreenSize() {
        StatusCanvas canvas = new StatusCanvas();
        return new Dimension(canvas.getWidth(), canvas.getHeight());
    }

    public final boolean isBaseScreen(Displayable screen) {
        if (screenStack.isEmpty() || screenStack.firstElement() == screen) {
            return true;
        }
        return false;
    }

    public final Displayable getCurrentScreen() {
        return (screenStack.isEmpty()) ? null : (Displayable) screenStack.peek();
    }

    public final MobileAccessor getInstance() {
        return this;
    }
}
