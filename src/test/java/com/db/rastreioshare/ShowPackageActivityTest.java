/*
 * Tests the parcel details screen under Robolectric against a stub tracking server and Firestore.
 * Each test starts the stub server with one parcel it knows, signs a fresh user up, then writes
 * parcel documents and opens the screen through show. show waits until DataManager can find the
 * parcel before it launches the screen with the code and group id extras. Menu actions are driven
 * with clickMenuItem, and the intents they start are read back with nextStarted. tearDown stops
 * the server so the next test can start its own.
 */
package com.db.rastreioshare;

import static com.db.rastreioshare.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.data.DataManager;
import app.tracking2.ConfigUtils;
import stubserver.StubServer;

/** The parcel details screen and its menu. */
@RunWith(RobolectricTestRunner.class)
public class ShowPackageActivityTest {

    /**
     * DAY is one day in milliseconds. Event keys at T0 and T0 + 5 * DAY are what give the "5 dias
     * em trânsito" label asserted later.
     */
    static final long DAY = 86400000L, T0 = 1772359200000L; // 2026-03-01 10:00 UTC

    /**
     * Used to seed documents and to read back what the screen writes or deletes.
     */
    FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * email is the signed-up address, reused to build group ids. packages is the user's own parcel
     * collection path, built from the auth uid.
     */
    String email, packages;

    @Before
    public void setUp() throws Exception {
        // Order matters: signUp must run before the current user is read two lines down, since
        // getCurrentUser is dereferenced there.
        reset();
        // The stub knows only AB123456789BR, with a single posting event. The refresh test stores
        // that parcel with no events and expects exactly this one event to appear.
        startServer("{\"parcels\": {\"AB123456789BR\": {\"delivered\": false, \"events\": ["
                + "{\"date\": \"2026-03-01 10:00:00\", \"location\": \"CURITIBA / PR\", \"description\": \"Objeto postado\", \"status\": \"\"}]}}}");
        email = signUp();
        packages = "privateData/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/packages";
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** A parcel posted at T0 and delivered five days later, in category "4" (built in). */
    void parcel(String collection, String code) {
        // Event keys are timestamps as strings. The later RECIFE event is the last location that
        // the share text shows.
        Map<String, Object> events = Map.of(
                String.valueOf(T0), Map.of("l", "CURITIBA", "d", "-", "et", 9L),
                String.valueOf(T0 + 5 * DAY), Map.of("l", "RECIFE", "d", "-", "et", 2L));
        // The document id is the tracking code, which is how show and the screen find it again.
        db.collection(collection).document(code).set(new HashMap<>(Map.of("n", "Tenis", "dc", "0", "ci", "4", "e", events)));
    }

    ShowPackageActivity show(String code, String groupId) {
        // An empty groupId stands for the user's own list, matching documents written under
        // packages.
        initData();
        waitFor(() -> DataManager.getInstance().findPackageInGroup(code, groupId) != null);
        Intent intent = new Intent(context(), ShowPackageActivity.class)
                .putExtra("argument.package.trackingCode", code).putExtra("argument.package.groupId", groupId);
        return launch(ShowPackageActivity.class, intent);
    }

    /**
     * Returns the text of a visible TextView and "" when the view is hidden, so a hidden label and
     * an empty one compare the same.
     */
    static String text(ShowPackageActivity a, int id) {
        View view = a.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    /**
     * The started intent wraps the real send intent in EXTRA_INTENT, as a chooser does, so that
     * inner intent is returned.
     */
    static Intent shared(ShowPackageActivity a, int item) {
        shadowOf(a).clickMenuItem(item);
        return nextStarted(a).getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void detailsShowEventsTypeCountryDaysCategoryAndGroup() {
        // The group id is "G" plus the email, with the user as owner and only member. A parcel
        // under its packages subcollection then shows the group name Familia.
        db.collection("groups").document("G" + email).set(Map.of("name", "Familia", "owner", email, "users", List.of(email)));
        parcel("groups/G" + email + "/packages", "SX123456789BR");
        ShowPackageActivity a = show("SX123456789BR", "G" + email);
        // One row per stored event.
        assertEquals(2, a.recyclerView.getAdapter().getItemCount());
        // Type and country come from the code's prefix and suffix, and the category from the
        // stored value "4". The country is computed through Locale so the assertion follows the
        // JVM's language.
        assertEquals("SEDEX 10", text(a, R.id.package_type));
        assertEquals(new Locale("", "BR").getDisplayCountry(), text(a, R.id.package_country));
        assertEquals("5 dias em trânsito", text(a, R.id.package_days_in_transit));
        assertEquals("Esportes e fitness", text(a, R.id.package_category));
        assertEquals("Familia", text(a, R.id.package_group));
    }

    @Test
    public void menuCopiesMasksSharesEditsAndOpensSite() {
        parcel(packages, "SX123456789BR");
        ShowPackageActivity a = show("SX123456789BR", "");
        // Copy puts the bare code, not the masked form, in the clipboard.
        shadowOf(a).clickMenuItem(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SX123456789BR", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The toggle masks the digits, keeping the two-letter prefix and suffix. A second press
        // restores the full code.
        shadowOf(a).clickMenuItem(R.id.action_toggle_tracking_code);
        assertEquals("SX - - BR", text(a, R.id.tracking_code_small));
        shadowOf(a).clickMenuItem(R.id.action_toggle_tracking_code);
        assertEquals("SX123456789BR", text(a, R.id.tracking_code_small));

        // The text joins, one per line, the name, category, code label, last location, the
        // delivered string and the last description "-".
        Intent send = shared(a, R.id.action_share_text);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Tenis\nEsportes e fitness\nCódigo de rastreio: SX123456789BR\nRECIFE\n"
                + a.getString(R.string.delivered) + "\n-", send.getStringExtra(Intent.EXTRA_TEXT));
        // The image goes out as a content URI from the app's provider, with read permission
        // granted so the receiving app can open it.
        send = shared(a, R.id.action_share_image);
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.db.rastreioshare.provider/images/image.jpg", image.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Edit uses action 1 with the code, the same values PackagesFragmentTest expects for
        // parcels.
        shadowOf(a).clickMenuItem(R.id.action_edit);
        Intent edit = nextStarted(a);
        assertEquals(ManageModelActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("argument.action", -1));
        assertEquals("SX123456789BR", edit.getStringExtra("argument.trackingCode"));
        // The site intent's data ends with the code as the objetos parameter.
        shadowOf(a).clickMenuItem(R.id.action_show_site);
        assertTrue(nextStarted(a).getDataString().endsWith("objetos=SX123456789BR"));
    }

    @Test
    public void refreshAddsEventsReasonShowsAndDeleteAsksFirst() {
        // Toggled before launch, because the icon tap below is expected to show an update reason.
        ConfigUtils.toggleDeveloperMode(context());
        // Stored with no events, so the screen opens on its empty view.
        db.collection(packages).document("AB123456789BR").set(Map.of("n", "Fone", "dc", "0"));
        ShowPackageActivity a = show("AB123456789BR", "");
        assertEquals(View.VISIBLE, a.emptyView.getVisibility());
        // Refresh fetches from the stub server. Once the progress view is gone, the one upstream
        // event is listed and the empty view hides.
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        waitFor(() -> a.progressView.getVisibility() == View.GONE);
        assertEquals(1, a.recyclerView.getAdapter().getItemCount());
        assertEquals(View.GONE, a.emptyView.getVisibility());
        a.findViewById(R.id.package_icon).performClick();
        idle();
        String reason = text(a, com.google.android.material.R.id.snackbar_text);
        // The shown text is passed as the failure message, so a mismatch prints it.
        // packageEventsSize names the change in event count that refresh made.
        assertTrue(reason, reason.startsWith("Update reason: ") && reason.contains("packageEventsSize"));

        // Delete asks first: the negative button leaves the screen open.
        shadowOf(a).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(a.isFinishing());
        shadowOf(a).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the positive button the screen finishes and the document is removed; the wait
        // polls Firestore until it is gone.
        assertTrue(a.isFinishing());
        waitFor(() -> !db.collection(packages).document("AB123456789BR").get().getResult().exists());
    }

    @Test
    public void typeAndCountryFollowTheCodeFormat() {
        // Three code formats: LB with a CN suffix, a longer YT code without a two-letter suffix,
        // and an unknown ZZ prefix with a BR suffix.
        String[] codes = {"LB123456789CN", "YT1234567890123456", "ZZ123456789BR"};
        for (String code : codes) parcel(packages, code);
        // LB with CN gives the Prime import type and the CN display country.
        ShowPackageActivity prime = show(codes[0], "");
        assertEquals("Importação Prime", text(prime, R.id.package_type));
        assertEquals(new Locale("", "CN").getDisplayCountry(), text(prime, R.id.package_country));
        ShowPackageActivity international = show(codes[1], "");
        assertEquals("Objeto internacional", text(international, R.id.package_type));
        // With no country suffix the country row is hidden. The site action then starts nothing
        // and shows a failure snackbar instead.
        assertEquals(View.GONE, international.findViewById(R.id.package_country_container).getVisibility());
        shadowOf(international).clickMenuItem(R.id.action_show_site);
        idle();
        assertEquals(null, nextStarted(international));
        assertEquals("Falha ao abrir o site", text(international, com.google.android.material.R.id.snackbar_text));
        // An unknown prefix leaves the type empty. Because text returns "" for hidden views too,
        // this passes whether the label is blank or hidden.
        assertEquals("", text(show(codes[2], ""), R.id.package_type));
    }
}
