/*
 * Tests how OfflineDataUtils saves parcels and categories on the device and loads them back. It
 * also tests how ShowPackageActivity uses that copy: launched with a tracking code and a group id,
 * the screen shows the matching saved parcel or finishes when none matches. The round-trip test
 * checks that every field survives, that events come back in order with their types, and that
 * missing fields come back empty. setUp resets the shared state and signs up before each test.
 */
package app.tracking2;

import static com.db.rastreioshare.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.db.rastreioshare.R;
import com.db.rastreioshare.ShowPackageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.group.model.Category;
import app.group.model.PackageEvent;
import app.group.model.PackageModel;

/** The offline copy of parcels and categories, and the details screen's fallback on it. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDataUtilsTest {

    Context context;

    @Before
    public void setUp() {
        reset();
        signUp();
        context = context();
    }

    static PackageModel parcel(String code, String groupId) {
        PackageModel parcel = new PackageModel(code, "Shoes", new Date(3000), groupId);
        parcel.categoryId = "C1";
        parcel.addEvent(new PackageEvent(new Date(1000), "CURITIBA / PR", "Objeto postado", "", parcel));
        parcel.addEvent(new PackageEvent(new Date(2000), "SAO PAULO / SP", "Objeto entregue ao destinatário", "Entregue", parcel));
        return parcel;
    }

    ShowPackageActivity open(String code, String groupId) {
        // The screen looks the parcel up by these two extras, so both must match a saved parcel.
        Intent intent = new Intent(context, ShowPackageActivity.class)
                .putExtra("argument.package.trackingCode", code)
                .putExtra("argument.package.groupId", groupId);
        return launch(ShowPackageActivity.class, intent);
    }

    @Test
    public void detailsScreenShowsParcelFromOfflineCopy() {
        OfflineDataUtils.savePackages(context, Collections.singletonList(parcel("LB123456789BR", "G1")));
        // Saving category C1 lets the screen show the name "Gifts" instead of the id.
        OfflineDataUtils.saveCategories(context, Collections.singletonList(new Category("C1", "Gifts", null, false)));

        ShowPackageActivity screen = open("LB123456789BR", "G1");

        // A screen that is not finishing found the parcel in the offline copy.
        assertFalse(screen.isFinishing());
        assertEquals("LB123456789BR", ((TextView) screen.findViewById(R.id.tracking_code_small)).getText().toString());
        assertEquals("Shoes", ((TextView) screen.findViewById(R.id.package_name)).getText().toString());
        assertEquals("Gifts", ((TextView) screen.findViewById(R.id.package_category)).getText().toString());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.packages_events)).getAdapter().getItemCount());
    }

    @Test
    public void detailsScreenClosesWithoutParcelInGroup() {
        OfflineDataUtils.savePackages(context, Collections.singletonList(parcel("LB123456789BR", "G1")));
        // The group must match as well: the saved code under G2 closes the screen, and so does an
        // unsaved code under G1.
        assertTrue(open("LB123456789BR", "G2").isFinishing());
        assertTrue(open("LX123456789BR", "G1").isFinishing());
    }

    @Test
    public void fileRoundTripKeepsFields() {
        ConfigUtils.toggleDeveloperMode(context); // history is kept in developer mode
        PackageModel full = parcel("LB123456789BR", "G1");
        // A third event at 2500 with empty details and a place without a slash; it loads back at
        // index 2, after the 2000 event.
        full.addEvent(new PackageEvent(new Date(2500), "RECIFE", "Objeto em trânsito - por favor aguarde", "", full));
        full.description = "Blue";
        full.isDelivered = true;
        full.isArchived = true;
        full.trackedInCorreios = true;
        full.postedAt = new Date(1000);
        full.createdAt = new Date(500);
        full.status = PackageModel.PackageStatus.WISH;
        full.correiosCode = "LB123456789BR";
        full.chineseCode = "YT1234567890123456";
        full.history = " > postedAt";
        // Bare parcel: null name, no date, empty group and no events, to check that absent fields
        // load back as null, false or empty.
        PackageModel bare = new PackageModel("LX123456789BR", null, null, "");
        OfflineDataUtils.savePackages(context, Arrays.asList(full, bare));

        // The list comes back in the saved order, with full first and bare second.
        List<PackageModel> loaded = OfflineDataUtils.loadPackages(context);
        assertEquals(2, loaded.size());
        PackageModel copy = loaded.get(0);
        assertEquals("LB123456789BR", copy.trackingCode);
        assertEquals("Shoes", copy.name);
        assertEquals("Blue", copy.description);
        assertEquals("C1", copy.categoryId);
        assertEquals("G1", copy.groupId);
        assertTrue(copy.isDelivered && copy.isArchived && copy.trackedInCorreios);
        assertEquals(new Date(1000), copy.postedAt);
        assertEquals(new Date(500), copy.createdAt);
        assertEquals(new Date(3000), copy.updatedAt);
        assertEquals(PackageModel.PackageStatus.WISH, copy.status);
        assertEquals("LB123456789BR", copy.correiosCode);
        assertEquals("YT1234567890123456", copy.chineseCode);
        assertEquals(" > postedAt", copy.history);
        assertEquals(3, copy.events.size());
        PackageEvent event = copy.events.get(1);
        assertEquals(new Date(2000), event.timestamp);
        // The location was already joined around the slash when the event was built, and it is
        // kept that way.
        assertEquals("SAO PAULO/SP", event.location);
        assertEquals("Objeto entregue ao destinatário", event.fullDescription);
        assertEquals("Entregue", event.details);
        // The event types come back as they were classified when built: POSTED, DELIVERED and
        // FORWARDED.
        assertEquals(PackageEvent.EventType.DELIVERED, event.getStatus());
        assertEquals(PackageEvent.EventType.POSTED, copy.events.get(0).getStatus());
        // A forwarded event without details (the file leaves out empty texts) reads back too.
        assertEquals(PackageEvent.EventType.FORWARDED, copy.events.get(2).getStatus());
        assertEquals("", copy.events.get(2).details);

        PackageModel bareCopy = loaded.get(1);
        assertNull(bareCopy.name);
        assertNull(bareCopy.updatedAt);
        assertNull(bareCopy.postedAt);
        assertFalse(bareCopy.isDelivered || bareCopy.isArchived || bareCopy.trackedInCorreios);
        assertTrue(bareCopy.events.isEmpty());
    }
}
