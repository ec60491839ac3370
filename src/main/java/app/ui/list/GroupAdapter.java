/*
 * Lists groups with each group's name, the signed-in user's role in it and a mark on the group
 * that is currently selected. The selected id is copied from DataManager when the adapter is built
 * and again, through GroupObserver, on each whole-data change notification, so the mark moves only
 * after notifyDataSetChanged. Item views are tagged with the group id for the shared click and
 * long-click listeners.
 */
package app.ui.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.db.rastreioshare.R;

import app.data.DataManager;
import app.group.model.Group;
import app.text.TextHelpers;

import java.util.List;

public class GroupAdapter extends RecyclerView.Adapter {

    public final View.OnClickListener onItemClickListener;
    public final View.OnLongClickListener onItemLongClickListener;
    public final List<Group> groups;
    /**
     * Never null after construction: a missing current group is stored as the empty string, which
     * matches only a group whose id is itself empty.
     */
    public String currentGroupId;

    public GroupAdapter(List<Group> groups, View.OnClickListener onItemClickListener, View.OnLongClickListener onItemLongClickListener) {
        this.groups = groups;
        this.onItemClickListener = onItemClickListener;
        this.onItemLongClickListener = onItemLongClickListener;
        this.currentGroupId = DataManager.getInstance().currentGroupId;
        if (this.currentGroupId == null) {
            this.currentGroupId = "";
        }
        // Without this observer currentGroupId would stay at the value read in the constructor and
        // the mark would never follow a new selection.
        registerAdapterDataObserver(new GroupObserver(this));
    }

    public static class GroupObserver extends RecyclerView.AdapterDataObserver {

        public final GroupAdapter adapter;

        public GroupObserver(GroupAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Only the whole-data callback is overridden, so item or range notifications leave
         * currentGroupId unchanged.
         */
        @Override
        public void onChanged() {
            this.adapter.currentGroupId = DataManager.getInstance().currentGroupId;
            if (this.adapter.currentGroupId == null) {
                this.adapter.currentGroupId = "";
            }
        }
    }

    @Override
    public int getItemCount() {
        return groups != null ? groups.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Derives a long id from the hash of the group's id string; with a null list it returns 0,
        // though getItemCount then reports no positions.
        return groups != null ? groups.get(position).id.hashCode() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        GroupAdapter.GroupViewHolder viewHolder = (GroupAdapter.GroupViewHolder) holder;
        Group group = groups.get(position);
        viewHolder.nameView.setText(group.name);
        DataManager dataManager = DataManager.getInstance();
        String roleText;
        // The role is that of currentUserInfo in this group; OWNER shows the admin label, MEMBER
        // the member label and any other result an empty string, which also clears text left by a
        // recycled row.
        switch (dataManager.resolveRole(dataManager.currentUserInfo, group)) {
            case OWNER: {
                roleText = holder.itemView.getContext().getString(R.string.admin);
                break;
            }
            case MEMBER: {
                roleText = holder.itemView.getContext().getString(R.string.member);
                break;
            }
            default: {
                roleText = "";
            }
        }
        viewHolder.roleView.setText(roleText);
        // INVISIBLE keeps the mark's space in the layout; equals is called on currentGroupId,
        // which is never null, so a null group id just hides the mark.
        viewHolder.currentMarkView.setVisibility(currentGroupId.equals(group.id) ? View.VISIBLE : View.INVISIBLE);
        viewHolder.itemView.setTag(R.id.TAG_GROUP_ID, group.id);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = TextHelpers.inflateView(parent, R.layout.group_item, parent, false);
        RecyclerView.ViewHolder viewHolder = new GroupViewHolder(view);
        view.setOnClickListener(this.onItemClickListener);
        viewHolder.itemView.setOnLongClickListener(this.onItemLongClickListener);
        return viewHolder;
    }

    public static class GroupViewHolder extends BaseViewHolder {

        public final View currentMarkView;
        public final TextView nameView;
        public final TextView roleView;

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.group_name);
            this.roleView = itemView.findViewById(R.id.group_role);
            this.currentMarkView = itemView.findViewById(R.id.current_group_mark);
        }
    }
}
