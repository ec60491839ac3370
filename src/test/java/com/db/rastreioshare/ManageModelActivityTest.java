/*
 * Covers the parcel form in add mode (action 0) and edit mode (action 1). Each test signs up
 * against a stub server, opens the form through open, which first loads DataManager and its
 * categories, fills the fields and saves. Results are checked in the user's Firestore documents
 * through doc, in DataManager and in the offline store. The tests also cover a failed save
 * retried, and the code checks that refuse a code and report it to the "unsupported" collection.
 */
package com.db.rastreioshare;

import static com.db.rastreioshare.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import app.data.DataManager;
import app.data.GroupDataManager;
import app.group.model.PackageModel;
import app.tracking2.OfflineDataUtils;
import stubserver.StubServer;

/** Adding and editing a parcel (ManageModelActivity, actions 0 and 1). */
@RunWith(RobolectricTestRunner.class)
public class ManageModelActivityTest {

    /**
     * Two events; the second carries the delivery description.
     */
    static final String EVENTS = "\"events\": [{\"date\": \"2026-03-01 10:00:00\", \"location\": \"CURITIBA / PR\","
            + " \"description\": \"Objeto postado\", \"status\": \"\"}, {\"date\": \"2026-03-02 10:00:00\","
            + " \"location\": \"SAO PAULO / SP\", \"description\": \"Objeto entregue ao destinatário\", \"status\": \"\"}]";

    FirebaseFirestore db = FirebaseFirestore.getInstance();
    String uid;

    @Before
    public void setUp() throws Exception {
        reset();
        // LB123456789BR is marked delivered; YT1234567890123456 points to the Correios code
        // LB987654321BR.
        startServer("{\"parcels\": {\"LB123456789BR\": {\"delivered\": true, " + EVENTS + "},"
                + " \"YT1234567890123456\": {\"correiosCode\": \"LB987654321BR\", " + EVENTS + "}}}");
        signUp();
        // The uid builds the privateData/<uid>/... paths that doc reads.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * Loads data only after signUp and waits for the current group's categories, so category names
     * typed in the form can match existing ones. Pass a null code when adding.
     */
    ManageModelActivity open(int action, String code) {
        initData();
        waitFor(() -> !DataManager.getInstance().currentGroup.categories.isEmpty());
        Intent intent = new Intent(context(), ManageModelActivity.class)
                .putExtra("argument.action", action).putExtra("argument.trackingCode", code);
        return launch(ManageModelActivity.class, intent);
    }

    /**
     * Splits the path at its first slash: "packages/LB123456789BR" reads document LB123456789BR in
     * privateData/<uid>/packages. The path must contain a slash.
     */
    DocumentSnapshot doc(String path) {
        return db.collection("privateData/" + uid + "/" + path.substring(0, path.indexOf('/')))
                .document(path.substring(path.indexOf('/') + 1)).get().getResult();
    }

    /**
     * Waits until the form finishes, which happens only after a successful save.
     */
    static void save(ManageModelActivity activity) {
        activity.saveButton.performClick();
        waitFor(activity::isFinishing);
    }

    @Test
    public void addSavesParcelFetchesEventsAndOpensDetails() {
        ManageModelActivity activity = open(0, null);
        activity.trackingCodeField.setText("LB123456789BR");
        activity.packageNameField.setText("Fone");
        activity.packageCategoryField.setText("Presentes");
        save(activity);

        Intent details = nextStarted(activity);
        assertEquals(ShowPackageActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("LB123456789BR", details.getStringExtra("argument.package.trackingCode"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Map<String, Object> saved = doc("packages/LB123456789BR").getData();
        assertEquals("Fone", saved.get("n"));
        // The "e" map holds one entry per stub event, two here.
        assertEquals(2, ((Map<?, ?>) saved.get("e")).size());
        assertEquals(true, saved.get("id"));
        // The category is found through the id stored under "ci".
        assertEquals("Presentes", doc("categories/" + saved.get("ci")).getData().get("n"));
        assertEquals("Presentes", DataManager.getInstance().findPackage("LB123456789BR").category.name);
        // The new parcel is also written to the offline store.
        assertEquals("LB123456789BR", OfflineDataUtils.loadPackages(context()).get(0).trackingCode);
    }

    @Test
    public void knownForeignCodeIsSavedWithItsCorreiosCode() {
        ManageModelActivity activity = open(0, null);
        activity.trackingCodeField.setText("YT1234567890123456");
        save(activity);
        // The stub's Correios code is stored under "ct".
        assertEquals("LB987654321BR", doc("packages/YT1234567890123456").getData().get("ct"));
    }

    /** After a failed save the form saves again what it shows, a new category included. */
    @Test
    public void failedAddIsSavedAgainAsTyped() {
        ManageModelActivity activity = open(0, null);
        // The real manager is kept so it can be put back for the second attempt.
        GroupDataManager group = DataManager.getInstance().currentGroup;
        // The category's write works and the parcel's fails.
        DataManager.getInstance().currentGroup = new GroupDataManager(context(), null, group.dataRef, group.currentGroup);
        activity.trackingCodeField.setText("AB123456789BR");
        activity.packageCategoryField.setText("Presentes");
        activity.saveButton.performClick();
        // saveTask goes back to null when the attempt ends, and the form stays open after the
        // failure.
        waitFor(() -> activity.saveTask == null);
        assertFalse(activity.isFinishing());

        DataManager.getInstance().currentGroup = group;
        activity.trackingCodeField.setText("LB123456789BR");
        save(activity);
        // The code from the failed attempt never reaches Firestore; only what the form shows at
        // the second save is stored.
        assertFalse(doc("packages/AB123456789BR").exists());
        assertEquals("Presentes", doc("categories/" + doc("packages/LB123456789BR").getData().get("ci")).getData().get("n"));
    }

    @Test
    public void editSavesNameAndExistingCategory() {
        Map<String, Object> data = new HashMap<>(Map.of("n", "Velho", "dc", "0", "d", "x"));
        db.collection("privateData/" + uid + "/packages").document("AB123456789BR").set(data);
        ManageModelActivity activity = open(1, "AB123456789BR");
        // In edit mode the code cannot be changed.
        assertFalse(activity.trackingCodeField.isEnabled());
        activity.packageNameField.setText("Novo");
        activity.packageCategoryField.setText("Casa");
        save(activity);

        assertNull(nextStarted(activity));
        Map<String, Object> saved = doc("packages/AB123456789BR").getData();
        assertEquals("Novo", saved.get("n"));
        // "Casa" matches an existing category, so its id "3" is linked instead of a new category
        // being created.
        assertEquals("3", saved.get("ci"));
        assertEquals("Novo", DataManager.getInstance().findPackage("AB123456789BR").name);

        // A category typed while editing is created after the parcel is saved, then linked to it.
        activity = open(1, "AB123456789BR");
        activity.packageCategoryField.setText("Trilhas");
        save(activity);
        assertEquals("Trilhas", doc("categories/" + doc("packages/AB123456789BR").getData().get("ci")).getData().get("n"));
        assertEquals("Trilhas", DataManager.getInstance().findPackage("AB123456789BR").category.name);
    }

    /**
     * Counts documents in "unsupported" for this code and this user, so repeated reports show up
     * as a count above 1.
     */
    long reported(String code) {
        long n = 0;
        for (DocumentSnapshot d : db.collection("unsupported").get().getResult().getDocuments()) {
            if (code.equals(d.getData().get("trackingCode")) && uid.equals(d.getData().get("currentUserId"))) n++;
        }
        return n;
    }

    /**
     * Tries to save a code that must be rejected: the form must stay open with no save task
     * started. It returns the field's error text, which is "null" when no error was set.
     */
    String refuse(ManageModelActivity activity, String code) {
        activity.trackingCodeField.requestFocus();
        activity.trackingCodeField.setText(code);
        activity.saveButton.performClick();
        idle();
        assertFalse(activity.isFinishing());
        assertNull(activity.saveTask);
        return String.valueOf(activity.trackingCodeField.getError());
    }

    @Test
    public void codeChecksRefuseAndReport() {
        db.collection("privateData/" + uid + "/packages").document("AB123456789BR").set(Map.of("n", "Fone", "dc", "0"));
        ManageModelActivity activity = open(0, null);
        assertEquals("Campo obrigatório.", refuse(activity, ""));
        // The document written above makes this code a duplicate.
        assertEquals("Este código já está cadastrado.", refuse(activity, "AB123456789BR"));

        assertEquals("Código de rastreio inválido.", refuse(activity, "XY12"));
        // The same invalid code is refused twice; the assertion below shows it is reported only
        // once.
        assertEquals("Código de rastreio inválido.", refuse(activity, "XY12"));
        waitFor(() -> reported("XY12") > 0);

        // A Shopee-style code gets its own error and an explanatory dialog, and is reported once.
        assertEquals("Código da Shopee", refuse(activity, "BR123456789012X"));
        Dialog shopee = ShadowDialog.getLatestDialog();
        assertTrue(shopee.isShowing());
        waitFor(() -> reported("BR123456789012X") == 1);
        assertEquals(1, reported("XY12"));
        // Only the parcel written in the test's first line exists; none of the refused codes was
        // added.
        assertEquals(1, DataManager.getInstance().currentGroup.items.size());
    }
}
