/*
 * Tests the parcel list: PackageAdapter's five status tabs and search, refreshing events from the
 * stub server, and a row's long-press options. setUp starts an empty stub server, which a test can
 * restart with one that knows a parcel. openList signs up, writes the given parcels to the user's
 * own collection and waits until the current group holds them all before launching MainActivity.
 * The last test builds a PackageAdapter straight from in-memory PackageModels, checking tab
 * sorting and matching with no Firestore involved.
 */
package com.db.rastreioshare.fragment;

import static com.db.rastreioshare.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.db.rastreioshare.MainActivity;
import com.db.rastreioshare.ManageModelActivity;
import com.db.rastreioshare.R;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.DataManager;
import app.data.GroupDataManager;
import app.group.model.Category;
import app.group.model.PackageEvent;
import app.group.model.PackageModel;
import app.ui.list.PackageAdapter;
import app.ui.list.PackageAdapter.PackageFilter;
import stubserver.StubServer;

/** The parcel list (tabs, search, refresh) and its long-press options. */
@RunWith(RobolectricTestRunner.class)
public class PackagesFragmentTest {

    @Before
    public void setUp() throws Exception {
        reset();
        startServer("{\"parcels\": {}}");
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * Joins the codes shown, in order, giving "" for an empty list so assertions can compare plain
     * strings.
     */
    static String codes(PackageAdapter adapter) {
        List<String> codes = new ArrayList<>();
        for (PackageModel p : adapter.visiblePackages) codes.add(p.trackingCode);
        return String.join(",", codes);
    }

    String packages;
    FirebaseFirestore db = FirebaseFirestore.getInstance();

    /** Signs a user up with these parcels (code, name, then extra fields) and opens the list. */
    MainActivity openList(Object[]... parcels) {
        signUp();
        packages = "privateData/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/packages";
        for (Object[] p : parcels) {
            Map<String, Object> data = new HashMap<>(Map.of("n", p[1], "dc", "0"));
            // From index 2 on, items pair up as key then value, so an odd count would read past
            // the array.
            for (int i = 2; i < p.length; i += 2) data.put((String) p[i], p[i + 1]);
            db.collection(packages).document((String) p[0]).set(data);
        }
        initData();
        // The wait is on the count, so two parcels with the same code would never satisfy it: they
        // overwrite one document.
        waitFor(() -> DataManager.getInstance().currentGroup.items.size() == parcels.length);
        return launch(MainActivity.class);
    }

    @Test
    public void listShowsTabsFiltersAndRefreshes() throws Exception {
        // This test needs the stub to know AB123456789BR, so it starts the server again with that
        // parcel.
        startServer("{\"parcels\": {\"AB123456789BR\": {\"delivered\": false, \"events\": ["
                + "{\"date\": \"2026-03-01 10:00:00\", \"location\": \"CURITIBA / PR\","
                + " \"description\": \"Objeto postado\", \"status\": \"\"}]}}}");
        MainActivity main = openList(new Object[]{"AB123456789BR", "Fone"},
                new Object[]{"DE987654321BR", "Livro", "id", true},
                new Object[]{"SX123456789BR", "Tenis", "ia", true});
        PackagesFragment fragment = (PackagesFragment) main.currentFragment;
        TabLayout tabs = main.findViewById(R.id.packages_tab_layout);
        // These are the expected codes per tab index: tab 3 shows none here and tab 4 shows all
        // three. Walking from 4 down to 0 makes every select a real change, since tab 0 starts out
        // selected.
        String[] shown = {"AB123456789BR", "DE987654321BR", "SX123456789BR", "", "AB123456789BR,DE987654321BR,SX123456789BR"};
        for (int tab = 4; tab >= 0; tab--) {
            tabs.getTabAt(tab).select();
            assertEquals(shown[tab], codes(fragment.adapter));
        }
        // Search works within the selected tab, ignoring case. LIVRO matches nothing on tab 0 but
        // matches DE987654321BR under all. Clearing the query restores the list.
        main.onQueryTextChange("LIVRO");
        assertEquals("", codes(fragment.adapter));
        tabs.getTabAt(4).select();
        assertEquals("DE987654321BR", codes(fragment.adapter));
        main.onQueryTextChange("");

        // loadStarted is true right after the click and false once loading ends. The fetched
        // location is kept as CURITIBA/PR, with the spaces around the slash removed, and the
        // document then holds the one event.
        shadowOf(main).clickMenuItem(R.id.main_action_refresh);
        assertTrue(fragment.loadStarted);
        waitFor(() -> !fragment.loadStarted);
        PackageModel fone = DataManager.getInstance().findPackage("AB123456789BR");
        assertEquals("CURITIBA/PR", fone.getLastEvent().location);
        Map<?, ?> saved = (Map<?, ?>) db.collection(packages).document("AB123456789BR").get().getResult().getData().get("e");
        assertEquals(1, saved.size());
    }

    /** Long-presses the list's first row and returns the options dialog it opens. */
    static AlertDialog longPressFirst(PackagesFragment fragment) {
        fragment.recyclerView.getChildAt(0).performLongClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the label of an option as the dialog's list adapter holds it.
     */
    static String option(AlertDialog dialog, int which) {
        return dialog.getListView().getAdapter().getItem(which).toString();
    }

    static void choose(AlertDialog dialog, int which) {
        // Clicking the list item runs the dialog's item listener as a tap would, and idle lets the
        // result apply.
        dialog.getListView().performItemClick(null, which, which);
        idle();
    }

    @Test
    public void longPressArchivesParcel() {
        MainActivity main = openList(new Object[]{"AB123456789BR", "Fone"});
        PackagesFragment fragment = (PackagesFragment) main.currentFragment;
        assertEquals("Fone", ((TextView) fragment.recyclerView.getChildAt(0).findViewById(R.id.pi_name)).getText().toString());
        AlertDialog options = longPressFirst(fragment);
        assertEquals("Fone", ((TextView) options.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // A parcel's options are remove, edit and archive, in that order. Archive writes true to
        // "ia" and takes the row off the first tab.
        assertEquals("Remover,Editar,Arquivar", option(options, 0) + "," + option(options, 1) + "," + option(options, 2));
        choose(options, 2);
        waitFor(() -> codes(fragment.adapter).isEmpty());
        assertEquals(true, db.collection(packages).document("AB123456789BR").get().getResult().getData().get("ia"));
    }

    @Test
    public void optionsUnarchiveEditAndRemoveAfterConfirming() {
        MainActivity main = openList(new Object[]{"AB123456789BR", "Fone", "ia", true});
        PackagesFragment fragment = (PackagesFragment) main.currentFragment;
        TabLayout tabs = main.findViewById(R.id.packages_tab_layout);
        // The label follows the parcel, under All too.
        tabs.getTabAt(4).select();
        idle();
        // The archive option reads Desarquivar for an archived parcel under all and under tab 2.
        // Choosing it writes false and takes the row off tab 2.
        assertEquals("Desarquivar", option(longPressFirst(fragment), 2));
        tabs.getTabAt(2).select();
        idle();
        AlertDialog options = longPressFirst(fragment);
        assertEquals("Desarquivar", option(options, 2));
        choose(options, 2);
        waitFor(() -> codes(fragment.adapter).isEmpty());
        assertEquals(false, db.collection(packages).document("AB123456789BR").get().getResult().getData().get("ia"));

        tabs.getTabAt(0).select();
        idle();
        // Edit starts ManageModelActivity with action 1 and the code, with no confirmation step.
        choose(longPressFirst(fragment), 1);
        Intent edit = nextStarted(main);
        assertEquals(ManageModelActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("argument.action", -1));
        assertEquals("AB123456789BR", edit.getStringExtra("argument.trackingCode"));

        // Remove asks first: the negative button keeps the document, and the positive one deletes
        // it and empties the list.
        choose(longPressFirst(fragment), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(db.collection(packages).document("AB123456789BR").get().getResult().exists());
        choose(longPressFirst(fragment), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> fragment.adapter.getItemCount() == 0);
        assertFalse(db.collection(packages).document("AB123456789BR").get().getResult().exists());
    }

    /**
     * Builds a parcel in memory with one event per type code, keyed 1000, 2000 and so on, so the
     * last type given is the latest event. Each location holds its index and the code, which lets
     * a search tell the latest location from older ones.
     */
    static PackageModel parcel(String code, String name, boolean delivered, boolean archived, long... types) {
        Map<String, Object> events = new HashMap<>();
        for (int i = 0; i < types.length; i++) {
            events.put(String.valueOf(1000L * (i + 1)), Map.of("l", "PLACE" + i + " " + code, "d", "-", "et", types[i]));
        }
        return new PackageModel(code, Map.of("n", name, "dc", "0", "id", delivered, "ia", archived, "e", events));
    }

    @Test
    public void tabsAndSearchSortParcelsByStatus() {
        // A current group is set before the adapter is built, here one made with null arguments.
        DataManager.getInstance().currentGroup = new GroupDataManager(context(), null, null, null);
        long posted = PackageEvent.EventType.POSTED.code, forwarded = PackageEvent.EventType.FORWARDED.code;
        List<PackageModel> all = new ArrayList<>();
        all.add(parcel("PE", "Fone", false, false, posted, forwarded));
        all.add(parcel("DL", "Livro", true, false, posted));
        all.add(parcel("AR", "Tenis", true, true, posted));
        all.add(parcel("ST", "Bola", false, false, posted, PackageEvent.EventType.STOLEN.code));
        all.add(parcel("RC", "Mesa", false, false, PackageEvent.EventType.RETURNED_COUNTRY.code, forwarded));
        Category sports = new Category("c1", "Esportes", null, false);
        sports.updateSortKeys();
        all.get(3).category = sports;
        PackageAdapter adapter = new PackageAdapter(context(), all, null, null);

        // Expected codes per filter ordinal. PE, whose last event is forwarded, is on the first
        // tab, and DL is delivered. AR is delivered but archived, so only the archived tab shows
        // it. ST, ending in a stolen event, and RC, starting with a return to country, share the
        // fourth tab. All lists every parcel in insertion order.
        String[] expected = {"PE", "DL", "AR", "ST,RC", "PE,DL,AR,ST,RC"};
        for (PackageFilter filter : PackageFilter.values()) {
            adapter.filter = filter;
            adapter.filter("");
            assertEquals(filter.name(), expected[filter.ordinal()], codes(adapter));
        }
        // Under All: code, name, last location and category text match; an older location doesn't.
        assertEquals("DL", after(adapter, "dl"));
        assertEquals("AR", after(adapter, "TEN"));
        assertEquals("PE", after(adapter, "place1 pe"));
        assertEquals("", after(adapter, "place0 pe"));
        assertEquals("ST", after(adapter, "esport"));
        // A search applies within the selected tab.
        adapter.filter = PackageFilter.PENDING;
        assertEquals("", after(adapter, "esport"));
    }

    /**
     * Applies a query under the adapter's current filter and returns the codes then shown.
     */
    static String after(PackageAdapter adapter, String query) {
        adapter.filter(query);
        return codes(adapter);
    }
}
