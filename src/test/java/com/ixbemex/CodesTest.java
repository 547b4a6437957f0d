/*
 * Tests typed codes, bookmarks and a scanned tag against one MIDlet started under the id codes.
 * enter opens the code form, fills both fields and waits in settled until the form's timer tick
 * has taken that text, so the commands checked afterwards reflect the typed code. The @After step
 * presses Cancel, or Back when Cancel is not offered, at most five times until the camera shows.
 * Bookmarks, history and tags are reached by reflection on static fields and methods of the
 * MIDlet's classes, loaded through its own class loader.
 */
package com.ixbemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Pictures;

public class CodesTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        // A bare emulator device comes first, for drawing the tag picture of the scan test; device
        // does nothing when one exists already.
        Phone.device();
        phone = Phone.ready("codes");
    }

    @After
    public void backToTheCamera() throws Exception {
        // Five steps are enough to leave the nested screens these tests open.
        for (int i = 0; i < 5 && !phone.current().getClass().getName().endsWith("SnapshotCanvas"); i++) {
            phone.command(phone.offers("Cancel") ? "Cancel" : "Back");
        }
        phone.await("SnapshotCanvas");
    }

    /**
     * The form's lastInput is expected to be the code followed by the number, so "ABCD" and "12"
     * give "ABCD12".
     */
    private Displayable enter(String code, String number) throws Exception {
        phone.command("Enter code");
        Displayable form = phone.await("TagEditForm");
        ((TextField) Phone.get(form, "codeField")).setString(code);
        ((TextField) Phone.get(form, "pinField")).setString(number);
        settled(form, code + number);
        return form;
    }

    /** Waits until the form's last tick on the MIDlet's timer has taken this input and is over. */
    private void settled(Displayable form, String input) throws Exception {
        // The timer thread is read from the MIDlet's timer, which runs the form's ticks.
        Thread ticks = (Thread) Phone.get(Phone.get(phone.midlet, "timer"), "thread");
        // Polls every 50 ms for up to 20 seconds until the input is taken, no save is under way
        // and the timer thread sleeps between ticks.
        for (int i = 0; i < 400 && !(input.equals(Phone.get(form, "lastInput"))
                && !((Boolean) Phone.get(form, "saving")).booleanValue()
                && ticks.getState() == Thread.State.TIMED_WAITING); i++) {
            Thread.sleep(50);
        }
        // The timer's state is put in the message to tell a stuck timer from a wrong input.
        assertEquals("input taken, timer " + ticks.getState(), input, Phone.get(form, "lastInput"));
        assertFalse(((Boolean) Phone.get(form, "saving")).booleanValue());
    }

    @Test
    public void typedCodesShowTheirPictureAndOfferGoToAndSaveImpossibleOnesDoNot() throws Exception {
        // A valid code and number offer Go to and Save but not Scan.
        enter("ABCD", "12");
        assertTrue(phone.offers("Go to"));
        assertTrue(phone.offers("Save"));
        assertFalse(phone.offers("Scan"));
        phone.command("Cancel");

        // the free form of tag 80405566771100000021436507000000, as splitLicenseParts splits it
        Displayable form = enter("1dzguf2wb", "5.69899mv");
        assertTrue(phone.offers("Go to"));
        assertArrayEquals(new byte[] {-128, 64, 85, 102, 119, 17, 0, 0, 0, 33, 67, 101, 7, 0, 0, 0},
                (byte[]) Phone.get(form, "code"));
        phone.command("Cancel");

        // Two letters with an empty number make no code: no Go to and no preview.
        form = enter("AB", "");
        assertFalse(phone.offers("Go to"));
        assertFalse(((Boolean) Phone.get(form, "hasPreview")).booleanValue());
        phone.command("Cancel");
    }

    @Test
    public void aTypedCodeIsSavedOnceAsABookmark() throws Exception {
        // Saves under the name Typed, which the bookmark list then holds as its last element.
        enter("WXYZ", "31");
        phone.command("Save");
        TextField name = (TextField) Phone.get(phone.await("InsertTextForm"), "textField");
        name.setString("Typed");
        phone.command("Save");
        assertEquals("Saved", phone.await("Alert").getTitle());
        Vector bookmarks = (Vector) Phone.get(phone.type("unnamed.BookmarkBrowser"), "bookmarks");
        assertEquals("Typed", Phone.get(bookmarks.lastElement(), "label"));
        // Back on the form with the same input, Save is no longer offered once the code is a
        // bookmark.
        settled(phone.await("TagEditForm"), "WXYZ31");
        assertFalse(phone.offers("Save"));
        phone.command("Cancel");

        // Entering the same code anew still offers no Save, so the code is saved once only.
        enter("WXYZ", "31");
        assertFalse(phone.offers("Save"));
        phone.command("Cancel");

        // another code under the same name is the same bookmark again
        enter("EFGH", "22");
        phone.command("Save");
        ((TextField) Phone.get(phone.await("InsertTextForm"), "textField")).setString("Typed");
        phone.command("Save");
        assertEquals("This code already exists in your bookmarks", phone.await("Alert").getTitle());
        phone.await("TagEditForm");
        phone.command("Cancel");
    }

    @Test
    public void bookmarksHoldNoMoreThan20() throws Exception {
        // The vector is the list itself, so removing from it below changes the MIDlet's bookmarks.
        Vector bookmarks = (Vector) Phone.get(phone.type("unnamed.BookmarkBrowser"), "bookmarks");
        int size = bookmarks.size();
        try {
            // Tries one save more than there is room for: with 3 bookmarks, i runs 3 to 20, 18
            // saves, and the 18th must fail.
            for (int i = size; i <= 20; i++) {
                // The tag id differs in byte 13, which takes i, so every added tag is distinct.
                Object tag = phone.type("unnamed.Tag").getConstructor(byte[].class, long.class, int.class, byte.class)
                        .newInstance(new byte[] {-127, 1, -23, 43, 32, 0, 0, 0, 0, 0, 0, 0, 1, (byte) i, 0, 0},
                                Long.valueOf(0), Integer.valueOf(-1), Byte.valueOf((byte) 6));
                Phone.call(tag, "setLabel", "Full " + i);
                Phone.call(phone.type("unnamed.BookmarkBrowser"), "saveEntry", tag, Byte.valueOf((byte) 6));
            }
            // Reached only if every save succeeded.
            throw new AssertionError("more than 20 bookmarks");
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertEquals("Bookmarks full: delete one first", e.getCause().getMessage());
            assertEquals(20, bookmarks.size());
        }
        // Removes the added bookmarks from the list and their records by slot, back to the count
        // found at the start.
        while (bookmarks.size() > size) {
            Object last = bookmarks.lastElement();
            bookmarks.removeElement(last);
            Phone.call(phone.type("unnamed.AppStorage"), "deleteRecord", "bookmarks", Phone.get(last, "slot"));
        }
    }

    @Test
    public void bookmarksAreShownStepwiseAndTheirChangesOutliveARestart() throws Exception {
        phone.command("Bookmarks");
        Displayable list = phone.await("BookmarkBrowser");
        Vector bookmarks = (Vector) Phone.get(list, "items");
        assertEquals("MobileAccessor", Phone.get(bookmarks.elementAt(0), "label"));
        // The date shows as three two-digit groups separated by slashes.
        assertTrue(((String) Phone.get(bookmarks.elementAt(0), "dateText")).matches("[0-9]{2}/[0-9]{2}/[0-9]{2}"));
        // The key code comes from the canvas, since FIRE is a game action and its key differs by
        // device.
        int fire = ((Canvas) list).getKeyCode(Canvas.FIRE);
        phone.key(fire);
        Displayable details = phone.await("DetailView");
        assertEquals("MobileAccessor", Phone.get(Phone.get(details, "entry"), "label"));
        // RIGHT and LEFT step the detail view to the next and back to the previous bookmark.
        phone.key(((Canvas) details).getKeyCode(Canvas.RIGHT));
        assertEquals("My ID", Phone.get(Phone.get(details, "entry"), "label"));
        phone.key(((Canvas) details).getKeyCode(Canvas.LEFT));
        assertEquals("MobileAccessor", Phone.get(Phone.get(details, "entry"), "label"));
        phone.command("Back");
        phone.await("BookmarkBrowser");

        // Renames the selected first bookmark.
        phone.command("Rename");
        ((TextField) Phone.get(phone.await("InsertTextForm"), "textField")).setString("Renamed");
        phone.command("Save");
        phone.await("BookmarkBrowser");
        // Moves down and deletes the second bookmark; the alert asks again and its Delete
        // confirms.
        phone.key(((Canvas) list).getKeyCode(Canvas.DOWN));
        phone.command("Delete");
        phone.await("Alert");
        phone.command("Delete");
        phone.await("BookmarkBrowser");
        // Move, DOWN and Set shift the selected entry down one, putting News ahead of Renamed.
        phone.command("Move");
        phone.key(((Canvas) list).getKeyCode(Canvas.DOWN));
        phone.command("Set");
        String[] expected = labels(bookmarks);
        assertEquals("News", expected[0]);
        assertEquals("Renamed", expected[1]);
        phone.command("Back");
        // Exit ends the MIDlet, and a new start under the same id reads the list back from its
        // record stores.
        phone.command("Exit");

        phone = Phone.ready("codes");
        assertArrayEquals(expected, labels((Vector) Phone.get(phone.type("unnamed.BookmarkBrowser"), "bookmarks")));
    }

    private static String[] labels(Vector tags) throws Exception {
        String[] labels = new String[tags.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = (String) Phone.get(tags.elementAt(i), "label");
        }
        return labels;
    }

    @Test
    public void aScannedTagIsFoundWithTheSuccessToneAndGoToKeepsItInHistory() throws Exception {
        byte[] tagId = {-127, 1, -23, 43, 32, 0, 0, 0, 0, 0, 0, 0, 0, 48, 0, 0};
        // The tag id is drawn into a 320 by 240 PNG set as the camera's picture.
        System.setProperty("camera.picture", Pictures.png(Pictures.tag(tagId, 200, 320, 240)));
        Displayable result = phone.scan();
        // A state code of 1 means a code was found.
        assertEquals(Byte.valueOf((byte) 1), Phone.get(result, "stateCode"));
        assertTrue(phone.offers("Go to"));
        assertTrue(phone.offers("Save"));
        Phone.awaitOutput("Tone device plays: 70 (133 ms) silence (80 ms) 75 (401 ms)");
        phone.command("Go to");
        Phone.awaitOutput("MIDlet requests that the device handle the following URL: http://cs.beetagg.com/r/?e=");
        Vector history = (Vector) Phone.get(phone.type("unnamed.BookmarkBrowser"), "history");
        assertArrayEquals(tagId, (byte[]) Phone.get(history.firstElement(), "tagId"));
        // Go to ends the MIDlet, so a new one is started for later tests.
        assertTrue(((Boolean) Phone.get(phone.midlet, "destroyed")).booleanValue());
        phone = Phone.ready("codes");
    }
}
