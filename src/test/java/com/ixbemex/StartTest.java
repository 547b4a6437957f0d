package com.ixbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartShowsTheTermsUntilAcceptedLaterStartsGoToTheCamera() throws Exception {
        Phone phone = Phone.start("start");
        phone.await("MainMenuForm");
        assertEquals("Terms", phone.current().getTitle());
        phone.command("Accept");
        phone.await("SnapshotCanvas");
        phone.command("Exit");

        phone = Phone.start("start");
        phone.await("SnapshotCanvas");
    }
}
