package app.ui.callbacks;

import android.content.DialogInterface;

import com.db.rastreioshare.fragment.CategoriesFragment.CategoryOptionsDialog;

import app.tracking.base.data.CategoryDeleteListener;
import app.data.DataManager;
import app.data.GroupDataManager;
import app.group.model.Category;
import d.c.b.b.m.e0;
import d.c.b.b.m.h_2;
import d.c.b.b.m.j_2;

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
      GroupDataManager groupData = manager.currentGroupData;
      // The category is removed from the local list first, and only then is the remote delete
      // started; CategoryDeleteListener handles the delete's completion.
      groupData.removeCategory(category);
      h_2<Void> deleteTask = groupData.categoriesRef.c(category.id).b();
      CategoryDeleteListener listener = new CategoryDeleteListener(groupData);
      e0 task = (e0) deleteTask;
      task.d(j_2.a, listener);
    }
    // The dialog is dismissed for every button, not only the positive one.
    dialog.dismiss();
  }
}
