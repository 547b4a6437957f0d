/*
 * Background worker that saves each scanned payload as a bookmark entry, then resolves entries
 * without a loaded label by fetching a short text through a signed HTTP request. One instance is
 * kept at a time: enqueue saves and queues a tag and wakes or starts the thread, while run drains
 * the queue, marks each tag loaded or failed and shows alerts. It keeps running while settings
 * bytes 1 and 2 are both 0 and shutdown has not been called.
 */
package unnamed;

import com.ixbemex.MobileAccessor;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class ScanThread extends Thread {
    private static ScanThread instance;
    /**
     * Tags awaiting a request; filled by enqueue on the caller's thread and by run from scanlist,
     * emptied only by run.
     */
    private final Vector pending = new Vector();
    private final MobileAccessor accessor;
    /**
     * Bytes 1 and 2 stop the worker when non-zero, 4 selects the base URL and 5 is passed to the
     * signer; re-read after every wake-up.
     */
    private static byte[] settings;
    private static byte[] appId;
    /**
     * True while the worker should sleep; set before each pass so an enqueue during the pass
     * clears it and the next pass starts without waiting.
     */
    private volatile boolean waiting;
    private boolean stopped;

    /**
     * A finished Thread cannot be started again, so a dead instance is replaced by a new one.
     */
    public static ScanThread getInstance(final MobileAccessor accessor) {
        if (instance == null || !instance.isAlive()) {
            instance = new ScanThread(accessor);
        }

        return instance;
    }

    /**
     * Does not start the thread; the first enqueue does.
     */
    private ScanThread(final MobileAccessor midlet) {
        accessor = midlet;
        BookmarkBrowser.show((byte) 0x08, midlet);
        appId = AppStorage.getString("app_id").getBytes();
        setPriority(MIN_PRIORITY);
        settings = midlet.getSettings();
    }

    public final void enqueue(final byte[] input) {
        final long timestamp = System.currentTimeMillis();
        final Tag tag = new Tag(input, timestamp, -1, (byte) 0x08);

        tag.setLabel(BookmarkBrowser.instance.generateName(input, (byte) 0x08));
        tag.setFlags(2);

        // If saving throws, the tag is not queued and an alert shows the exception message for 2.5
        // seconds.
        try {
            BookmarkBrowser.saveEntry(tag, (byte) 0x08);
            BookmarkBrowser.lastName = tag.label;
            pending.addElement(tag);
            BookmarkBrowser.scanIndex++;

            synchronized (this) {
                waiting = false;
                notifyAll();

                // Starting under the lock lets only one enqueue see the thread unstarted.
                if (!isAlive()) {
                    start();
                }
            }
        } catch (Exception e) {
            final Alert alert = new Alert(AppStorage.getString("failure"), e.getMessage(), null, AlertType.ALARM);
            alert.setTimeout(2500);
            accessor.showAlert(alert);
        }
    }

    public final synchronized void shutdown() {
        stopped = true;
        notifyAll();
    }

    public final void run() {
        // The first pass runs without waiting, since waiting starts false.
        while (settings[1] == 0 && settings[2] == 0 && !stopped) {
            if (waiting) {
                try {
                    synchronized (this) {
                        while (waiting && !stopped) {
                            wait();
                        }
                    }
                } catch (final InterruptedException e) {}

                settings = accessor.getSettings();

                if (settings[1] == 1 || settings[2] == 1 || stopped) {
                    return;
                }
            }

            waiting = true;

            for (int index = 0; index < BookmarkBrowser.scanlist.size(); index++) {
                final Tag tag = (Tag) BookmarkBrowser.scanlist.elementAt(index);

                // Adds saved entries still lacking a loaded label, skipping ones already queued.
                if (!pending.contains(tag) && (tag.flags & Tag.FLAG_LOADED) == 0) {
                    pending.addElement(tag);
                }
            }

            if (!pending.isEmpty()) {
                try {
                    boolean error = false;

                    do {
                        final Tag tag = (Tag) pending.firstElement();

                        pending.removeElement(tag);

                        try {
                            tag.setFlags(Tag.FLAG_LOADING);
                            final String text = requestText(tag, (byte) 2);

                            // A reply counts only when present and at most 20 characters long.
                            if (text != null && text.length() <= 20) {
                                tag.setLabel(text);
                                tag.setFlags(Tag.FLAG_LOADED);
                                BookmarkBrowser.scanOffset++;
                                BookmarkBrowser.saveEntry(tag, (byte) 0x08);
                            } else {
                                // pendingCount grows once per tag, not on each repeated failure;
                                // continue also skips the 50 ms pause.
                                if (tag.flags != Tag.FLAG_FAILED) {
                                    BookmarkBrowser.pendingCount++;
                                }

                                tag.setFlags(Tag.FLAG_FAILED);
                                error = true;
                                continue;
                            }
                        } catch (final ConnectionNotFoundException e) {
                            if (tag.flags != Tag.FLAG_FAILED) {
                                BookmarkBrowser.pendingCount++;
                            }

                            tag.setFlags(Tag.FLAG_FAILED);
                            error = true;
                        } catch (final IllegalStateException e) {}

                        try {
                            Thread.yield();
                            Thread.sleep(50);
                        } catch (final Exception e) {}
                    } while (!pending.isEmpty());

                    if (error && pending.isEmpty()) {
                        final Alert alert = new Alert(AppStorage.getString("failure"), AppStorage.getString("wrong_scan_report_msg"), null, AlertType.WARNING);
                        alert.setTimeout(1000);
                        accessor.showAlert(alert);
                    }
                } catch (final Exception e) {
                    final Alert alert = new Alert(AppStorage.getString("failure"), AppStorage.getString("impossible_fetch_msg"), null, AlertType.ALARM);
                    alert.setTimeout(2500);
                    accessor.showAlert(alert);
                }

                pending.removeAllElements();
                pending.trimToSize();
            }
        }

        // Reached only when the loop condition fails, not through the early return after a wait.
        instance = null;
    }

    /**
     * Builds the request URL from the base URL chosen by settings[4], the request kind, current
     * time, app version, tag id and app id, then returns the reply body as text.
     */
    private final String requestText(final Tag tag, final byte kind) throws Exception {
        final String baseUrl;
        final String signedUrl = UrlSigner.buildSignedUrl((baseUrl = AppStorage.getDecodedUrl(settings[4])),
                                                          kind,
                                                          System.currentTimeMillis(),
                                                          accessor.getVersionBytes(),
                                                          tag.tagId,
                                                          appId,
                                                          (byte) 0x03,
                                                          settings[5] == 0);
        final byte[] data = AppStorage.fetchHttp(signedUrl, null);

        // Tries both spellings of the UTF-8 charset name, then the platform default.
        try {
            return new String(data, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            try {
                return new String(data, "UTF8");
            } catch (final UnsupportedEncodingException e1) {
                return new String(data);
            }
        }
    }
}
