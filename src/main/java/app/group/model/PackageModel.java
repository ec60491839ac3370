/*
 * Represents a tracked package: its names and codes, the carrier rule set it falls under
 * (PackageStatus) and its PackageEvent history. Instances come from user input, from a group
 * listing, or from a stored map whose short keys toMap writes back, with each event keyed by its
 * timestamp in milliseconds. eventTimes holds those millisecond keys, so addEvent can shift a
 * colliding event instead of losing it on save. The first and third constructors call init, which
 * looks up the category through DataManager and refreshes the lower-cased copies of name, tracking
 * code and last location; addEvent refreshes those copies too.
 */
package app.group.model;

import android.text.TextUtils;
import android.util.Log;

import app.api.TrackingResult;
import app.data.DataManager;
import app.group.model.PackageEvent.EventType;
import app.text.TextHelpers;
import app.tracking2.PackageUtils;
import app.util.maps.MapReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import static app.group.model.PackageEvent.EventType.DELIVERED;
import static app.group.model.PackageEvent.EventType.INSPECTION_DENIED;
import static app.group.model.PackageEvent.EventType.RETURNED;
import static app.group.model.PackageEvent.EventType.RETURNED_COUNTRY;
import static app.group.model.PackageEvent.EventType.STOLEN;

public class PackageModel extends BaseModel implements Comparable {
    public String name;
    public final String trackingCode;

    public String description;
    public String categoryId;

    /**
     * Stays null until the map constructor or getDaysInTransit fills it from the first event.
     */
    public Date postedAt = null;
    public Date createdAt;
    public Date updatedAt;

    /**
     * Set true by the map constructor or getDaysInTransit when the last event is DELIVERED, and by
     * PackageEvent for SY delivery texts; no method here sets it back to false.
     */
    public boolean isDelivered;

    /**
     * The map constructor sorts it oldest first. addEvent appends without sorting, so the last
     * element is the newest only if events arrive in time order.
     */
    public final List<PackageEvent> events = new ArrayList<>();

    /**
     * Millisecond timestamps of the events, kept in step with events by the map constructor and
     * addEvent; toMap keys events by the same value.
     */
    public final transient HashSet<Long> eventTimes;

    public transient Category category;
    public transient String groupId = "";


    /**
     * Lower-cased caches written by refreshLowerCaseFields; they stay null after the group
     * constructor until that method runs.
     */
    public transient String lowerName;
    public transient String lowerTrackingCode;
    public transient String lowerLastLocation;

    public transient String originCountry = null;
    public transient boolean postedInDeviceCountry = true;

    /**
     * Carrier rule set; EMPTY means unresolved and makes the map constructor infer it from the
     * codes.
     */
    public PackageStatus status = PackageStatus.EMPTY;

    public String correiosCode = "";
    public String chineseCode = "";

    public String history = "";

    public boolean trackedInCorreios = false;
    public transient boolean flagged = false;

    public boolean isArchived = false;

    /**
     * Starts with createdAt set to now, no updatedAt and no events; init needs DataManager to find
     * the category.
     */
    public PackageModel(String name, String trackingCode, String description, String categoryId, boolean isFlagged) {
        this.name = name;
        this.trackingCode = trackingCode;
        this.description = description;
        this.categoryId = categoryId;

        this.createdAt = new Date();
        this.updatedAt = null;

        this.isDelivered = false;


        this.eventTimes = new HashSet<>();
        this.flagged = isFlagged;

        init();
    }

    /**
     * Lightweight group entry: sets only code, name, updatedAt and groupId and skips init, so
     * category, createdAt, description and the lower-cased fields stay null.
     */
    public PackageModel(String trackingCode, String groupPackage, Date updatedAt, String groupName) {
        this.trackingCode = trackingCode;
        this.name = groupPackage;
        this.updatedAt = updatedAt;

        this.groupId = groupName;
        this.eventTimes = new HashSet<>();
    }


    public PackageModel(String trackingCode, Map<String, Object> entry) {

        this.eventTimes = new HashSet<>();
        this.trackingCode = trackingCode;
        this.name = MapReader.readString(entry, "n", "name");
        this.description = MapReader.readString(entry, "d", "description");
        this.categoryId = MapReader.readString(entry, "ci", "categoryId");

        this.createdAt = MapReader.readDate(entry, "ca", "createdAt");
        this.postedAt = MapReader.readDate(entry, "pa", "postedAt");
        this.updatedAt = MapReader.readDate(entry, "ua", "updatedAt");

        this.isDelivered = MapReader.readBool(entry, "id", "isDelivered");
        this.isArchived = MapReader.readBool(entry, "ia", "isArchived");
        this.trackedInCorreios = MapReader.readBool(entry, "tc", "trackedInCorreios");

        this.correiosCode = MapReader.readString(entry, "ct", "correiosTrackingCode");
        this.chineseCode = MapReader.readString(entry, "cht", "chineseTrackingCode");
        // An unrecognised company code gives EMPTY, which triggers the inference further down.
        this.status = PackageStatus.fromCode(MapReader.readString(entry, "dc", "deliveryCompany"));

        Object events = null;

        if (entry.containsKey("e")) {
            events = entry.get("e");
        } else if (entry.containsKey("packageEvents")) {
            events = entry.get("packageEvents");
        }

        // Only a map from timestamp key to event map is read; any other shape leaves events empty.
        if (events instanceof Map) {
            //noinspection unchecked
            Map<String, Map<String, Object>> eventMap = (Map<String, Map<String, Object>>) events;
            for (Map.Entry<String, Map<String, Object>> eventEntry : eventMap.entrySet()) {
                // Each event is built on its own, so one bad entry, such as a non-numeric key, is
                // logged and skipped without dropping the rest.
                try {
                    PackageEvent model = new PackageEvent(eventEntry.getKey(), eventEntry.getValue());
                    this.events.add(model);
                    eventTimes.add(model.timestamp.getTime());
                } catch (Exception e) {
                    Log.e("PackageModel", "Error reading package event", e);
                }
            }
            // Sorting oldest first makes index 0 the posting candidate and the last index the
            // newest event used below.
            Collections.sort(this.events);
        }

        if (!this.events.isEmpty()) {
            // The newest event time replaces any stored updatedAt, while a stored postedAt is
            // kept.
            this.updatedAt = this.events.get(this.events.size() - 1).timestamp;
            if (postedAt == null) this.postedAt = this.events.get(0).timestamp;

            if (this.events.get(this.events.size() - 1).getStatus() == DELIVERED) isDelivered = true;
        }

        // solve missing status
        if (status == PackageStatus.EMPTY) {
            // Inference order: a valid Correios code wins, checked on correiosCode when set and
            // otherwise on trackingCode. Then the nine-digit, AM, Wish and LVS tests run on
            // trackingCode; if none match, status stays EMPTY.
            String trackingCodeForOrigin = TextUtils.isEmpty(correiosCode) ? trackingCode : correiosCode;

            if (TrackingResult.ObjectCodeValidator.isValid(trackingCodeForOrigin)) {
                this.status = PackageStatus.CORREIOS;
            } else if (PackageUtils.isNineDigitCode(trackingCode)) {
                this.status = PackageStatus.SEQUOIA_TEXLOG;
            } else if (PackageUtils.isAmCode(trackingCode)) {
                this.status = PackageStatus.SEQUOIA;
            } else if (PackageUtils.isWishCode(trackingCode)) {
                this.status = PackageStatus.WISH;
            } else if (PackageUtils.isLvsCode(trackingCode)) {
                this.status = PackageStatus.LVS;
            }
        }

        init();
    }


    public void addEvent(PackageEvent event) {
        // Each clash moves the event forward by 1 ms: with events at 1000 and 1001, a new event at
        // 1000 becomes 1002. After 11 shifts the loop stops and the event is added even if its
        // time still clashes; the shift changes the caller's Date object.
        int i = 0;
        // la list of unique KEYS for ids to avoidy removal of events when storing
        while (eventTimes.contains(event.timestamp.getTime()) && i <= 10) {
            // increase the date locally to store two events in the same timestamp
            event.timestamp.setTime(event.timestamp.getTime() + 1);
            i++;
        }

        eventTimes.add(event.timestamp.getTime());
        events.add(event);

        // Refreshed because the new event is now last, and its location feeds lowerLastLocation.
        refreshLowerCaseFields();
    }

    /**
     * Passes the current history, " > " and the new text to the helper on a fresh builder and
     * stores its result.
     */
    public void appendHistory(String append) {
        this.history = TextHelpers.appendThreeToBuilder(new StringBuilder(), this.history, " > ", append);
    }

    /**
     * Writes only short keys and skips empty strings, false flags (but for archived, which an update
     * must be able to clear) and null dates, so the reading constructor uses its defaults for those
     * fields.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();

        if (!TextUtils.isEmpty(name)) map.put("n", name);
        if (!TextUtils.isEmpty(description)) map.put("d", description);

        if (isDelivered) map.put("id", true);
        map.put("ia", isArchived);
        if (trackedInCorreios) map.put("tc", true);

        if (!TextUtils.isEmpty(categoryId)) map.put("ci", categoryId);

        if (postedAt != null) map.put("pa", postedAt);
        if (createdAt != null) map.put("ca", createdAt);
        if (updatedAt != null) map.put("ua", updatedAt);

        String deliveryCompanyCode;
        // The digits match PackageStatus.fromCode. EMPTY falls to the default and is written as
        // "EMPTY", which fromCode turns back into EMPTY, so the reading constructor infers the
        // carrier again.
        switch (status) {
            case CORREIOS: deliveryCompanyCode = "0"; break;
            case WISH: deliveryCompanyCode = "1"; break;
            case LVS: deliveryCompanyCode = "2"; break;
            case UNKNOWN: deliveryCompanyCode = "3"; break;
            case SEQUOIA: deliveryCompanyCode = "4"; break;
            case SEQUOIA_TEXLOG: deliveryCompanyCode = "5"; break;
            default: deliveryCompanyCode = String.valueOf(status); break;
        }
        map.put("dc", deliveryCompanyCode);

        // Only a correiosCode that passes the Correios validator is stored.
        if (!TextUtils.isEmpty(correiosCode) && TrackingResult.ObjectCodeValidator.isValid(correiosCode)) map.put("ct", correiosCode);
        if (!TextUtils.isEmpty(chineseCode)) map.put("cht", chineseCode);

        if (!events.isEmpty()) {
            Map<String, Object> eventsMap = new HashMap<>();
            for (PackageEvent event : events) {
                // Keyed by timestamp in milliseconds, so events sharing a time would overwrite
                // each other; addEvent shifts times to avoid that.
                eventsMap.put(String.valueOf(event.timestamp.getTime()), event.toMap());
            }

            map.put("e", eventsMap);
        }

        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PackageModel that = (PackageModel) o;
        // Identity is tracking code plus group, so the same code in two groups makes two distinct
        // packages; hashCode uses the same two fields.
        return trackingCode.equals(that.trackingCode) &&
                Objects.equals(groupId, that.groupId);    }

    @Override
    public int hashCode() {
        return Objects.hash(trackingCode, groupId);
    }

    /**
     * Also fills postedAt and isDelivered as side effects. The span runs from postedAt to the last
     * event if delivered, else to now; it is made positive, truncated to whole days and raised to
     * at least 1. Example: posted 10:00 Monday and delivered 09:00 Wednesday is 47 hours, so 1
     * day. With no events it returns 0.
     */
    public long getDaysInTransit() {
        if (!events.isEmpty()) {
            if (postedAt == null) {
                this.postedAt = events.get(0).timestamp;
            }

            if (events.get(events.size() - 1).getStatus() == DELIVERED) {
                isDelivered = true;
            }

            if (postedAt == null) return 0;

            Date deliveredAt = isDelivered ? events.get(events.size() - 1).timestamp : new Date();
            long difference = deliveredAt.getTime() - postedAt.getTime();
            difference = Math.abs(difference);
            difference = Math.max(1L, TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS));
            return difference;
        }

        return 0;
    }

    /**
     * Returns the last element of the list, not the latest timestamp, or null when there are no
     * events.
     */
    public PackageEvent getLastEvent() {
        if (!events.isEmpty()) {
            return events.get(events.size() - 1);
        }

        return null;
    }

    /**
     * A null name, an empty tracking code or a last event without a location each yield an empty
     * string rather than null.
     */
    public final void refreshLowerCaseFields() {
        this.lowerName = (this.name != null) ? this.name.toLowerCase() : "";

        String lowerDescription = "";
        PackageEvent lastEvent = getLastEvent();

        if (lastEvent != null) {
            if (lastEvent.location != null) {
                lowerDescription = lastEvent.location.toLowerCase();
            }
        }

        this.lowerLastLocation = lowerDescription;
        this.lowerTrackingCode = !TextUtils.isEmpty(this.trackingCode) ? this.trackingCode.toLowerCase() : "";
    }

    /**
     * Null when there are no events; otherwise never null, since getStatus repairs a null status.
     */
    public EventType getLastStatus() {
        if (!events.isEmpty()) {
            return events.get(events.size() - 1).getStatus();
        }

        return null;
    }

    /**
     * A RETURNED_COUNTRY anywhere in the history counts, while STOLEN, RETURNED and
     * INSPECTION_DENIED count only as the last status; with no events the result is false.
     */
    public boolean isProblematic() {
        for (int i = 0; i < events.size(); i++) {
            PackageEvent event = events.get(i);
            if (event.getStatus() == RETURNED_COUNTRY) {
                return true;
            }
        }

        EventType lastStatus = getLastStatus();
        // last events that can result in a return to sender
        return (lastStatus == STOLEN || lastStatus == RETURNED || lastStatus == INSPECTION_DENIED);
    }

    public void init() {
        // Looks up the category by categoryId through the DataManager singleton, which must be
        // usable before any constructor that calls init.
        this.category = DataManager.getInstance().findCategory(this.categoryId);
        // lowercase caching
        refreshLowerCaseFields();
        refreshLowerCaseFields();
    }

    @Override
    public String toString() {
        // Lists the stored fields and the category, but no events, codes or carrier status.
        StringBuilder sb = TextHelpers.newBuilderFromString("Package{name='");
        TextHelpers.appendChar(sb, this.name, '\'', ", tracking='");
        TextHelpers.appendChar(sb, this.trackingCode, '\'', ", description='");
        TextHelpers.appendChar(sb, this.description, '\'', ", categoryId='");
        TextHelpers.appendChar(sb, this.categoryId, '\'', ", isDelivered=");

        sb.append(this.isDelivered).append(", postedAt=").append(this.postedAt)
                .append(", createdAt=").append(this.createdAt).append(", updatedAt=").append(this.updatedAt)
                .append(", category=").append(this.category).append(", groupId='").append(this.groupId)
                .append('\'').append('}');


        return sb.toString();
    }

    @Override
    public int compareTo(Object o) {
        // Newest first: the later updatedAt, or createdAt when updatedAt is null, sorts earlier.
        // If either date is missing the two compare equal, and a non-PackageModel argument throws
        // ClassCastException.
        PackageModel otherPackage = (PackageModel) o;

        Date date1 = updatedAt == null ? createdAt : updatedAt;
        Date date2 = otherPackage.updatedAt == null ? otherPackage.createdAt : otherPackage.updatedAt;

        return (date1 == null || date2 == null) ? 0 : date2.compareTo(date1);
    }

    public enum PackageStatus {
        EMPTY,
        CORREIOS,
        WISH,
        LVS,
        UNKNOWN,

        SEQUOIA,
        SEQUOIA_TEXLOG;

        /**
         * Accepts either the digit written by toMap or the constant name; anything else, including
         * "EMPTY", returns EMPTY.
         */
        public static PackageStatus fromCode(String code) {
            switch (code) {
                case "0":
                case "CORREIOS":
                    return CORREIOS;

                case "1":
                case "WISH":
                    return WISH;

                case "2":
                case "LVS":
                    return LVS;

                case "3":
                case "UNKNOWN":
                    return UNKNOWN;

                case "SEQUOIA":
                case "4":
                    return SEQUOIA;

                case "SEQUOIA_TEXLOG":
                case "5":
                    return SEQUOIA_TEXLOG;

                default:
                    return EMPTY;
            }
        }
    }
}
