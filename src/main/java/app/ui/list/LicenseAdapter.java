/*
 * Lists license entries held as ErrorInfo objects: message is the title, hint the brief text,
 * subcode an optional drawable resource for the icon and code the value tagged on the item for the
 * shared click listener. A zero subcode hides the icon; the app icon is shown as is, while other
 * icons go through SnackbarHelper's theming with the current dark-mode flag.
 */
package app.ui.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.db.rastreioshare.R;

import app.group.model.ErrorInfo;
import app.text.TextHelpers;
import app.tracking2.ConfigUtils;
import app.tracking2.SnackbarHelper;

import java.util.List;

public class LicenseAdapter extends RecyclerView.Adapter {

    public final List<ErrorInfo> licenses;
    public final View.OnClickListener onItemClickListener;

    public LicenseAdapter(List<ErrorInfo> licenses, View.OnClickListener onItemClickListener) {
        this.licenses = licenses;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return licenses != null ? licenses.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LicenseViewHolder viewHolder = (LicenseViewHolder) holder;
        ErrorInfo license = licenses.get(position);
        viewHolder.titleView.setText(license.message);
        // Zero means no icon; VISIBLE must be set again here because a recycled holder may have
        // been hidden by an earlier entry, and INVISIBLE keeps the icon's space.
        if (license.subcode != 0) {
            viewHolder.iconView.setVisibility(View.VISIBLE);
            // The app icon drawable is set directly, skipping the themed path used for every other
            // icon.
            if (license.subcode != R.drawable.ic_app) {
                SnackbarHelper.setThemedIcon(viewHolder.iconView, license.subcode, ConfigUtils.isDarkModeEnabled(viewHolder.iconView.getContext()), true);
            } else {
                viewHolder.iconView.setImageResource(license.subcode);
            }
        } else {
            viewHolder.iconView.setVisibility(View.INVISIBLE);
        }
        viewHolder.briefView.setText(license.hint);
        // Re-tagged on each bind so a recycled view reports the code of the entry it now shows.
        viewHolder.itemView.setTag(R.id.TAG_LICENSE_ID, license.code);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = TextHelpers.inflateView(parent, R.layout.license_item, parent, false);
        RecyclerView.ViewHolder viewHolder = new LicenseAdapter.LicenseViewHolder(view);
        view.setOnClickListener(this.onItemClickListener);
        return viewHolder;
    }

    public static class LicenseViewHolder extends BaseViewHolder {

        public final TextView titleView;
        public final TextView briefView;
        public final AppCompatImageView iconView;

        public LicenseViewHolder(@NonNull View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.license_title);
            this.briefView = itemView.findViewById(R.id.license_brief);
            this.iconView = itemView.findViewById(R.id.license_icon);
        }
    }
}
