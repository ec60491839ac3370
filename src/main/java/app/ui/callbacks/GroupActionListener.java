/*
 * Confirm handler for the group options dialog: an owner's confirmation deletes the whole group,
 * while any other role only removes the user from it. Other buttons do nothing else, and the
 * dialog is dismissed in every case.
 */
package app.ui.callbacks;

import android.content.DialogInterface;

import com.db.rastreioshare.fragment.GroupsFragment.GroupOptionsDialog;

import app.data.DataManager;
import app.group.model.Group;

/**
 * Remove group or user dialog listener.
 */
public final class GroupActionListener implements DialogInterface.OnClickListener {
  public final GroupOptionsDialog fragment;

  public GroupActionListener(GroupOptionsDialog fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(DialogInterface dialog, int button) {
    if (button == DialogInterface.BUTTON_POSITIVE) {
      if (fragment.role == Group.Role.OWNER) {
        DataManager.getInstance().removeGroup(fragment.group);
      } else {
        DataManager.getInstance().removeUserFromGroup(fragment.group);
      }
    }
    dialog.dismiss();
  }
}
