/*
 * Handles the confirmation for leaving a group on the group screen. The role is captured when the
 * dialog is built, but the group is read from the owning screen only at click time, so the
 * decision uses the role as it was when the prompt opened.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.db.rastreioshare.ShowGroupActivity;

import app.data.DataManager;
import app.group.model.Group;

public final class LeaveGroupConfirmListener implements DialogInterface.OnClickListener {
    public final ShowGroupActivity owner;
    public final Group.Role role;
    public LeaveGroupConfirmListener(ShowGroupActivity owner, Group.Role role){
        this.owner = owner;
        this.role = role;
    }
    @Override
    public final void onClick(DialogInterface d, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Confirming as owner deletes the whole group, while any other role only leaves it.
            // Non-positive buttons just dismiss.
            if (role == Group.Role.OWNER) {
                DataManager.getInstance().removeGroup(owner.group);
            } else {
                DataManager.getInstance().removeUserFromGroup(owner.group);
            }
        }
        d.dismiss();
    }
}
