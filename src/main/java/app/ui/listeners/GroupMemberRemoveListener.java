/*
 * Handles the confirmation dialog for removing a member from a group. The dialog owner supplies
 * the member's store and the group. Any button dismisses the dialog.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.db.rastreioshare.ShowGroupActivity;

import app.data.DataManager;
import app.group.model.Group;
import app.group.model.Store;

public final class GroupMemberRemoveListener implements DialogInterface.OnClickListener {
    public final ShowGroupActivity.MemberActionDialog owner;

    public GroupMemberRemoveListener(ShowGroupActivity.MemberActionDialog owner){this.owner = owner;}

    @Override
    public final void onClick(DialogInterface d, int which) {
        // Only the positive button changes data.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Store store = owner.store;
            Group group = owner.group;
            // The member is removed from both the members list and the user ID list, so the two
            // stay in step before the refresh task runs with the changed group.
            group.members.remove(store);
            group.userIds.remove(store.key);
            new DataManager.RefreshTask(null).execute(group);
        }
        d.dismiss();
    }
}
