/*
 * Lists settings entries with a title and subtitle, tagging each item view with the entry's action
 * so one shared click listener can tell which setting was picked.
 */
package app.ui.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.db.rastreioshare.R;

import app.group.model.SettingsItem;
import app.text.TextHelpers;

import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter {

    public final List<SettingsItem> settings;
    public final View.OnClickListener onItemClickListener;

    public SettingsAdapter(List<SettingsItem> settings, View.OnClickListener onItemClickListener) {
        this.settings = settings;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no binding is ever requested for it.
        return settings != null ? settings.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SettingsViewHolder viewHolder = (SettingsViewHolder) holder;
        SettingsItem setting = settings.get(position);
        viewHolder.titleView.setText(setting.label);
        viewHolder.descriptionView.setText(setting.subtitle);
        // Re-tagged on every bind so a recycled view carries the action of the entry it now shows,
        // not an earlier one.
        viewHolder.itemView.setTag(R.id.TAG_SETTINGS_ACTION, setting.action);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = TextHelpers.inflateView(parent, R.layout.settings_item, parent, false);
        SettingsViewHolder viewHolder = new SettingsViewHolder(view);
        // One listener is shared by all rows and set once when the view is created, since it does
        // not depend on the entry.
        view.setOnClickListener(this.onItemClickListener);
        return viewHolder;
    }

    public static class SettingsViewHolder extends BaseViewHolder {

        public final TextView titleView;
        public final TextView descriptionView;

        public SettingsViewHolder(@NonNull View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.settings_title);
            this.descriptionView = itemView.findViewById(R.id.settings_description);
        }
    }
}
