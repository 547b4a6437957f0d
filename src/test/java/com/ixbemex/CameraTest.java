/*
 * Drives the camera screen through Phone in one emulator session shared by all tests. The tests
 * cover a scan that finds no code, a cancelled scan, the sound setting and the key sequences 9632
 * and 82337. The @After step waits until the camera screen offers Search again, so each test
 * begins at the camera whatever screen it left. Tones are checked by counting tone lines in
 * everything printed so far and comparing counts taken before and after.
 */
package com.ixbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class CameraTest {
    /**
     * Started once for the class, so a test that changes a setting sets it back before it ends.
     */
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.ready("camera");
    }

    @After
    public void backToTheCamera() throws Exception {
        // Waiting for the Search command as well as the screen class means the camera screen has
        // its commands back before the next test starts.
        phone.await("SnapshotCanvas");
        phone.awaitCommand("Search");
    }

    @Test
    public void aPictureWithNoCodeEndsInNoCodeWithTheFailureToneThenTheCamera() throws Exception {
        Phone.picture("nocode.png");
        Displayable result = phone.scan();
        assertEquals("No code found", Phone.get(result, "messageText"));
        Phone.awaitOutput("Tone device plays: 60 (133 ms) 55 (401 ms)");
        // The time runs from when the failure tone is printed, so the no-code result must stay up
        // more than four seconds before the camera returns.
        long shown = System.currentTimeMillis();
        phone.await("SnapshotCanvas");
        assertTrue(System.currentTimeMillis() - shown > 4000);
    }

    @Test
    public void cancelStopsTheScanAndReturnsToTheCamera() throws Exception {
        Phone.picture("noise.png");
        // Splitting gives one more piece than there are tone lines; only the difference to the
        // later count matters.
        int tones = Phone.output().split("Tone device plays").length;
        phone.key('5');
        Displayable scanning = phone.current();
        // Spins without sleeping until the status screen of this scan offers Cancel.
        while (!scanning.getClass().getName().endsWith("StatusCanvas") || !phone.offers("Cancel")) {
            scanning = phone.current();
        }
        // The cancel command is read from a static field and handed straight to the status
        // screen's own listener rather than chosen through the display.
        Object cancel = Phone.get(phone.type("com.ixbemex.MobileAccessor"), "cancelCommand");
        ((CommandListener) scanning).commandAction((Command) cancel, scanning);
        phone.await("SnapshotCanvas");
        Object scanner = Phone.get(Phone.get(phone.midlet, "cameraScreen"), "processor");
        assertTrue(((Boolean) Phone.get(scanner, "aborted")).booleanValue());
        // A second is left for any tone of the cancelled scan to be printed; the count must not
        // have grown.
        Thread.sleep(1000);
        assertEquals(tones, Phone.output().split("Tone device plays").length);
    }

    @Test
    public void withSoundOffNoToneIsPlayed() throws Exception {
        phone.command("Settings");
        Form settings = (Form) phone.await("MainMenuForm");
        ((Choice) settings.get(1)).setSelectedIndex(1, true);
        phone.command("Save");
        phone.await("SnapshotCanvas");
        phone.awaitCommand("Search");
        int before = Phone.output().split("Tone device plays").length;
        Phone.picture("nocode.png");
        phone.scan();
        // Half a second for a tone to appear in the output if one were played.
        Thread.sleep(500);
        assertEquals(before, Phone.output().split("Tone device plays").length);
        phone.await("SnapshotCanvas");
        phone.command("Settings");
        ((Choice) ((Form) phone.await("MainMenuForm")).get(1)).setSelectedIndex(0, true);
        phone.command("Save");
    }

    @Test
    public void keys9632DumpTheNextSnapshotAndKeys82337ShowTheAdvancedSettings() throws Exception {
        Phone.picture("nocode.png");
        // The last key of 9632 is pressed while the camera worker waits, and result then waits for
        // the scan's verdict.
        phone.keys("9632");
        phone.result();
        // The dump lands in the emulator's file-system root under the temporary home; exactly one
        // file means no other test in the run has dumped.
        File[] dumps = new File(Phone.HOME, ".microemulator/filesystem/root1").listFiles();
        assertEquals(1, dumps.length);
        assertTrue(dumps[0].getName().matches("j2me-.*-[0-9]+-0\\.cvi"));
        // ISO-8859-1 maps each byte to one character, so the header line compares as written.
        assertTrue(new String(java.nio.file.Files.readAllBytes(dumps[0].toPath()), "ISO-8859-1").startsWith("phone_model MicroEmulator-2.0\n"));

        phone.await("SnapshotCanvas");
        phone.command("Settings");
        // Three settings items before 82337, five after; the closing 82337 brings the form back to
        // three.
        assertEquals(3, ((Form) phone.await("MainMenuForm")).size());
        phone.command("Save");
        phone.await("SnapshotCanvas");
        phone.keys("82337");
        phone.command("Settings");
        assertEquals(5, ((Form) phone.await("MainMenuForm")).size());
        phone.command("Save");
        phone.keys("82337");
    }
}
