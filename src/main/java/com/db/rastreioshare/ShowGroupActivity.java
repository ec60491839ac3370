/*
 * Shows one group, found by the id in the intent, and keeps it current through DataManager's
 * refresh listeners. onCreate binds the cached group and then reads the group document from
 * Firestore again, so that GroupFetchListener can update the data. onStateChanged looks the group
 * up by id again and rebinds, or closes the screen once the group is gone. Clicks on the invite
 * button, the leave button and member rows all arrive in onClick. The owner's actions on a member
 * go through MemberActionDialog and a second confirmation.
 */
package com.db.rastreioshare;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.DataManager;
import app.data.GroupFetchListener;
import app.group.model.Group;
import app.group.model.Store;
import app.ui.list.UserAdapter;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.GroupMemberRemoveListener;
import app.ui.listeners.GroupRoleChangeListener;
import app.ui.listeners.LeaveGroupConfirmListener;
import app.ui.listeners.ShareInviteCallback;

/**
 * A group's members and their roles: invite members, and for the owner act on a member; leave or
 * delete the group.
 */
public class ShowGroupActivity extends BaseActivity
        implements View.OnClickListener, DataManager.StateListener {

    public Group group;
    public View rootView;
    public RecyclerView membersList;
    public TextView leaveButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_group);

        // With no matching group, for example because of a missing or stale id, the screen closes
        // before any view is bound. The return keeps onCreate from registering listeners or
        // starting the fetch.
        group = DataManager.getInstance().findGroup(getIntent().getStringExtra("argument.groupId"));
        if (group == null) {
            finish();
            return;
        }
        setTitle(group.name);

        rootView = findViewById(R.id.show_group_root);
        membersList = findViewById(R.id.show_group_members);
        membersList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        leaveButton = findViewById(R.id.show_group_leave);
        leaveButton.setOnClickListener(this);
        findViewById(R.id.show_group_invite).setOnClickListener(this);
        // The screen binds from the cached copy first, so it is not empty while the fetch runs.
        bindGroup();

        DataManager dataManager = DataManager.getInstance();
        // Registration lasts until onDestroy rather than onStop, so the screen keeps rebinding
        // while it is in the background.
        if (!dataManager.refreshListeners.contains(this)) {
            dataManager.refreshListeners.add(this);
        }
        // The group's document is read again, and the listeners then show it.
        dataManager.firestore.collection("groups").document(group.id).get()
                .addOnCompleteListener(new GroupFetchListener(dataManager, group, null));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DataManager.getInstance().refreshListeners.remove(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation just closes the screen.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStateChanged(boolean newData) {
        // The groups are rebuilt on reload; a group that is gone (left or deleted) closes this
        // screen.
        group = DataManager.getInstance().findGroup(group.id);
        if (group == null) {
            finish();
            return;
        }
        bindGroup();
    }

    public final void bindGroup() {
        // A new adapter is built on every bind from the current group's members. Member rows then
        // reach onClick through its last branch, carrying their key in TAG_USER_EMAIL.
        membersList.setAdapter(new UserAdapter(group, group.members, this));
        leaveButton.setText(DataManager.getInstance().getUserRole(group) == Group.Role.OWNER
                ? R.string.remove : R.string.exit_group);
    }

    @Override
    public void onClick(View v) {
        DataManager dataManager = DataManager.getInstance();
        int id = v.getId();
        if (id == R.id.show_group_invite) {
            // Progress is shown before the invite-token task starts; the callback is given this
            // screen.
            showProgress();
            new DataManager.InviteTokenTask(new ShareInviteCallback(this)).execute(group);
        } else if (id == R.id.show_group_leave) {
            // The owner deletes the group, a member leaves it.
            LeaveGroupConfirmListener listener = new LeaveGroupConfirmListener(this, dataManager.getUserRole(group));
            new AlertDialog.Builder(this)
                    .setMessage(R.string.are_you_sure)
                    .setPositiveButton(R.string.yes, listener)
                    .setNegativeButton(R.string.no, listener)
                    .show();
        } else if (dataManager.getUserRole(group) == Group.Role.OWNER) {
            // A member's row: the owner may act on the other members.
            String key = (String) v.getTag(R.id.TAG_USER_EMAIL);
            // A row whose key matches opens the dialog, except the owner's own row. A null tag
            // never matches because store.key.equals is checked first. The loop does not stop at a
            // match, so duplicate keys would open one dialog each.
            for (Store store : group.members) {
                if (store.key.equals(key) && !key.equals(dataManager.currentUserInfo.key)) {
                    new MemberActionDialog(this, store, group).show();
                }
            }
        }
    }

    /**
     * A member's options for the owner: 0 removes the member, 1 makes them the owner; each asks
     * first.
     */
    public static class MemberActionDialog extends AlertDialog.Builder
            implements DialogInterface.OnClickListener {

        public final Store store;
        public final Group group;

        public MemberActionDialog(Context context, Store store, Group group) {
            super(context);
            this.store = store;
            this.group = group;
            setTitle(store.name);
            // The builder itself is the item listener, so the chosen index arrives in onClick
            // below.
            setItems(new String[]{context.getString(R.string.show_group_remove_member),
                    context.getString(R.string.show_group_make_owner)}, this);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Any index other than 0 chooses the role change. The listener is given this builder,
            // which carries the store and the group.
            DialogInterface.OnClickListener listener = which == 0
                    ? new GroupMemberRemoveListener(this) : new GroupRoleChangeListener(this);
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.are_you_sure)
                    .setPositiveButton(R.string.yes, listener)
                    .setNegativeButton(R.string.no, listener)
                    .show();
            // The options dialog closes while the confirmation dialog stays open.
            dialog.dismiss();
        }
    }
}
