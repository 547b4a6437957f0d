/*
 * Checks what the MIDlet hands to the phone and fetches over HTTP, with a local TagService started
 * from a tags file and set as the JVM's HTTP proxy, so requests to any host reach it. Each test
 * starts its own phone id, so record stores do not mix between tests. URLs are read from the
 * output after a mark taken just before the command, and the encrypted e= block is decrypted by
 * TagService and checked field by field in assertBlock. The tests cover Go to, Send to friend,
 * Help online, title fetches for bookmarks, history and the scan list, the terms link and Data
 * Matrix codes.
 */
package com.ixbemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import tagservice.TagService;
import unnamed.Pictures;

public class ServiceTest {
    /**
     * Tag id of the first bookmark on a fresh phone, also drawn as a picture in the scan-list
     * test; the service gives it the title MobileAccessor news.
     */
    private static final byte[] NEWS = {-127, -127, -23, 43, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    @BeforeClass
    public static void startTheService() throws Exception {
        // Port 0 lets the service take any free port, read back from its address.
        int port = TagService.start(0, new File("src/test/resources/tags.txt")).getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        // A bare device is needed for Pictures to draw tag pictures.
        Phone.device();
    }

    /** Checks the request block of an e= URL: tag id, time, device id, version and request byte. */
    private static void assertBlock(Phone phone, String url, String base, byte[] tagId, int request) throws Exception {
        // The URL must be the base, then ?e=, the block, and &v=010000 at the end.
        assertTrue(url, url.startsWith(base + "?e="));
        assertTrue(url, url.endsWith("&v=010000"));
        // The block starts three characters after the base, past ?e=, and ends before &v=.
        byte[] block = TagService.decrypt(url.substring(base.length() + 3, url.indexOf("&v=")));
        assertArrayEquals(tagId, Arrays.copyOfRange(block, 0, 16));
        long time = 0;
        // Bytes 16 to 21 hold the time big-endian: each step shifts the value left 8 bits and adds
        // the next byte, and & 0xFF keeps a negative byte from filling the upper bits with ones.
        for (int i = 16; i < 22; i++) {
            time = time << 8 | block[i] & 0xFF;
        }
        assertTrue(Math.abs(System.currentTimeMillis() - time) < 60000);
        String deviceId = (String) Phone.call(phone.type("unnamed.AppStorage"), "getString", "app_id");
        // Bytes 22 to 41 hold the device id as 20 ISO-8859-1 characters, equal to the app_id
        // string the MIDlet stored.
        assertEquals(deviceId, new String(block, 22, 20, "ISO-8859-1"));
        assertArrayEquals(new byte[] {1, 0, 0}, Arrays.copyOfRange(block, 42, 45));
        // Byte 45 is compared unsigned, so 6 << 5, which is 192, matches.
        assertEquals(request, block[45] & 0xFF);
    }

    @Test
    public void goToOnABookmarkHandsTheSignedRequestToThePhoneAndEnds() throws Exception {
        Phone phone = Phone.ready("goto");
        phone.command("Bookmarks");
        phone.await("BookmarkBrowser");
        int mark = Phone.output().length();
        phone.command("Go to");
        // Go to on the list acts on the selected first bookmark; the request byte is 6 << 5.
        assertBlock(phone, Phone.awaitUrl(mark), "http://cs.beetagg.com/r/", NEWS, 6 << 5);
        assertTrue(((Boolean) Phone.get(phone.midlet, "destroyed")).booleanValue());

        phone = Phone.ready("goto");
        // 82337 opens the advanced settings, where entry 1 of the fifth item makes the MIDlet send
        // plain query parameters instead of an e= block.
        phone.keys("82337");
        phone.command("Settings");
        Form settings = (Form) phone.await("MainMenuForm");
        ((Choice) settings.get(4)).setSelectedIndex(1, true);
        phone.command("Save");
        phone.await("SnapshotCanvas");
        phone.command("Bookmarks");
        phone.await("BookmarkBrowser");
        mark = Phone.output().length();
        phone.command("Go to");
        String url = Phone.awaitUrl(mark);
        Map query = TagService.parseQuery(url.substring(url.indexOf('?') + 1));
        // c is the tag id in upper-case hex: bytes -127, -127, -23, 43, 32 give 81, 81, E9, 2B,
        // 20.
        assertEquals("8181E92B200000000000000000000000", query.get("c"));
        // the request byte (6 << 5) as a signed byte, the symbol mode 0
        assertEquals("-64", query.get("d"));
        assertEquals("0", query.get("p"));
        // Only the length of s is checked, twelve characters.
        assertEquals(12, ((String) query.get("s")).length());
        assertEquals("010000", query.get("v"));
    }

    @Test
    public void sendToFriendAndHelpOnlineHandTheirOwnRequests() throws Exception {
        Phone phone = Phone.ready("send");
        int mark = Phone.output().length();
        phone.command("Send to friend");
        // Shift binds tighter than &, so 9 << 5 is 288, 0x120, and masking with 0xE0 leaves 0x20,
        // 32.
        assertBlock(phone, Phone.awaitUrl(mark), "http://cs.beetagg.com/r/",
                new byte[] {-127, 1, -23, 43, 32, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0}, 9 << 5 & 0xE0);

        phone = Phone.ready("send");
        phone.command("Help");
        phone.await("MainMenuForm");
        mark = Phone.output().length();
        phone.command("Help online");
        // Help online sends the same request byte with a tag id that differs from Send to friend
        // in byte 13.
        assertBlock(phone, Phone.awaitUrl(mark), "http://cs.beetagg.com/r/",
                new byte[] {-127, 1, -23, 43, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 9 << 5 & 0xE0);
    }

    /**
     * Returns the first bookmark with the label, or fails the test when none has it.
     */
    private static Object bookmark(Phone phone, String label) throws Exception {
        Vector bookmarks = (Vector) Phone.get(phone.type("unnamed.BookmarkBrowser"), "bookmarks");
        for (int i = 0; i < bookmarks.size(); i++) {
            if (label.equals(Phone.get(bookmarks.elementAt(i), "label"))) {
                return bookmarks.elementAt(i);
            }
        }
        throw new AssertionError("no bookmark " + label);
    }

    private static void select(Phone phone, Object tag) throws Exception {
        // Calls the current list's select with true and the tag, so the next list command acts on
        // that tag.
        Phone.call(phone.current(), "select", Boolean.TRUE, tag);
    }

    @Test
    public void fetchGetsABookmarksTitleAndThumbnailAndRefusesUnknownTagsAndLongTitles() throws Exception {
        Phone phone = Phone.ready("fetch");
        phone.command("Bookmarks");
        phone.await("BookmarkBrowser");
        Object news = bookmark(phone, "MobileAccessor");
        select(phone, news);
        // The icon before the fetch, to show that a thumbnail replaced it.
        int defaultIcon = ((Integer) Phone.get(news, "iconId")).intValue();
        phone.command("Fetch");
        // The fetch runs in the background; polls for up to five seconds.
        for (int i = 0; i < 100 && !"MobileAccessor news".equals(Phone.get(news, "label")); i++) {
            Thread.sleep(50);
        }
        assertEquals("MobileAccessor news", Phone.get(news, "label"));
        assertFalse(defaultIcon == ((Integer) Phone.get(news, "iconId")).intValue());
        // Flag bit 4 is set once the fetch has succeeded.
        assertEquals(Integer.valueOf(4), Integer.valueOf(((Integer) Phone.get(news, "flags")).intValue() & 4));

        Object sports = bookmark(phone, "Sports");
        select(phone, sports);
        phone.command("Fetch");
        // The Sports tag is unknown to the service, so its fetch ends in this alert.
        assertEquals("Could not fetch the titles", ((javax.microedition.lcdui.Alert) phone.await("Alert")).getString());
        phone.await("BookmarkBrowser");

        // The fetch for My ID also ends in an alert and its label stays as it was.
        Object myId = bookmark(phone, "My ID");
        select(phone, myId);
        phone.command("Fetch");
        phone.await("Alert");
        assertEquals("My ID", Phone.get(myId, "label"));
        phone.await("BookmarkBrowser");
        phone.command("Back");
        phone.command("Exit");

        // After a restart the fetched title is still there, so it was stored.
        phone = Phone.ready("fetch");
        assertEquals("MobileAccessor news", Phone.get(bookmark(phone, "MobileAccessor news"), "label"));
    }

    /**
     * Starts the phone history, enters a code and uses Go to; Go to ends the MIDlet, so callers
     * start it again.
     */
    private static void goToTypedCode(String code, String number) throws Exception {
        Phone phone = Phone.ready("history");
        phone.command("Enter code");
        Displayable form = phone.await("TagEditForm");
        ((TextField) Phone.get(form, "codeField")).setString(code);
        ((TextField) Phone.get(form, "pinField")).setString(number);
        phone.awaitCommand("Go to");
        int mark = Phone.output().length();
        phone.command("Go to");
        Phone.awaitUrl(mark);
    }

    @Test
    public void historyFetchesAllTitlesAndByItselfWhenFetchIsAutomatic() throws Exception {
        goToTypedCode("ABCD", "12");
        Phone phone = Phone.ready("history");
        phone.command("History");
        phone.await("BookmarkBrowser");
        Vector history = (Vector) Phone.get(phone.type("unnamed.BookmarkBrowser"), "history");
        // Fetch all updates the history entry with the title the service has for the typed code.
        phone.command("Fetch all");
        for (int i = 0; i < 100 && !"Typed code".equals(Phone.get(history.firstElement(), "label")); i++) {
            Thread.sleep(50);
        }
        assertEquals("Typed code", Phone.get(history.firstElement(), "label"));
        phone.command("Back");
        phone.command("Exit");

        goToTypedCode("EFGH", "22");
        phone = Phone.ready("history");
        phone.command("Settings");
        ((Choice) ((Form) phone.await("MainMenuForm")).get(0)).setSelectedIndex(0, true);
        phone.command("Save");
        phone.await("SnapshotCanvas");
        phone.command("History");
        history = (Vector) Phone.get(phone.type("unnamed.BookmarkBrowser"), "history");
        for (int i = 0; i < 100 && !"Second code".equals(Phone.get(history.firstElement(), "label")); i++) {
            Thread.sleep(50);
        }
        assertEquals("Second code", Phone.get(history.firstElement(), "label"));
    }

    @Test
    public void inScanListModeScansAreListedAndTheirTitlesFetchedAndAllRowsPainted() throws Exception {
        Phone phone = Phone.ready("scanlist");
        phone.command("Settings");
        ((Choice) ((Form) phone.await("MainMenuForm")).get(2)).setSelectedIndex(0, true);
        phone.command("Save");
        phone.await("SnapshotCanvas");

        System.setProperty("camera.picture", Pictures.png(Pictures.tag(NEWS, 200, 320, 240)));
        phone.scan();
        Class browser = phone.type("unnamed.BookmarkBrowser");
        // Polls until scanOffset leaves 0, that is, until the scan reaches the list.
        for (int i = 0; i < 100 && Integer.valueOf(0).equals(Phone.get(browser, "scanOffset")); i++) {
            Thread.sleep(50);
        }
        assertEquals("1/1", Phone.get(browser, "scanOffset") + "/" + Phone.get(browser, "scanIndex"));
        phone.await("SnapshotCanvas");
        // A second tag the service has no title for, so the fetch after this scan reports failure.
        System.setProperty("camera.picture", Pictures.png(Pictures.tag(
                new byte[] {-127, 1, -23, 43, 32, 0, 0, 0, 0, 0, 0, 0, 0, 64, 0, 0}, 200, 320, 240)));
        phone.scan();
        assertEquals("Some titles could not be fetched", ((javax.microedition.lcdui.Alert) phone.await("Alert")).getString());

        phone.await("SnapshotCanvas");
        phone.command("Scan list");
        phone.await("BookmarkBrowser");
        Vector scanlist = (Vector) Phone.get(browser, "scanlist");
        // The later scan sits at index 0 with flag 16, the earlier one at index 1 with its fetched
        // title.
        assertEquals(2, scanlist.size());
        assertEquals(Integer.valueOf(16), Integer.valueOf(((Integer) Phone.get(scanlist.elementAt(0), "flags")).intValue() & 16));
        assertEquals("MobileAccessor news", Phone.get(scanlist.elementAt(1), "label"));

        // a scanned code saved as a bookmark stays in the scan list
        Object scanned = scanlist.elementAt(0);
        select(phone, scanned);
        phone.command("Save");
        phone.await("InsertTextForm");
        phone.command("Save");
        assertEquals("Saved", phone.await("Alert").getTitle());
        assertEquals(2, scanlist.size());
        byte[] scannedId = (byte[]) Phone.get(scanned, "tagId");
        // findEntry with kind 6, the kind used when saving bookmarks, finds the saved scan among
        // the bookmarks.
        assertTrue(Phone.call(browser, "findEntry", scannedId, Byte.valueOf((byte) 6)) != null);

        // after a restart the list is read back, the entry that failed still marked as not fetched
        phone = Phone.ready("scanlist");
        phone.command("Scan list");
        Displayable list = phone.await("BookmarkBrowser");
        // Paints the list into an off-screen image, which fails the test if drawing any row
        // throws.
        Phone.call(list, "paint", Image.createImage(list.getWidth(), list.getHeight()).getGraphics());
        scanlist = (Vector) Phone.get(phone.type("unnamed.BookmarkBrowser"), "scanlist");
        assertTrue(Phone.call(phone.type("unnamed.BookmarkBrowser"), "findEntry", scannedId, Byte.valueOf((byte) 6)) != null);
        // Delete all asks again in an alert, and its Delete confirms; the vector read before is
        // emptied in place.
        phone.command("Delete all");
        phone.await("Alert");
        phone.command("Delete all");
        phone.await("BookmarkBrowser");
        assertEquals(0, scanlist.size());
    }

    @Test
    public void theTermsLinkIsHandedToThePhone() throws Exception {
        Phone phone = Phone.ready("terms");
        phone.command("About");
        phone.await("MainMenuForm");
        phone.command("Terms");
        int mark = Phone.output().length();
        phone.command("Go to link");
        assertEquals("http://localhost/mobileaccessor/README.md#terms-of-use", Phone.awaitUrl(mark));
    }

    @Test
    public void aDataMatrixUrlIsHandedToThePhoneAsItIs() throws Exception {
        Phone phone = Phone.ready("datamatrix");
        Phone.picture("text.png");
        // A Data Matrix code holding plain text gives state 0, no code found.
        assertEquals(Byte.valueOf((byte) 0), Phone.get(phone.scan(), "stateCode"));
        phone.await("SnapshotCanvas");
        Phone.picture("url.png");
        // A Data Matrix URL gives state 1, and Go to hands exactly that URL to the phone.
        assertEquals(Byte.valueOf((byte) 1), Phone.get(phone.scan(), "stateCode"));
        int mark = Phone.output().length();
        phone.command("Go to");
        assertEquals("http://a.io", Phone.awaitUrl(mark));

        phone = Phone.ready("datamatrix");
        Phone.picture("tag-base256.png");
        phone.scan();
        mark = Phone.output().length();
        phone.command("Go to");
        String url = Phone.awaitUrl(mark);
        // The e= block of a Data Matrix tag is decrypted as in assertBlock.
        byte[] block = TagService.decrypt(url.substring("http://cs.beetagg.com/r/?e=".length(), url.indexOf("&v=")));
        assertEquals((byte) 0x82, block[0]);
        // The request byte here is 2 << 5, 64.
        assertEquals(2 << 5, block[45] & 0xFF);
    }
}
