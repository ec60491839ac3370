/*
 * Lists the events of one package as a timeline, reading the list from its last element to its
 * first. Each row gets optional details, date and hour formatted with patterns from string
 * resources, location, status text and a status icon, and the connector line is hidden on the
 * final row. Rows have no click handling.
 */
package app.ui.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.db.rastreioshare.R;

import app.group.model.PackageEvent;
import app.group.model.PackageModel;
import app.text.TextHelpers;
import app.tracking2.ConfigUtils;
import app.tracking2.EventStatusUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class PackageEventAdapter extends RecyclerView.Adapter {

    /**
     * Kept for postedInDeviceCountry, which each event's status icon needs.
     */
    public final PackageModel packageRef;
    /**
     * Taken from pkg.events once at construction; if the package later gets a different list
     * object, this adapter still shows the old one.
     */
    public final List<PackageEvent> events;
    public final DateFormat dateFormat;
    public final DateFormat hourFormat;

    public PackageEventAdapter(Context context, PackageModel pkg) {
        this.events = pkg.events;
        this.dateFormat = new SimpleDateFormat(context.getString(R.string.date_format_only_date_min), Locale.getDefault());
        this.hourFormat = new SimpleDateFormat(context.getString(R.string.date_format_only_hour), Locale.getDefault());
        this.packageRef = pkg;
    }

    @Override
    public int getItemCount() {
        return events != null ? events.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PackageEventAdapter.PackageEventViewHolder viewHolder = (PackageEventAdapter.PackageEventViewHolder) holder;
        // Positions are reversed: with three events, position 0 shows events.get(2) and position 2
        // shows events.get(0), and position 2 is the row where isLastEvent is true.
        boolean isLastEvent = position == this.events.size() - 1;
        PackageEvent event = this.events.get(this.events.size() - 1 - position);

        // GONE when details are null or empty, so rows without details take no space; it is set on
        // every bind because holders are recycled.
        viewHolder.detailsView.setVisibility(TextUtils.isEmpty(event.displayDetails) ? View.GONE : View.VISIBLE);
        viewHolder.detailsView.setText(event.displayDetails);
        viewHolder.dateView.setText(dateFormat.format(event.timestamp));
        viewHolder.hourView.setText(hourFormat.format(event.timestamp));
        viewHolder.locationView.setText(event.location);
        String statusText = EventStatusUtils.getStatusText(viewHolder.itemView.getContext(), event);
        viewHolder.typeView.setText(statusText);
        // The connector is hidden on the bottom row, which has no row below it; INVISIBLE keeps
        // its space so that row's layout matches the others.
        viewHolder.timelineView.setVisibility(isLastEvent ? View.INVISIBLE : View.VISIBLE);

        // The icon depends on the event status, packageRef.postedInDeviceCountry and the dark-mode setting.
        EventStatusUtils.setStatusIcon(viewHolder.iconView, event.getStatus(), packageRef.postedInDeviceCountry, ConfigUtils.isDarkModeEnabled(viewHolder.iconView.getContext()));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = TextHelpers.inflateView(parent, R.layout.package_event_item, parent, false);
        return new PackageEventAdapter.PackageEventViewHolder(view);
    }

    public static class PackageEventViewHolder extends BaseViewHolder {

        public final TextView detailsView;
        public final TextView dateView;
        public final TextView hourView;
        public final TextView locationView;
        public final TextView typeView;
        public final AppCompatImageView iconView;
        public final View timelineView;

        public PackageEventViewHolder(@NonNull View itemView) {
            super(itemView);
            this.detailsView = itemView.findViewById(R.id.package_event_details);
            this.dateView = itemView.findViewById(R.id.package_event_date);
            this.hourView = itemView.findViewById(R.id.package_event_hour);
            this.locationView = itemView.findViewById(R.id.package_event_location);
            this.typeView = itemView.findViewById(R.id.package_event_type);
            this.iconView = itemView.findViewById(R.id.package_event_icon);
            this.timelineView = itemView.findViewById(R.id.events_timeline);

            // A TextView with marquee ellipsizing scrolls only while selected, so both views are
            // selected once here rather than on every bind.
            locationView.setSelected(true);
            typeView.setSelected(true);
        }
    }
}
