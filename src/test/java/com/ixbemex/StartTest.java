package com.ixbemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Each test names its own record store set, so stores left by one test never reach another; a
 * second start with the same name sees what the first one stored.
 */
public class StartTest {
    @Test
    public void firstStartShowsTheTermsUntilAcceptedLaterStartsGoToTheCamera() throws Exception {
        Phone phone = Phone.start("start");
        phone.await("MainMenuForm");
        assertEquals("Terms", phone.current().getTitle());
        // a wake-up without an answer leaves the terms shown
        synchronized (phone.midlet) {
            phone.midlet.notifyAll();
        }
        // Gives the midlet thread time to react to the wake-up. Without the pause the title check
        // could run before that thread has woken.
        Thread.sleep(500);
        assertEquals("Terms", phone.current().getTitle());
        phone.command("Accept");
        phone.await("SnapshotCanvas");
        phone.command("Exit");

        // The terms were accepted above under the same name, so this start goes straight to the
        // camera.
        phone = Phone.start("start");
        phone.await("SnapshotCanvas");
        phone.command("Exit");
    }

    @Test
    public void aCameraWhoseEncodingsHaveMoreParametersStarts() throws Exception {
        // The camera is expected to use the last listed encoding. The chosen encoding keeps its
        // full parameter string, including the height-before-width order.
        System.setProperty("video.snapshot.encodings",
                "encoding=jpeg&width=320&height=240&quality=80 encoding=png&height=240&width=320");
        try {
            Phone phone = Phone.ready("encodings");
            assertEquals("encoding=png&height=240&width=320", Phone.get(phone.current(), "encoding"));
            phone.command("Exit");
        } finally {
            // Restores the single-encoding value that the other tests start the camera with.
            System.setProperty("video.snapshot.encodings", "encoding=png&width=320&height=240");
        }
    }

    @Test
    public void declinedTermsEndTheMidletAndAreShownAgain() throws Exception {
        Phone phone = Phone.start("declined");
        phone.await("MainMenuForm");
        phone.command("Exit");
        // Exit on the terms destroys the midlet. The flag is read by reflection.
        assertTrue(((Boolean) Phone.get(phone.midlet, "destroyed")).booleanValue());

        // Declining stored nothing, so the terms come back on the next start.
        phone = Phone.start("declined");
        assertEquals("Terms", phone.await("MainMenuForm").getTitle());
        phone.command("Exit");
    }

    @Test
    public void helpPagesStepWithNextAndBackAndLeaveAtBothEnds() throws Exception {
        Phone phone = Phone.ready("help");
        phone.command("Help");
        assertEquals("Help", phone.await("MainMenuForm").getTitle());
        phone.command("Back");
        phone.await("SnapshotCanvas");

        phone.command("Help");
        phone.await("MainMenuForm");
        // Three Next presses reach the last page, which offers Finish instead of Next.
        phone.command("Next");
        phone.command("Next");
        phone.command("Next");
        assertFalse(phone.offers("Next"));
        phone.command("Back");
        phone.command("Next");
        phone.command("Finish");
        phone.await("SnapshotCanvas");
        phone.command("Exit");
    }

    @Test
    public void settingsAreStoredInRecord3AndShownAfterARestart() throws Exception {
        Phone phone = Phone.ready("settings");
        phone.command("Settings");
        Form form = (Form) phone.await("MainMenuForm");
        ((Choice) form.get(0)).setSelectedIndex(0, true);
        ((Choice) form.get(1)).setSelectedIndex(1, true);
        ((Choice) form.get(2)).setSelectedIndex(0, true);
        phone.command("Save");
        phone.await("SnapshotCanvas");
        RecordStore store = RecordStore.openRecordStore("settings", false);
        byte[] settings = store.getRecord(3);
        store.closeRecordStore();
        // Pins the stored byte layout of the three choices 0, 1 and 0. Records 1 and 2 of
        // "settings" hold other values (see the legacy test), so settings live in record 3.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 2, 0}, settings);
        phone.command("Exit");

        phone = Phone.ready("settings");
        phone.command("Settings");
        form = (Form) phone.await("MainMenuForm");
        assertEquals(0, ((Choice) form.get(0)).getSelectedIndex());
        assertEquals(1, ((Choice) form.get(1)).getSelectedIndex());
        assertEquals(0, ((Choice) form.get(2)).getSelectedIndex());
        phone.command("Save");
        phone.command("Exit");
    }

    @Test
    public void aboutShowsNameVersionAndDeviceIdAndLeadsToTheTerms() throws Exception {
        Phone phone = Phone.ready("about");
        phone.command("About");
        Form about = (Form) phone.await("MainMenuForm");
        assertEquals("MobileAccessor", ((StringItem) about.get(1)).getLabel());
        assertEquals(" v1.0.0", ((StringItem) about.get(1)).getText());
        assertEquals("MicroEmulator-2.0", ((StringItem) about.get(4)).getText());
        // The id depends on the device, so only its 40-character length is checked.
        String deviceId = ((StringItem) about.get(6)).getText();
        assertEquals(40, deviceId.length());
        phone.command("Terms");
        assertEquals("Terms", phone.current().getTitle());
        // Terms reached from About are for reading only: no Accept, and Back returns to About.
        assertFalse(phone.offers("Accept"));
        phone.command("Back");
        assertEquals("About", phone.current().getTitle());
        phone.command("Back");
        phone.await("SnapshotCanvas");
        phone.command("Exit");
    }

    @Test
    public void pauseShowsThePausedAlertAndBackReturnsToTheOpenScreen() throws Exception {
        Phone phone = Phone.ready("pause");
        phone.command("Settings");
        phone.await("MainMenuForm");
        // A pause followed by a start acts as a resume. The resume puts the Paused alert over the
        // open screen, and Back returns to that screen.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        assertEquals("Paused", phone.await("Alert").getTitle());
        phone.command("Back");
        assertEquals("Settings", phone.await("MainMenuForm").getTitle());
        phone.command("Save");
        phone.command("Exit");
    }

    @Test
    public void anOlderVersionsStoresAreTakenOverWithoutTheTerms() throws Exception {
        Phone.stores("legacy");
        // Stores as an older version left them. On start, the "_lgl" and "id" values move to
        // records 1 and 2 of "settings" and all four old stores are deleted. Because "_lgl" is
        // present, the terms are skipped.
        write("_lgl", "1199142000000".getBytes());
        write("sett", new byte[] {1});
        write("id", "old-phone-1234567890".getBytes());
        // One code is a bookmark only, the other a history entry only; their tag ids differ in
        // byte 13.
        write("codes", legacyCode(true, false, "Old bookmark", new byte[] {-127, 1, -23, 43, 32, 0, 0, 0, 0, 0, 0, 0, 0, 64, 0, 0}));
        write("codes", legacyCode(false, true, "Old visit", new byte[] {-127, 1, -23, 43, 32, 0, 0, 0, 0, 0, 0, 0, 0, 80, 0, 0}));

        Phone phone = Phone.start("legacy");
        phone.await("SnapshotCanvas");
        RecordStore settings = RecordStore.openRecordStore("settings", false);
        assertEquals("1199142000000", new String(settings.getRecord(1)));
        assertEquals("old-phone-1234567890", new String(settings.getRecord(2)));
        settings.closeRecordStore();
        Vector stores = new Vector(Arrays.asList(RecordStore.listRecordStores()));
        assertFalse(stores.contains("_lgl") || stores.contains("sett") || stores.contains("id") || stores.contains("codes"));

        phone.command("Bookmarks");
        Vector bookmarks = (Vector) Phone.get(phone.type("unnamed.BookmarkBrowser"), "bookmarks");
        assertEquals(1, bookmarks.size());
        assertEquals("Old bookmark", Phone.get(bookmarks.elementAt(0), "label"));
        phone.command("Back");
        phone.command("History");
        Vector history = (Vector) Phone.get(phone.type("unnamed.BookmarkBrowser"), "history");
        assertEquals(1, history.size());
        assertEquals("Old visit", Phone.get(history.elementAt(0), "label"));
        phone.command("Back");
        phone.command("Exit");
    }

    private static void write(String name, byte[] record) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
    }

    /**
     * The old record starts with the history flag, then the bookmark flag, the opposite of the
     * argument order. A 16-byte tag id ends the record with no length prefix.
     */
    private static byte[] legacyCode(boolean bookmark, boolean history, String label, byte[] tagId) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(history);
        out.writeBoolean(bookmark);
        out.writeUTF(label);
        out.writeLong(1199142000000L);
        out.writeLong(1199142000000L);
        out.write(tagId);
        return bytes.toByteArray();
    }
}
