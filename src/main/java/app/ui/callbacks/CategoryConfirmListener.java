package app.ui.callbacks;

import android.content.DialogInterface;

import com.db.rastreioshare.fragment.CategoriesFragment.CategoryOptionsDialog;

import app.data.DataManager;
import app.data.GroupDataManager;
import app.data.RefreshCallback;
import app.group.model.Category;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

/**
 * Confirm remove category dialog listener.
 */
public final class CategoryConfirmListener implements DialogInterface.OnClickListener {
  public final CategoryOptionsDialog fragment;

  public CategoryConfirmListener(CategoryOptionsDialog fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(DialogInterface dialog, int button) {
    if (button == DialogInterface.BUTTON_POSITIVE) {
      DataManager manager = DataManager.getInstance();
      Category category = fragment.category;
      GroupDataManager groupData = manager.currentGroup;
      // The category is removed from the local list first, and only then is the remote delete
      // started; RefreshCallback handles the delete's completion.
      groupData.removeCategory(category);
      Task<Void> deleteTask = groupData.dataRef.document(category.id).delete();
      RefreshCallback listener = new RefreshCallback(groupData);
      deleteTask.addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
    }
    // The dialog is dismissed for every button, not only the positive one.
    dialog.dismiss();
  }
}
