/*
 * Checks that running DataManager's update task against a stub tracking server changes a stored
 * parcel only when the tracking result is found and dated. In that case the task replaces the
 * parcel's events, dates and delivered flag, and writes them back to the parcel's document. setUp
 * resets the shared test state, signs up, starts the stub server with DATA and loads the data, so
 * the group under the empty id exists. The parcel helper stores a model in that group's
 * collection, and update runs the task and blocks until its callback reports whether anything
 * changed. tearDown stops the server and puts back a plain HTTP client, because one test swaps
 * Tracker.instance.
 */
package app.data;

import static com.db.rastreioshare.AppTestSupport.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import app.api.HttpTrackingClient;
import app.api.Tracker;
import app.api.TrackingResult;
import app.group.model.PackageEvent;
import app.group.model.PackageModel;
import stubserver.StubServer;

/** The update gate and event replacement of DataManager.updatePackageEvents (run by its task). */
@RunWith(RobolectricTestRunner.class)
public class DataManagerUpdateEventsTest {

    /**
     * Stub pages: LB123456789BR has two events and no delivered field, and LX123456789BR has one
     * event and delivered true; the tests treat other codes, such as LZ999999999BR, as not found.
     */
    static final String DATA = "{\"parcels\": {"
            + "\"LB123456789BR\": {\"events\": ["
            + "{\"date\": \"2024-03-01 10:00:00\", \"location\": \"CURITIBA / PR\", \"description\": \"Objeto postado\", \"status\": \"\"},"
            + "{\"date\": \"2024-03-02 11:00:00\", \"location\": \"SAO PAULO / SP\", \"description\": \"Objeto em trânsito - por favor aguarde\", \"status\": \"\"}]},"
            + "\"LX123456789BR\": {\"delivered\": true, \"events\": ["
            + "{\"date\": \"2024-03-05 09:00:00\", \"location\": \"RECIFE / PE\", \"description\": \"Objeto entregue ao destinatário\", \"status\": \"\"}]}}}";

    GroupDataManager group;

    @Before
    public void setUp() throws Exception {
        reset();
        signUp();
        startServer(DATA);
        initData();
        // Parcels below are built with the empty group id as their fourth argument, so they belong
        // to this group and its userDataRef.
        group = DataManager.getInstance().groupsById.get("");
    }

    @After
    public void tearDown() {
        StubServer.stop();
        // Restores a default client, because the first test installs a subclass whose
        // lastEventDate is always null.
        Tracker.instance = new HttpTrackingClient();
    }

    /**
     * Builds the expected Date from text in the same pattern as DATA's dates, using the JVM
     * default time zone.
     */
    static Date date(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
    }

    /** A parcel stored in Firestore, with the given number of old events. */
    PackageModel parcel(String code, int oldEvents) {
        PackageModel parcel = new PackageModel(code, "Parcel", null, "");
        for (int i = 0; i < oldEvents; i++) {
            // Old events get timestamps of 0, 1000, 2000 ms and so on, with location "OLD", so a
            // test can tell whether they survived an update.
            parcel.addEvent(new PackageEvent(new Date(1000L * i), "OLD", "", "", parcel));
        }
        group.userDataRef.document(code).set(parcel.toMap());
        return parcel;
    }

    boolean update(PackageModel parcel) {
        // A one-element array lets the lambda hand back its value; null means the callback has not
        // run yet.
        Boolean[] result = new Boolean[1];
        new DataManager.UpdatePackageEventsTask(group, parcel, changed -> result[0] = changed).execute();
        // The task runs asynchronously, so the result can be read only once the callback has
        // filled it.
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /**
     * Each parcel starts with no events and these fields unset, so any change the task made would
     * fail one of these checks.
     */
    static void assertUntouched(PackageModel parcel) {
        assertTrue(parcel.events.isEmpty());
        assertNull(parcel.updatedAt);
        assertNull(parcel.postedAt);
        assertFalse(parcel.isDelivered);
        assertEquals("", parcel.history);
    }

    @Test
    public void resultNullNotFoundOrUndatedLeavesParcelAlone() {
        PackageModel archived = parcel("LB123456789BR", 0);
        // An archived parcel makes PackageUtils.updatePackage return null, so the task gets no
        // result to apply.
        archived.isArchived = true; // no result at all
        assertFalse(update(archived));
        assertUntouched(archived);

        PackageModel unknown = parcel("LZ999999999BR", 0); // found false
        assertFalse(update(unknown));
        assertUntouched(unknown);

        // Keeps the real parsing but clears lastEventDate, giving a found result with no date,
        // which the task must reject.
        HttpTrackingClient undated = new HttpTrackingClient() {
            @Override
            public TrackingResult parseResponse(String code, String response) {
                TrackingResult result = super.parseResponse(code, response);
                result.lastEventDate = null;
                return result;
            }
        };
        // A new client does not point at the stub server until baseUrl is set.
        undated.baseUrl = StubServer.trackingApiBaseUrl();
        Tracker.instance = undated;
        PackageModel inTransit = parcel("LB123456789BR", 0);
        assertFalse(update(inTransit));
        assertUntouched(inTransit);
    }

    @Test
    public void foundResultReplacesEventsAndDeliveredMarksParcel() throws Exception {
        PackageModel delivered = parcel("LX123456789BR", 0);
        assertTrue(update(delivered));
        assertTrue(delivered.isDelivered);
        assertEquals(1, delivered.events.size());
        // The spaces around the slash in "RECIFE / PE" are removed.
        assertEquals("RECIFE/PE", delivered.events.get(0).location);
        assertEquals(date("2024-03-05 09:00:00"), delivered.updatedAt);
        assertEquals(date("2024-03-05 09:00:00"), delivered.postedAt);
        Map<String, Object> doc = group.userDataRef.document("LX123456789BR").get().getResult().getData();
        // The stored document keeps the delivered flag under "id" and the events as a map under
        // "e", here with one entry.
        assertEquals(true, doc.get("id"));
        assertEquals(1, ((Map<?, ?>) doc.get("e")).size());

        // One stored event against a two-event result: the result has more, so the stored events
        // are replaced and CURITIBA/PR comes first.
        PackageModel inTransit = parcel("LB123456789BR", 1);
        assertTrue(update(inTransit));
        assertFalse(inTransit.isDelivered);
        assertEquals(2, inTransit.events.size());
        assertEquals("CURITIBA/PR", inTransit.events.get(0).location);
        assertEquals(date("2024-03-02 11:00:00"), inTransit.updatedAt);

        // A result with no more events than stored keeps the stored ones; the date still moves on.
        PackageModel longer = parcel("LB123456789BR", 3);
        // Three stored events against two returned: the update still reports a change, and index 2
        // still holds an old event.
        assertTrue(update(longer));
        assertEquals(3, longer.events.size());
        assertEquals("OLD", longer.events.get(2).location);
        assertEquals(date("2024-03-02 11:00:00"), longer.updatedAt);
    }
}
