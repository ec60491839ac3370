/*
 * Tests how PackageUtils.updatePackage routes each tracking code to its carrier's source on the
 * stub server. It sets the model's status to that carrier and returns a TrackingResult with
 * events, first and last dates, and found and delivered flags, or null when the code cannot or
 * should not be tracked. DATA holds, for each carrier, a delivered parcel with two events and a
 * parcel with one event and an empty place, plus a YT page with no events. Other tests check the
 * code-pattern predicates, the order in which a Correios code and the page are tried, and a
 * failing API. setUp and tearDown start and stop the stub server around each test.
 */
package app.tracking2;

import static com.db.rastreioshare.AppTestSupport.*;
import static org.junit.Assert.*;

import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.ConfiguredTrackingClient;
import app.api.Tracker;
import app.api.TrackingResult;
import app.api.TrackingResult.ObjectCodeValidator;
import app.api.TrackingResult.TrackingEvent;
import app.group.model.PackageEvent;
import app.group.model.PackageEvent.EventType;
import app.group.model.PackageModel;
import app.group.model.PackageModel.PackageStatus;
import stubserver.StubServer;

/** Each code goes to its carrier's source, whose answer is parsed into events. */
@RunWith(RobolectricTestRunner.class)
public class PackageUtilsTest {

    /**
     * The first event shared by the two-event parcels: posted on 2024-03-01 at 10:00 in CURITIBA /
     * PR.
     */
    private static final String POSTED = ev("2024-03-01 10:00:00", "CURITIBA / PR", "Objeto postado", "Postado");
    private static final String DATA = ("{'parcels':{"
            + parcel("LB123456789BR", "'delivered':true,", POSTED,
                    ev("2024-03-05 16:20:00", "CURITIBA / PR", "Objeto entregue ao destinatário", ""))
            + "," + parcel("YT1234567890123456", "'delivered':true,", POSTED,
                    ev("2024-03-05 16:20:00", "CURITIBA / PR", "Objeto entregue ao destinatário", "Entregue"))
            + "," + parcel("LVS12345678901234567", "", POSTED,
                    ev("2024-03-05 16:20:00", "CURITIBA / PR", "Objeto entregue ao destinatário", ""))
            + "," + parcel("WI123456789012FPL", "'delivered':true,", POSTED,
                    ev("2024-03-05 16:20:00", "CURITIBA / PR", "delivered", "Delivered"))
            + "," + parcel("AM1234567890BR", "", POSTED, ev("2024-03-05 16:20:00", "CURITIBA / PR", "", "Entregue"))
            + "," + parcel("123456789", "", POSTED, ev("2024-03-05 16:20:00", "CURITIBA / PR", "", "Entrega realizada"))
            // one event each with an empty place (texlog's AM code: a place without " / UF")
            + "," + parcel("LB111111111BR", "", ev("2024-03-01 10:00:00", "", "Objeto postado", ""))
            + "," + parcel("YT1111111111111111", "", ev("2024-03-01 10:00:00", "", "Objeto postado", ""))
            + "," + parcel("LVS11111111111111111", "", ev("2024-03-01 10:00:00", "", "Objeto postado", ""))
            + "," + parcel("WI111111111111FPL", "", ev("2024-03-01 10:00:00", "", "transit", "In transit"))
            + "," + parcel("AM1111111111BR", "", ev("2024-03-01 10:00:00", "CAJAMAR", "", "Em transferência"))
            + "," + parcel("111111111", "", ev("2024-03-01 10:00:00", "", "", "A caminho"))
            // a known parcel whose page lists no events
            + "," + parcel("YT2222222222222222", "")
            + "}}").replace('\'', '"');

    /**
     * One stub event; its status field carries the detail text.
     */
    private static String ev(String date, String place, String description, String status) {
        return "{'date':'" + date + "','location':'" + place + "','description':'" + description
                + "','status':'" + status + "'}";
    }

    private static String parcel(String code, String fields, String... events) {
        // fields is inserted as it is before "events", so when it is not empty it must end with a
        // comma.
        return "'" + code + "':{" + fields + "'events':[" + String.join(",", events) + "]}";
    }

    @Before
    public void setUp() throws Exception {
        reset();
        signUp();
        startServer(DATA);
        initData();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private static PackageModel model(String code) {
        // Unlike the four-argument constructor used elsewhere, this one takes the code second.
        return new PackageModel("Parcel", code, "", null, false);
    }

    @Test
    public void tracksOneCodeOfEachCarrier() throws Exception {
        // Each code paired with the carrier status it must set; YT codes use the CORREIOS status.
        String[][] cases = {{"LB123456789BR", "CORREIOS"}, {"YT1234567890123456", "CORREIOS"},
                {"LVS12345678901234567", "LVS"}, {"WI123456789012FPL", "WISH"},
                {"AM1234567890BR", "SEQUOIA"}, {"123456789", "SEQUOIA_TEXLOG"}};
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (String[] c : cases) {
            PackageModel m = model(c[0]);
            TrackingResult r = PackageUtils.updatePackage(m);
            assertEquals(c[0], PackageStatus.valueOf(c[1]), m.status);
            assertTrue(c[0], r.found && r.delivered);
            assertEquals(c[0], 2, r.events.size());
            assertEquals(c[0], format.parse("2024-03-01 10:00:00"), r.firstEventDate);
            assertEquals(c[0], format.parse("2024-03-05 16:20:00"), r.lastEventDate);
            TrackingEvent e = r.events.get(1);
            // TrackingEvent.code becomes the event's place and TrackingEvent.location its details,
            // the mapping these tests use for every source.
            PackageEvent last = new PackageEvent(e.date, e.code, e.description, e.location, m);
            assertEquals(c[0], "CURITIBA/PR", last.location);
            assertEquals(c[0], EventType.DELIVERED, last.status);
            // Whatever the carrier's wording, a delivered event shows the same app text.
            assertEquals(c[0], "Entregue", EventStatusUtils.getStatusText(context(), last));
        }
    }

    @Test
    public void codePatternsNameTheirCarrier() {
        for (String code : new String[]{"YT1234567890123456", "YT123456789YW", "LP12345678901234",
                "NL12345678901234", "SYABC12345678", "SY12345678901"}) {
            assertTrue(code, PackageUtils.isKnownTrackingCode(code));
        }
        // Lowercase, a YT code one digit short, codes of other carriers, the empty string and null
        // are all not "known", and null does not throw.
        for (String code : new String[]{"yt1234567890123456", "YT123456789012345", "LB123456789BR",
                "LVS12345678901234567", "WI123456789012FPL", "", null}) {
            assertFalse(String.valueOf(code), PackageUtils.isKnownTrackingCode(code));
        }
        assertTrue(PackageUtils.isInternationalCode("YT123456789YW"));
        assertFalse(PackageUtils.isInternationalCode("LP12345678901234"));
        assertTrue(PackageUtils.isForeignPostalCode("NL12345678901234"));
        assertFalse(PackageUtils.isForeignPostalCode("YT1234567890123456"));
        assertTrue(PackageUtils.isCourierCode("SYABC12345678") && PackageUtils.isCourierCode("SY12345678901"));
        assertTrue(PackageUtils.isExpressCode("LVS12345678901234567") && PackageUtils.isExpressCode("WI123456789012FPL"));
        // One character short, or WI without the FPL suffix, is not an express code.
        assertFalse(PackageUtils.isExpressCode("LVS1234567890123456") || PackageUtils.isExpressCode("WI123456789012"));
        // AM with nine digits is not an AM code, and ten digits is not a nine-digit code.
        assertFalse(PackageUtils.isAmCode("AM123456789BR") || PackageUtils.isNineDigitCode("1234567890"));
        assertTrue(ObjectCodeValidator.isValid("LB123456789BR"));
        // Lowercase letters, or eight or ten digits, fail the object code check, as do empty and
        // null.
        for (String code : new String[]{"lb123456789br", "LB12345678BR", "LB1234567890BR", "", null}) {
            assertFalse(String.valueOf(code), ObjectCodeValidator.isValid(code));
        }
    }

    @Test
    public void unroutableCodesAndFinishedParcelsAreNotTracked() throws Exception {
        // When no source matches the code, the result is null and the status stays EMPTY.
        for (String code : new String[]{"XYZ", "BR123456789012A", "yt1234567890123456"}) {
            PackageModel m = model(code);
            assertNull(code, PackageUtils.updatePackage(m));
            assertEquals(code, PackageStatus.EMPTY, m.status);
        }
        // Delivered and archived parcels are skipped with a null result, and so is a null model.
        PackageModel delivered = model("LB123456789BR"), archived = model("LB123456789BR");
        delivered.isDelivered = true;
        archived.isArchived = true;
        assertNull(PackageUtils.updatePackage(delivered));
        assertNull(PackageUtils.updatePackage(archived));
        assertEquals(PackageStatus.EMPTY, archived.status);
        assertNull(PackageUtils.updatePackage(null));
        // A stored chinese code sends any code to the page under that code.
        PackageModel legacy = model("PEDIDO-1");
        legacy.chineseCode = "YT1234567890123456";
        assertEquals(2, PackageUtils.updatePackage(legacy).events.size());
        assertEquals(PackageStatus.CORREIOS, legacy.status);
    }

    @Test
    public void correiosCodeGoesFirstAndThePageOnlyWhenCorreiosHasNothing() throws Exception {
        // The Correios code is tried first; its two events come back and the parcel is marked as
        // tracked in Correios.
        PackageModel converted = model("YT1111111111111111");
        converted.correiosCode = "LB123456789BR";
        TrackingResult r = PackageUtils.updatePackage(converted);
        assertTrue(r.found && r.delivered && converted.trackedInCorreios);
        assertEquals(2, r.events.size());
        // Correios doesn't know the code: the page's one event, unless events are already stored.
        PackageModel unknown = model("YT1111111111111111");
        unknown.correiosCode = "LB000000000BR";
        // LB000000000BR is unknown to Correios, so the YT page's single event is used.
        assertEquals(1, PackageUtils.updatePackage(unknown).events.size());
        unknown.addEvent(new PackageEvent(r.firstEventDate, "", "Objeto postado", "", unknown));
        assertFalse(PackageUtils.updatePackage(unknown).found);
        unknown.events.clear();
        // Being tracked in Correios already blocks the page fallback too, just as stored events
        // do.
        unknown.trackedInCorreios = true;
        assertFalse(PackageUtils.updatePackage(unknown).found);
        // An invalid Correios code is skipped.
        PackageModel invalid = model("YT1111111111111111");
        invalid.correiosCode = "LB123";
        // The invalid Correios code is skipped, so the page answers directly.
        assertEquals(1, PackageUtils.updatePackage(invalid).events.size());
    }

    @Test
    public void unknownCodesGetEachSourcesNotFoundAnswer() throws Exception {
        // Unknown to Correios gives a not-found result with no events; YT, LVS and WI give null
        // both for unknown codes and for a page with no events, while AM and nine-digit sources
        // give not-found results.
        TrackingResult correios = PackageUtils.updatePackage(model("LB000000000BR"));
        assertFalse(correios.found);
        assertTrue(correios.events.isEmpty());
        for (String code : new String[]{"YT0000000000000000", "YT2222222222222222",
                "LVS00000000000000000", "WI000000000000FPL"}) {
            assertNull(code, PackageUtils.updatePackage(model(code)));
        }
        for (String code : new String[]{"AM0000000000BR", "000000000"}) {
            assertFalse(code, PackageUtils.updatePackage(model(code)).found);
        }
    }

    @Test
    public void eventsWithoutPlaceStillArrive() throws Exception {
        // Every source accepts an event whose place is empty, including AM's CAJAMAR, which has no
        // " / UF" part and ends up as an empty place.
        for (String code : new String[]{"LB111111111BR", "YT1111111111111111", "LVS11111111111111111",
                "WI111111111111FPL", "AM1111111111BR", "111111111"}) {
            PackageModel m = model(code);
            TrackingResult r = PackageUtils.updatePackage(m);
            assertTrue(code, r.found && !r.delivered);
            assertEquals(code, 1, r.events.size());
            TrackingEvent e = r.events.get(0);
            PackageEvent event = new PackageEvent(e.date, e.code, e.description, e.location, m);
            assertEquals(code, "", event.location);
            // LB and YT codes use the CORREIOS status and LVS its own; these read "Objeto postado"
            // as POSTED, while the other carriers' in-transit texts give FORWARDED.
            boolean generic = m.status == PackageStatus.CORREIOS || m.status == PackageStatus.LVS;
            assertEquals(code, generic ? EventType.POSTED : EventType.FORWARDED, event.status);
        }
    }

    @Test
    public void failingTrackingApiGivesNoResult() throws Exception {
        ((ConfiguredTrackingClient) Tracker.instance).baseUrl =
                "http://127.0.0.1:" + System.getProperty(StubServer.PORT_PROPERTY) + "/no-such-api/?";
        assertNull(PackageUtils.updatePackage(model("LB123456789BR")));
    }
}
