/*
 * Shows tracked packages with name, optional category, last event, date, hour, days in transit and
 * a status icon, narrowed by a status filter and a text query. allPackages is the full list and
 * visiblePackages the one the RecyclerView reads; filter() rebuilds filteredPackages from
 * allPackages using the current filter field and query, then points visiblePackages at it and
 * notifies. Changing the filter field alone does not refresh anything; filter() has to run
 * afterwards. Item views carry the tracking code as a tag for the shared click and long-click
 * listeners.
 */
package app.ui.list;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.db.rastreioshare.R;

import app.group.model.Category;
import app.group.model.PackageEvent;
import app.group.model.PackageModel;
import app.text.TextHelpers;
import app.tracking2.ConfigUtils;
import app.tracking2.EventStatusUtils;
import app.tracking2.SnackbarHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PackageAdapter extends RecyclerView.Adapter {

    /**
     * Reused across filter() calls: it is cleared and refilled in place, and after the first call
     * visiblePackages is this same instance.
     */
    public final List<PackageModel> filteredPackages = new ArrayList<>();
    public final View.OnClickListener onItemClickListener;
    public final View.OnLongClickListener onItemLongClickListener;
    public List<PackageModel> allPackages;
    /**
     * Starts as the same list as allPackages, so until filter() runs every package is shown
     * regardless of the filter field's initial PENDING value.
     */
    public List<PackageModel> visiblePackages;
    /**
     * Both formats take their patterns from string resources and the device's default locale, and
     * are built once per adapter instead of on each bind.
     */
    public final DateFormat dateFormat;
    public final DateFormat hourFormat;
    public PackageFilter filter = PackageFilter.PENDING;
    /**
     * Holds the last non-empty query in lower case, or an empty string when the last query was
     * empty.
     */
    public String query = "";

    public PackageAdapter(Context context, List<PackageModel> packages, View.OnClickListener onItemClickListener, View.OnLongClickListener onItemLongClickListener) {
        this.allPackages = packages;
        this.onItemClickListener = onItemClickListener;
        this.onItemLongClickListener = onItemLongClickListener;
        this.visiblePackages = packages;
        this.dateFormat = new SimpleDateFormat(context.getString(R.string.date_format_only_date_min), Locale.getDefault());
        this.hourFormat = new SimpleDateFormat(context.getString(R.string.date_format_only_hour), Locale.getDefault());
    }

    @Override
    public int getItemCount() {
        return this.visiblePackages.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PackageAdapter.PackageViewHolder viewHolder = (PackageAdapter.PackageViewHolder) holder;
        PackageModel pkg = this.visiblePackages.get(position);

        viewHolder.nameView.setText(pkg.name);
        // The tracking code tag is how the shared click listeners identify the package behind a
        // row.
        viewHolder.itemView.setTag(R.id.TAG_TRACKING_CODE, pkg.trackingCode);

        Category category = pkg.category;
        // Visibility is set in both branches because holders are recycled; a row without a
        // category would otherwise keep the previous package's category showing.
        if (category == null) {
            viewHolder.categoryView.setVisibility(View.GONE);
        } else {
            viewHolder.categoryView.setVisibility(View.VISIBLE);
            // The category label shows the category's sortKey field.
            viewHolder.categoryView.setText(category.sortKey);
        }

        PackageEvent lastEvent = pkg.getLastEvent();
        // With an event, the four detail views are made visible again in case a recycled holder
        // hid them; without one they are GONE, the status reads no_information and a question-mark
        // icon replaces the status icon.
        if (lastEvent != null) {
            viewHolder.locationView.setVisibility(View.VISIBLE);
            viewHolder.dateView.setVisibility(View.VISIBLE);
            viewHolder.hourView.setVisibility(View.VISIBLE);
            viewHolder.inTransitView.setVisibility(View.VISIBLE);

            String statusText = EventStatusUtils.getStatusText(viewHolder.itemView.getContext(), lastEvent);
            viewHolder.lastEventTypeView.setText(statusText);
            viewHolder.locationView.setText(lastEvent.location);
            viewHolder.dateView.setText(dateFormat.format(lastEvent.timestamp));
            viewHolder.hourView.setText(hourFormat.format(lastEvent.timestamp));
            // Days in transit come from the package, not the event; EventStatusUtils turns the
            // count into display text.
            viewHolder.inTransitView.setText(EventStatusUtils.getTransitDaysText(viewHolder.inTransitView.getContext(), pkg.getDaysInTransit()));
            EventStatusUtils.setStatusIcon(viewHolder.statusIconView, pkg.getLastStatus(), pkg.postedInDeviceCountry, ConfigUtils.isDarkModeEnabled(viewHolder.statusIconView.getContext()));
        } else {
            viewHolder.locationView.setVisibility(View.GONE);
            viewHolder.dateView.setVisibility(View.GONE);
            viewHolder.hourView.setVisibility(View.GONE);
            viewHolder.inTransitView.setVisibility(View.GONE);
            viewHolder.lastEventTypeView.setText(R.string.no_information);
            SnackbarHelper.setIconResource(viewHolder.statusIconView, R.drawable.ic_question);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = TextHelpers.inflateView(parent, R.layout.package_item, parent, false);
        RecyclerView.ViewHolder viewHolder = new PackageViewHolder(view);
        view.setOnClickListener(this.onItemClickListener);
        viewHolder.itemView.setOnLongClickListener(this.onItemLongClickListener);
        return viewHolder;
    }

    /**
     * Rebuilds the visible list from allPackages. An empty query keeps every package that passes
     * matchesFilter; otherwise the query is lower-cased with the default locale and a package must
     * match it and pass the filter. For example, with filter DELIVERED and query "Box", a
     * delivered, unarchived package whose lowerName contains "box" is kept, while the same package
     * when archived is dropped. A null query throws on isEmpty.
     */
    public void filter(String query) {

        if (query.isEmpty()) {
            this.query = "";
            this.filteredPackages.clear();

            for (PackageModel pkg : allPackages) {
                if (matchesFilter(pkg)) {
                    this.filteredPackages.add(pkg);
                }
            }
        } else {
            this.query = query.toLowerCase();
            this.filteredPackages.clear();

            for (PackageModel pkg : allPackages) {
                // A package matches if its tracking code, name or last location contains the
                // query. Each of these is compared through its lowerCase field on the model.
                boolean visible = pkg.lowerTrackingCode.contains(this.query) || pkg.lowerName.contains(this.query) || pkg.lowerLastLocation.contains(this.query);

                Category category = pkg.category;

                // The category's searchKey is checked only when no package field matched, so the
                // category can widen the results but never narrow them.
                if (!visible && category != null) {
                    String queryDisplayName = category.searchKey;
                    Log.d("PackagesAdapter", new StringBuilder().append("queryDisplayName: ").append(queryDisplayName).append(", query: ").append(query).toString());
                    visible |= queryDisplayName.contains(this.query);
                }

                if (visible && matchesFilter(pkg)) {
                    this.filteredPackages.add(pkg);
                }
            }
        }

        // Pointing visiblePackages at the rebuilt list and notifying come after the loop;
        // notifyDataSetChanged then rebinds every row from the new contents.
        this.visiblePackages = this.filteredPackages;
        this.notifyDataSetChanged();
    }

    /**
     * Decides membership by status alone. Archived packages appear only under ARCHIVED and ALL; a
     * package that is both delivered and problematic passes both DELIVERED and LOST; ALL reaches
     * the default branch and accepts everything.
     */
    public boolean matchesFilter(PackageModel pkg) {
        switch (this.filter) {
            case PENDING:
                return !pkg.isDelivered && !pkg.isProblematic() && !pkg.isArchived;
            case DELIVERED:
                return pkg.isDelivered && !pkg.isArchived;
            case LOST:
                return pkg.isProblematic() && !pkg.isArchived;
            case ARCHIVED:
                return pkg.isArchived;
            default:
                return true;
        }
    }

    public enum PackageFilter {
        PENDING,
        DELIVERED,
        ARCHIVED,
        LOST,
        ALL
    }

    public static class PackageViewHolder extends BaseViewHolder {

        public final TextView nameView;
        public final TextView locationView;
        public final TextView dateView;
        public final TextView hourView;
        public final TextView lastEventTypeView;
        public final AppCompatImageView statusIconView;
        public final TextView inTransitView;
        public final TextView categoryView;

        public PackageViewHolder(@NonNull View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.pi_name);
            this.locationView = itemView.findViewById(R.id.pi_location);
            this.statusIconView = itemView.findViewById(R.id.pi_ic_status);
            this.lastEventTypeView = itemView.findViewById(R.id.pi_last_event_type);
            this.dateView = itemView.findViewById(R.id.pi_date);
            this.hourView = itemView.findViewById(R.id.pi_hour);
            this.inTransitView = itemView.findViewById(R.id.pi_in_transit);
            this.categoryView = itemView.findViewById(R.id.pi_category);
        }
    }
}
