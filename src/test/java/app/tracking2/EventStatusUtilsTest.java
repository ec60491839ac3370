/*
 * Checks the text and icon that EventStatusUtils shows for classified events. The text helper
 * builds an event on a Correios-style code from a description only and asks getStatusText for it.
 * The icon helper calls setStatusIcon and reads back the drawable's resource id through
 * Robolectric's shadow. Statuses the app covers get its string resources, and the rest show their
 * own description with a capital first letter.
 */
package app.tracking2;

import static app.group.model.PackageEvent.EventType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;

import com.db.rastreioshare.R;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.group.model.PackageEvent;
import app.group.model.PackageEvent.EventType;
import app.group.model.PackageModel;

/** The text and icon shown for classified events. */
@RunWith(RobolectricTestRunner.class)
public class EventStatusUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String text(String description) {
        // Location and details are empty, so only the description decides the classification.
        PackageEvent event = new PackageEvent(new Date(), "", description, "",
                new PackageModel("LB123456789BR", "Parcel", null, ""));
        return EventStatusUtils.getStatusText(context, event);
    }

    private int icon(AppCompatImageView view, EventType status, boolean postedInDeviceCountry) {
        EventStatusUtils.setStatusIcon(view, status, postedInDeviceCountry, false);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void classifiedEventsShowTheAppsTextOthersTheirOwn() {
        assertEquals(context.getString(R.string.posted), text("Objeto postado"));
        assertEquals(context.getString(R.string.delivered), text("Objeto entregue ao destinatário"));
        assertEquals(context.getString(R.string.forwarded), text("Objeto encaminhado"));
        assertEquals(context.getString(R.string.object_stolen), text("Objeto roubado"));
        assertEquals(context.getString(R.string.object_waiting_payment), text("Aguardando pagamento"));
        // Unknown and uncovered statuses show their description with a capital first letter.
        assertEquals("Texto qualquer", text("texto qualquer"));
        assertEquals("Liberado sem tributação", text("liberado sem tributação"));
        // One letter is capitalised too, and an empty description stays empty without failing.
        assertEquals("X", text("x"));
        assertEquals("", text(""));
    }

    @Test
    public void iconsGroupTheStatuses() {
        AppCompatImageView view = new AppCompatImageView(context);
        // Starts hidden to show that setStatusIcon makes the view visible.
        view.setVisibility(View.GONE);
        assertEquals(R.drawable.ic_box_ok, icon(view, DELIVERED, false));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(R.drawable.ic_motorcycle, icon(view, IN_DELIVERY, true));
        // The POSTED icon depends on postedInDeviceCountry: take-off when false, move-right when
        // true.
        assertEquals(R.drawable.ic_plane_take_off, icon(view, POSTED, false));
        assertEquals(R.drawable.ic_move_right, icon(view, POSTED, true));
        // Problem statuses share one icon, and the status name in the message shows which one
        // failed.
        for (EventType problem : new EventType[]{RETURNED, USER_REFUSED, DELIVERY_FAILED, INSPECTION_DENIED}) {
            assertEquals(problem.name(), R.drawable.ic_denied, icon(view, problem, false));
        }
        for (EventType money : new EventType[]{WAITING_PAYMENT, WAITING_PAYMENT_NO_TRIBUTES, PAYMENT_CONFIRMED}) {
            assertEquals(money.name(), R.drawable.ic_money, icon(view, money, false));
        }
        assertEquals(R.drawable.ic_move_down, icon(view, MUST_COLLECT, false));
        assertEquals(R.drawable.ic_clock, icon(view, NOT_ARRIVE, false));
        assertEquals(R.drawable.ic_toxic, icon(view, INSPECTION_ANVISA, false));
        assertEquals(R.drawable.ic_plane_arrive, icon(view, RECEIVED_BRAZIL, false));
        // FORWARDED and UNKNOWN share the move-right icon.
        assertEquals(R.drawable.ic_move_right, icon(view, FORWARDED, false));
        assertEquals(R.drawable.ic_move_right, icon(view, UNKNOWN, false));
        // None of the calls above, all made with false, set a tint.
        assertNull(ImageViewCompat.getImageTintList(view));
        EventStatusUtils.setStatusIcon(view, STOLEN, false, true);
        assertEquals(Color.WHITE, ImageViewCompat.getImageTintList(view).getDefaultColor());
        assertEquals(R.drawable.ic_thief, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
