/*
 * Lists the users of one group with name, key shown in the email field, and role in that group.
 * The role comes from DataManager.resolveRole for each user against the group passed to the
 * constructor, and each row is tagged with the user's key under R.id.TAG_USER_EMAIL for the shared
 * click listener.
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
import app.group.model.Store;
import app.text.TextHelpers;

import java.util.List;
import java.util.Objects;

public class UserAdapter extends RecyclerView.Adapter {

    public final List<Store> users;
    public final View.OnClickListener onItemClickListener;
    /**
     * Needed at bind time to resolve roles; a null group makes onBindViewHolder throw
     * NullPointerException from Objects.requireNonNull.
     */
    public final Group group;

    public UserAdapter(Group group, List<Store> users, View.OnClickListener onItemClickListener) {
        this.users = users;
        this.group = group;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return users != null ? users.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UserViewHolder viewHolder = (UserViewHolder) holder;
        Store user = users.get(position);
        viewHolder.nameView.setText(user.name);
        // The key field serves both as the displayed email and as the tag value set below.
        viewHolder.emailView.setText(user.key);
        String roleText;
        // OWNER maps to the admin label, MEMBER to the member label and any other role to an empty
        // string, which also clears text left by a recycled row.
        switch (DataManager.getInstance().resolveRole(user, Objects.requireNonNull(this.group))) {
            case OWNER: {
                roleText = viewHolder.itemView.getContext().getString(R.string.admin);
                break;
            }
            case MEMBER: {
                roleText = viewHolder.itemView.getContext().getString(R.string.member);
                break;
            }
            default: {
                roleText = "";
            }
        }
        viewHolder.roleView.setText(roleText);
        viewHolder.itemView.setTag(R.id.TAG_USER_EMAIL, user.key);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = TextHelpers.inflateView(parent, R.layout.user_item, parent, false);
        RecyclerView.ViewHolder viewHolder = new UserViewHolder(view);
        view.setOnClickListener(this.onItemClickListener);
        return viewHolder;
    }

    /**
     * A non-static inner class, so each holder keeps a reference to the UserAdapter that created
     * it and can only be built through an adapter instance.
     */
    public class UserViewHolder extends BaseViewHolder {

        public final TextView nameView;
        public final TextView emailView;
        public final TextView roleView;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.user_name);
            this.emailView = itemView.findViewById(R.id.user_email);
            this.roleView = itemView.findViewById(R.id.user_role);
        }
    }
}
