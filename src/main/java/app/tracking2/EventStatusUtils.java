package app.tracking2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import app.group.model.PackageEvent;
import app.group.model.PackageEvent.EventType;

import com.db.rastreioshare.R;

/**
 * Maps event statuses to display strings and icons. The text switch and the icon switch are
 * separate and do not cover the same set of statuses.
 */
public class EventStatusUtils {
    public static boolean initialized;

    public static String getStatusText(Context context, PackageEvent event) {
        String str;
        // event.getStatus() must not be null, because switching on a null enum throws
        // NullPointerException.
        switch (event.getStatus()) {
            case POSTED:
                str = context.getString(R.string.posted);
                break;
            case RECEIVED_BY_TRANSPORT_SERVICE:
                str = context.getString(R.string.received_by_transport_service);
                break;
            case RECEIVED_BY_COUNTRY:
                str = context.getString(R.string.received_by_country);
                break;
            case RECEIVED_BY_UNIT:
                str = context.getString(R.string.received_by_unit);
                break;
            case FOWARDED:
                str = context.getString(R.string.forwarded);
                break;
            case IN_INSPECTION:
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
            case POSTED_AFTER_TIME:
                str = context.getString(R.string.object_posted_after_time);
                break;
            case NOT_ARRIVED:
                str = context.getString(R.string.not_arrived);
                break;
            case PAYMENT_CONFIRMED:
                str = context.getString(R.string.object_payment_confirmed);
                break;
            case WAITING_PAYMENT_CONFIRMATION:
                str = context.getString(R.string.object_waiting_payment_confirmation);
                break;
            case TAXES_PAYMENT:
                str = context.getString(R.string.object_waiting_payment);
                break;
            case RETURNED_CONFIRMED:
                str = context.getString(R.string.object_returned);
                break;
            case RETURNED_CONFIRMED_ABROAD:
                str = context.getString(R.string.object_returned_country);
                break;
            case FORWARDING_PROCESS_ABROAD:
                str = context.getString(R.string.object_received_unit_export);
                break;
            // Resources here are chosen by this switch, not by matching names. For example,
            // WAITING_ORIGIN_COUNTRY shows object_recipient_refused and OUT_OF_STOCK shows
            // payment_deadline.
            case WAITING_ORIGIN_COUNTRY:
                str = context.getString(R.string.object_recipient_refused);
                break;
            case RETURNED_RELEASED:
                str = context.getString(R.string.object_authorized_return);
                break;
            case ANVISA_INSPECTION:
                str = context.getString(R.string.inspection_anvisa);
                break;
            case IMPORT_DENIED:
                str = context.getString(R.string.import_denied);
                break;
            case STOLEN:
                str = context.getString(R.string.object_stolen);
                break;
            case DAMAGED_DEFECTED:
                str = context.getString(R.string.object_received_damaged);
                break;
            case MUST_COLLECT:
                str = context.getString(R.string.object_must_collect);
                break;
            case FORWARDING_FAILED:
                str = context.getString(R.string.unattended_postman);
                break;
            case EMPTY:
                str = context.getString(R.string.not_found_on_flow);
                break;
            case IRREGULAR_NUMBERING:
                str = context.getString(R.string.irregular_numbering);
                break;
            case DELIVERY_FAILED:
                str = context.getString(R.string.delivery_failed);
                break;
            case OUT_OF_STOCK:
                str = context.getString(R.string.payment_deadline);
                break;
            default:
                // Falls back to the event's own description, capitalized
                str = event.fullDescription;
                // A null or empty description gives "". Otherwise only the first character is
                // uppercased, e.g. "in transit" becomes "In transit". Statuses without a case,
                // such as AN_EXCEPTION_OCCURRED and INSPECTION_FINISHED, end up here.
                if (TextUtils.isEmpty(str)) {
                    str = "";
                } else if (str.length() == 1) {
                    str = str.toUpperCase();
                } else {
                    str = String.valueOf(str.charAt(0)).toUpperCase() + str.substring(1);
                }
                break;
        }

        return str;
    }

    public static String getTransitDaysText(Context context, long timeDiff) {
        String str;
        // Exactly 1 uses the singular string. For example, 5 gives in_transit formatted with 5,
        // while 0 or a negative value gives "".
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
     * The view is always made visible, even when it was hidden before. status must not be null.
     */
    public static void setStatusIcon(AppCompatImageView imageView, EventType status,
                              boolean isFirstEventAfterPosted, boolean isDeveloperMode) {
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
                // isFirstEventAfterPosted only matters for POSTED. Every other status ignores it.
                if (isFirstEventAfterPosted) {
                    resId = R.drawable.ic_move_right;
                } else {
                    resId = R.drawable.ic_plane_take_off;
                }
                break;
            case IMPORT_DENIED:
            case DELIVERY_FAILED:
            case OUT_OF_STOCK:
            case FORWARDING_FAILED:
            case EMPTY:
            case IRREGULAR_NUMBERING:
            case RETURNED_RELEASED:
            case WAITING_ORIGIN_COUNTRY:
            case DAMAGED_DEFECTED:
            case RETURNED_CONFIRMED_ABROAD:
            case RETURNED_CONFIRMED:
                resId = R.drawable.ic_denied;
                break;
            case RECEIVED_BY_UNIT:
            case FORWARDING_PROCESS_ABROAD:
            case MUST_COLLECT:
                resId = R.drawable.ic_move_down;
                break;
            case NOT_ARRIVED:
            case POSTED_AFTER_TIME:
                resId = R.drawable.ic_clock;
                break;
            case STOLEN:
                resId = R.drawable.ic_thief;
                break;
            case TAXES_PAYMENT:
            case PAYMENT_CONFIRMED:
            // AN_EXCEPTION_OCCURRED has an icon here but no case in getStatusText, where it falls
            // back to the event description.
            case AN_EXCEPTION_OCCURRED:
            case WAITING_PAYMENT_CONFIRMATION:
                resId = R.drawable.ic_money;
                break;
            case INSPECTION_ARMY:
                resId = R.drawable.ic_army;
                break;
            case IN_INSPECTION:
            case ANVISA_INSPECTION:
                resId = R.drawable.ic_toxic;
                break;
            case RECEIVED_BY_TRANSPORT_SERVICE:
                resId = R.drawable.ic_truck;
                break;
            case RECEIVED_BY_COUNTRY:
                resId = R.drawable.ic_plane_arrive;
                break;
            // Statuses not listed above, such as FOWARDED and INSPECTION_FINISHED, get
            // ic_move_right.
            default:
                resId = R.drawable.ic_move_right;
                break;
        }

        SnackbarHelper.applyIcon(imageView, resId, isDeveloperMode, false);
    }

}
