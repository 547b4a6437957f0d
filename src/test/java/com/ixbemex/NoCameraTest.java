/*
 * Starts the MIDlet on a phone reporting no snapshot encodings and checks that the
 * incompatible-phone alert survives a pause and that Exit destroys the MIDlet.
 */
package com.ixbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NoCameraTest {
    @Test
    public void withoutSnapshotEncodingsTheIncompatibleAlertOffersExit() throws Exception {
        // An empty value stays, since Phone's setup fills in an encoding only when the property is
        // unset.
        System.setProperty("video.snapshot.encodings", "");
        Phone phone = Phone.start("nocamera");
        phone.await("MainMenuForm");
        phone.command("Accept");
        assertEquals("Incompatible phone", phone.await("Alert").getTitle());
        // no screen is stacked behind the alert: a pause keeps it
        org.microemu.MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        assertEquals("Incompatible phone", phone.current().getTitle());
        phone.command("Exit");
        assertTrue(((Boolean) Phone.get(phone.midlet, "destroyed")).booleanValue());
    }
}
