/*
 * Handles the confirmation dialog that makes a member the group owner.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.db.rastreioshare.ShowGroupActivity;

import app.data.DataManager;
import app.group.model.Group;
import app.group.model.Store;

public final class GroupRoleChangeListener implements DialogInterface.OnClickListener {
    public final ShowGroupActivity.MemberActionDialog owner;

    public GroupRoleChangeListener(ShowGroupActivity.MemberActionDialog owner){this.owner = owner;}

    @Override
    public final void onClick(DialogInterface d, int which) {
        // On the positive button, the owner field is set to the member store's key and a refresh
        // task runs with the group. Any button dismisses the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Store store = owner.store;
            Group group = owner.group;
            group.owner = store.key;
            new DataManager.RefreshTask(null).execute(group);
        }
        d.dismiss();
    }
}
