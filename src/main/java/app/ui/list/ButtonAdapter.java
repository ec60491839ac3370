/*
 * Shows a row of icon buttons, each built from a pair of an action and a drawable resource id.
 * Binding sets the icon and stores the action as a tag on the item view, so the one shared click
 * listener can read R.id.TAG_BUTTON_ACTION to tell which button was pressed.
 */
package app.ui.list;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.db.rastreioshare.R;

import app.text.TextHelpers;

import java.util.List;

public class ButtonAdapter extends RecyclerView.Adapter {

    /**
     * In each pair, first holds the action and second the drawable resource id of its icon; the
     * list is kept by reference, not copied.
     */
    public final List<Pair<ButtonAction, Integer>> buttons;
    public final View.OnClickListener onItemClickListener;

    public ButtonAdapter(List<Pair<ButtonAction, Integer>> buttons, View.OnClickListener onItemClickListener) {
        this.buttons = buttons;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never asked for a position.
        return buttons != null ? buttons.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ButtonViewHolder viewHolder = (ButtonViewHolder) holder;
        Pair<ButtonAction, Integer> button = buttons.get(position);
        viewHolder.iconView.setImageResource(button.second);
        // The tag is rewritten on every bind because holders are recycled; a stale tag would
        // report the action of whichever button last used this view.
        viewHolder.itemView.setTag(R.id.TAG_BUTTON_ACTION, button.first);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = TextHelpers.inflateView(parent, R.layout.tv_button_item, parent, false);
        RecyclerView.ViewHolder viewHolder = new ButtonViewHolder(view);
        // The same listener instance is attached to every item and learns the action only from the
        // tag set in onBindViewHolder.
        view.setOnClickListener(this.onItemClickListener);
        return viewHolder;
    }

    public static class ButtonViewHolder extends BaseViewHolder {

        public final AppCompatImageView iconView;

        public ButtonViewHolder(@NonNull View itemView) {
            super(itemView);
            this.iconView = itemView.findViewById(R.id.tv_button_icon);
        }
    }

    public enum ButtonAction {
        PACKAGES,
        CATEGORIES,
        USER,
        SETTINGS,
        GROUPS,
        REFRESH,
        EDIT,
        DELETE,
        SHARE,
        OPEN_SITE,
        SELECT,
        COPY
    }
}
