/*
 * Turns a package event's status into display text and a status icon. getStatusText maps statuses
 * to localized strings, and the rest fall back to the event's own description. getTransitDaysText
 * picks the singular or plural day-count string. setStatusIcon picks a drawable for a status. It
 * then hands that drawable, together with the dark-mode flag, to SnackbarHelper.applyIcon. The two
 * switches are kept separately, so a status can have an icon case without a text case, or the
 * reverse.
 */
package app.tracking2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import app.group.model.PackageEvent;
import app.group.model.PackageEvent.EventType;

import com.db.rastreioshare.R;

public class EventStatusUtils {
    public static boolean notificationChannelCreated;

    /**
     * Switching on an enum that is null throws NullPointerException, so event.getStatus() must not
     * return null here. Each listed status reads its text from the string resources of the context
     * passed in.
     */
    public static String getStatusText(Context context, PackageEvent event) {
        String str;
        switch (event.getStatus()) {
            case POSTED:
                str = context.getString(R.string.posted);
                break;
            case WITH_TRANSPORT_SERVICE:
                str = context.getString(R.string.received_by_transport_service);
                break;
            case RECEIVED_BRAZIL:
                str = context.getString(R.string.received_by_country);
                break;
            case RECEIVED:
                str = context.getString(R.string.received_by_unit);
                break;
            case FORWARDED:
                str = context.getString(R.string.forwarded);
                break;
            case INSPECTION:
                str = context.getString(R.string.inspection);
                break;
            case INSPECTION_ARMY:
                str = context.getString(R.string.inspection_army);
                break;
            case INSPECTION_FINISHED:
                str = context.getString(R.string.inspection_finished);
                break;
            case IN_DELIVERY:
                str = context.getString(R.string.in_delivery);
                break;
            case DELIVERED:
                str = context.getString(R.string.delivered);
                break;
            case POSTED_AFTER_MAX_TIME:
                str = context.getString(R.string.object_posted_after_time);
                break;
            case NOT_ARRIVE:
                str = context.getString(R.string.not_arrived);
                break;
            case PAYMENT_CONFIRMED:
                str = context.getString(R.string.object_payment_confirmed);
                break;
            case WAITING_PAYMENT_CONFIRMATION:
                str = context.getString(R.string.object_waiting_payment_confirmation);
                break;
            case WAITING_PAYMENT:
                str = context.getString(R.string.object_waiting_payment);
                break;
            case RETURNED:
                str = context.getString(R.string.object_returned);
                break;
            case RETURNED_COUNTRY:
                str = context.getString(R.string.object_returned_country);
                break;
            case RECEIVED_EXPORT_UNIT_ORIGIN_COUNTRY:
                str = context.getString(R.string.object_received_unit_export);
                break;
            case USER_REFUSED:
                str = context.getString(R.string.object_recipient_refused);
                break;
            case AUTHORIZED_RETURN:
                str = context.getString(R.string.object_authorized_return);
                break;
            case INSPECTION_ANVISA:
                str = context.getString(R.string.inspection_anvisa);
                break;
            case INSPECTION_DENIED:
                str = context.getString(R.string.import_denied);
                break;
            case STOLEN:
                str = context.getString(R.string.object_stolen);
                break;
            case RECEIVED_DAMAGED:
                str = context.getString(R.string.object_received_damaged);
                break;
            case MUST_COLLECT:
                str = context.getString(R.string.object_must_collect);
                break;
            case UNATTENDED:
                str = context.getString(R.string.unattended_postman);
                break;
            case NOT_FOUND_ON_FLOW:
                str = context.getString(R.string.not_found_on_flow);
                break;
            case IRREGULAR_NUMBERING:
                str = context.getString(R.string.irregular_numbering);
                break;
            case DELIVERY_FAILED:
                str = context.getString(R.string.delivery_failed);
                break;
            case PAYMENT_DEADLINE:
                str = context.getString(R.string.payment_deadline);
                break;
            // The statuses handled in the switch never use fullDescription, even when it is set.
            default:
                // Falls back to the event's own description, capitalized
                str = event.fullDescription;
                // A null or empty description gives "". Otherwise only the first character is
                // uppercased, e.g. "in transit" becomes "In transit". Statuses without a case,
                // such as WAITING_PAYMENT_NO_TRIBUTES and NO_TRIBUTES, end up here.
                if (TextUtils.isEmpty(str)) {
                    str = "";
                } else if (str.length() == 1) {
                    // String.toUpperCase() uses the default locale, so the case mapping of the
                    // first letter follows the device's language settings.
                    str = str.toUpperCase();
                } else {
                    str = String.valueOf(str.charAt(0)).toUpperCase() + str.substring(1);
                }
                break;
        }

        return str;
    }

    /**
     * timeDiff is passed as the format argument. For example, 1 uses in_transit_single with 1, 3
     * uses in_transit with 3, and 0 or any negative value gives an empty string rather than a
     * resource.
     */
    public static String getTransitDaysText(Context context, long timeDiff) {
        String str;
        if (timeDiff == 1) {
            str = context.getString(R.string.in_transit_single, timeDiff);
        } else if (timeDiff > 1) {
            str = context.getString(R.string.in_transit, timeDiff);
        } else {
            str = "";
        }

        return str;
    }

    /**
     * The view is made visible before the icon is chosen, so a view hidden earlier always shows
     * again once this is called. Because status is switched on, it must not be null.
     */
    public static void setStatusIcon(AppCompatImageView imageView, EventType status,
                              boolean postedInDeviceCountry, boolean darkMode) {
        imageView.setVisibility(View.VISIBLE);

        int resId;
        switch (status) {
            case IN_DELIVERY:
                resId = R.drawable.ic_motorcycle;
                break;
            case DELIVERED:
                resId = R.drawable.ic_box_ok;
                break;
            case POSTED:
                // postedInDeviceCountry only matters for POSTED. Every other status ignores it.
                if (postedInDeviceCountry) {
                    resId = R.drawable.ic_move_right;
                } else {
                    resId = R.drawable.ic_plane_take_off;
                }
                break;
            // These outcomes all share the ic_denied drawable: denial, failed delivery, missed
            // deadline, returns, refusals and damage.
            case INSPECTION_DENIED:
            case DELIVERY_FAILED:
            case PAYMENT_DEADLINE:
            case UNATTENDED:
            case NOT_FOUND_ON_FLOW:
            case IRREGULAR_NUMBERING:
            case AUTHORIZED_RETURN:
            case USER_REFUSED:
            case RECEIVED_DAMAGED:
            case RETURNED_COUNTRY:
            case RETURNED:
                resId = R.drawable.ic_denied;
                break;
            // These statuses share ic_move_down, while RECEIVED_BRAZIL gets its own plane-arrival
            // icon further down.
            case RECEIVED:
            case RECEIVED_EXPORT_UNIT_ORIGIN_COUNTRY:
            case MUST_COLLECT:
                resId = R.drawable.ic_move_down;
                break;
            // Both late or missing arrival statuses share the clock icon.
            case NOT_ARRIVE:
            case POSTED_AFTER_MAX_TIME:
                resId = R.drawable.ic_clock;
                break;
            case STOLEN:
                resId = R.drawable.ic_thief;
                break;
            case WAITING_PAYMENT:
            case PAYMENT_CONFIRMED:
            // WAITING_PAYMENT_NO_TRIBUTES has an icon here but no case in getStatusText, where it
            // falls back to the event description.
            case WAITING_PAYMENT_NO_TRIBUTES:
            case WAITING_PAYMENT_CONFIRMATION:
                resId = R.drawable.ic_money;
                break;
            case INSPECTION_ARMY:
                resId = R.drawable.ic_army;
                break;
            case INSPECTION:
            case INSPECTION_ANVISA:
                resId = R.drawable.ic_toxic;
                break;
            case WITH_TRANSPORT_SERVICE:
                resId = R.drawable.ic_truck;
                break;
            case RECEIVED_BRAZIL:
                resId = R.drawable.ic_plane_arrive;
                break;
            // Statuses not listed above, such as FORWARDED and INSPECTION_FINISHED, get
            // ic_move_right.
            default:
                resId = R.drawable.ic_move_right;
                break;
        }

        // Only the drawable id and darkMode change with the inputs, and the last argument is
        // always false.
        SnackbarHelper.applyIcon(imageView, resId, darkMode, false);
    }

}
