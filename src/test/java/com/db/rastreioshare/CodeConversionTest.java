/*
 * Checks that adding a flagged parcel code replaces its events with those of the Correios code the
 * stub page gives. setUp serves three parcels from the stub server, and add goes through the real
 * add form and reads the result back from DataManager.
 */
package com.db.rastreioshare;

import static com.db.rastreioshare.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.DataManager;
import app.group.model.PackageModel;
import stubserver.StubServer;

/** A new flagged code is converted to its Correios code through rastreadordepacotes. */
@RunWith(RobolectricTestRunner.class)
public class CodeConversionTest {

    /**
     * Written with single quotes for readability; setUp turns every ' into " before the text
     * reaches the server. All three parcels share this single event.
     */
    private static final String EVENTS = "'events':[{'date':'2024-03-01 10:00:00','location':'CURITIBA / PR',"
            + "'description':'Objeto postado','status':''}]";

    @Before
    public void setUp() throws Exception {
        reset();
        signUp();
        // YT1234567890123456 maps to LB123456789BR, which has its own entry; YT1111111111111111
        // has events but no Correios code.
        startServer(("{'parcels':{'YT1234567890123456':{'correiosCode':'LB123456789BR'," + EVENTS + "},"
                + "'LB123456789BR':{" + EVENTS + "},'YT1111111111111111':{" + EVENTS + "}}}").replace('\'', '"'));
        initData();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private PackageModel add(String code) {
        // Action 0 opens the form in add mode.
        ManageModelActivity activity = launch(ManageModelActivity.class,
                new Intent(context(), ManageModelActivity.class).putExtra("argument.action", 0));
        activity.packageNameField.setText("Parcel");
        activity.trackingCodeField.setText(code);
        activity.saveButton.performClick();
        // The form finishes only after the save completes, so the lookup below sees the stored
        // parcel.
        waitFor(activity::isFinishing);
        return DataManager.getInstance().findPackage(code);
    }

    @Test
    public void flaggedCodeGetsItsCorreiosCode() {
        PackageModel converted = add("YT1234567890123456");
        assertEquals("LB123456789BR", converted.correiosCode);
        // Its events then came from the tracking API.
        assertTrue(converted.trackedInCorreios);
        // One event: the single entry in EVENTS.
        assertEquals(1, converted.events.size());
        // A page without a Correios code leaves the code as it is; the page gives the events.
        PackageModel plain = add("YT1111111111111111");
        assertEquals("", plain.correiosCode);
        assertFalse(plain.trackedInCorreios);
        assertEquals(1, plain.events.size());
    }
}
