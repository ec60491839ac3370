/*
 * Lists the user's groups straight from DataManager.groups. A tap opens ShowGroupActivity for the
 * tapped group's id, and a long press opens an options dialog whose entries depend on the user's
 * role. loadData asks DataManager to load the user's groups. navigateUp always returns true
 * because the list is flat.
 */
package com.db.rastreioshare.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.db.rastreioshare.MainActivity;
import com.db.rastreioshare.ManageModelActivity;
import com.db.rastreioshare.R;
import com.db.rastreioshare.ShowGroupActivity;

import app.data.DataManager;
import app.ui.list.GroupAdapter;
import app.group.model.Group;
import app.ui.callbacks.BaseListFragment;
import app.ui.callbacks.GroupActionListener;
import app.tracking2.HtmlMessageBuilder;
import app.tracking2.SnackbarHelper;

public class GroupsFragment extends BaseListFragment
        implements View.OnClickListener, View.OnLongClickListener {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_list_items;
    }

    @Override
    public boolean navigateUp() {
        // There are no nested levels, so there is never anything left to go back through.
        return true;
    }

    @Override
    public RecyclerView.Adapter createAdapter(Context context) {
        return createGroupAdapter();
    }

    public GroupAdapter createGroupAdapter() {
        // The adapter wraps the DataManager list itself rather than a snapshot of it.
        return new GroupAdapter(DataManager.getInstance().groups, this, this);
    }

    @Override
    public void loadData() {
        DataManager.getInstance()
                .loadUserGroups(null);
    }

    @Override
    public Bundle getAddItemArgs() {
        Bundle bundle = new Bundle();
        bundle.putInt("argument.action", ManageModelActivity.Action.ADD_GROUP.value);
        return bundle;
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        // The group id from the row's TAG_GROUP_ID tag travels in the intent extras under
        // "argument.groupId".
        bundle.putString("argument.groupId", (String) v.getTag(R.id.TAG_GROUP_ID));

        Intent intent = new Intent(v.getContext(), ShowGroupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public boolean onLongClick(View v) {
        // While SnackbarHelper.busy is set, the long press is consumed and does nothing.
        if(SnackbarHelper.busy)
            return true;

        Group group = DataManager.getInstance()
                .findGroup((String) v.getTag(R.id.TAG_GROUP_ID));
        new GroupOptionsDialog(v.getContext(), group).create().show();
        return true;
    }

    public class GroupOptionsDialog extends HtmlMessageBuilder
            implements DialogInterface.OnClickListener {

        public final Group group;

        /**
         * Set each time create() runs, from the DataManager's answer for this group.
         */
        public Group.Role role;

        public GroupOptionsDialog(Context context, Group group) {
            super(context);
            this.group = group;
            setTitle(group.name);
        }

        @Override
        public AlertDialog create() {
            int turnActiveText;
            String[] options;

            role = DataManager.getInstance().getUserRole(group);
            String currentGroupId = DataManager.getInstance().currentGroupId;
            // The label reads "unset" only when this group is the current one; a null or empty
            // current id counts as no active group.
            turnActiveText = !TextUtils.isEmpty(currentGroupId) && group.id.equals(currentGroupId) ? R.string.unset_active_group : R.string.turn_group_active;

            // Owners get toggle, remove and edit, and others get toggle and exit. Index 1 is
            // therefore remove for owners and exit for others, and index 2 exists only for owners.
            options = role == Group.Role.OWNER ? new String[]{
                            getString(turnActiveText),
                            getString(R.string.remove),
                            getString(R.string.edit),
            } : new String[]{getString(turnActiveText), getString(R.string.exit_group)};

            setItems(options, this);
            return super.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 1:
                    // Both remove and exit go through the same confirmation, with yes and no
                    // handled by a GroupActionListener that is given this dialog.
                    GroupActionListener listener = new GroupActionListener(this);
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.are_you_sure)
                            .setPositiveButton(R.string.yes, listener)
                            .setNegativeButton(R.string.no, listener)
                            .show();
                    dialog.dismiss();
                    break;
                case 2:
                    Bundle args = new Bundle();
                    args.putInt("argument.action", ManageModelActivity.Action.EDIT_GROUP.value);
                    args.putString("argument.groupId", group.id);
                    if(getActivity() != null)
                        ((MainActivity) getActivity()).openManageModel(args);
                    dialog.dismiss();
                    break;
                case 0:
                    // When the group is already current, 0L is passed; otherwise the group's
                    // hashCode() is passed.
                    if(group.id.equals(DataManager.getInstance().currentGroupId)) {
                        DataManager.getInstance().selectGroupByHash(0L);
                    } else {
                        DataManager.getInstance().selectGroupByHash(group.hashCode());
                    }
                    break;
            }
        }
    }
}
