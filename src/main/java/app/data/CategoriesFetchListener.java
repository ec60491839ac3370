/*
 * Rebuilds a GroupDataManager's category tree when a Firestore query for category documents
 * completes. On success it replaces manager.categories with the fetched documents plus a fixed set
 * of built-in categories. It then collects the parentless ones into orphanCategories, links each
 * category to its children by parentId, sorts both lists and rebuilds categoryKeys from the sorted
 * list before notifying the manager. On failure the shared lists are left as they were and only a
 * warning is logged; the optional callback runs in both cases.
 */
package app.data;

import android.util.Log;

import com.db.rastreioshare.R;

import app.group.model.Category;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Collections;
import java.util.List;

/**
 * Fetch categories listener.
 */
public final class CategoriesFetchListener implements OnCompleteListener {
  public final GroupDataManager manager;
  public final DataManager.OnDoneListener callback;

  public CategoriesFetchListener(GroupDataManager manager, DataManager.OnDoneListener callback) {
    this.manager = manager;
    this.callback = callback;
  }

  @Override
  public final void onComplete(Task task) {
    if (task.isSuccessful() && task.getResult() != null) {
      List<DocumentSnapshot> documents = ((QuerySnapshot) task.getResult()).getDocuments();
      // Clearing first means each successful fetch replaces the list rather than appending to it,
      // and the built-in categories below are added again every time.
      manager.categories.clear();

      for (DocumentSnapshot document : documents) {
        // Documents with no data are skipped rather than turned into Category objects.
        if (document.getData() != null) {
          Category category = new Category(document.getId(), document.getData());
          manager.categories.add(category);
        }
      }

      // Hardcoded defaults.
      manager.categories.add(new Category("1",
          manager.context.getString(R.string.category_electronics), null, true));
      // The third argument is the parent id, so "1.1" hangs under "1" and "1.1.1" under "1.1",
      // putting accessories three levels deep; entries with a null parent become roots.
      manager.categories.add(new Category("1.1",
          manager.context.getString(R.string.category_cellphone), "1", true));
      manager.categories.add(new Category("1.1.1",
          manager.context.getString(R.string.category_accessory), "1.1", true));
      manager.categories.add(new Category("1.3",
          manager.context.getString(R.string.category_tv), "1", true));
      manager.categories.add(new Category("1.4",
          manager.context.getString(R.string.category_media_streaming), "1", true));
      manager.categories.add(new Category("2",
          manager.context.getString(R.string.category_vehicles), null, true));
      manager.categories.add(new Category("2.1",
          manager.context.getString(R.string.category_tools), "2", true));
      manager.categories.add(new Category("2.2",
          manager.context.getString(R.string.category_parts), "2", true));
      manager.categories.add(new Category("3",
          manager.context.getString(R.string.category_house), null, true));
      manager.categories.add(new Category("4",
          manager.context.getString(R.string.category_sports_and_fitness), null, true));
      manager.categories.add(new Category("5",
          manager.context.getString(R.string.category_games), null, true));
      manager.categories.add(new Category("6",
          manager.context.getString(R.string.category_computing), null, true));
      manager.categories.add(new Category("7",
          manager.context.getString(R.string.category_musical_instruments), null, true));
      manager.categories.add(new Category("8",
          manager.context.getString(R.string.category_jewelery_and_watches), null, true));
      manager.categories.add(new Category("9",
          manager.context.getString(R.string.category_books_magazines_comics), null, true));
      manager.categories.add(new Category("10",
          manager.context.getString(R.string.category_health), null, true));
      manager.categories.add(new Category("11",
          manager.context.getString(R.string.category_party), null, true));
      manager.categories.add(new Category("12",
          manager.context.getString(R.string.category_shoes_clothes_bags), null, true));
      manager.categories.add(new Category("13",
          manager.context.getString(R.string.category_toys_hobbies), null, true));
      manager.categories.add(new Category("14",
          manager.context.getString(R.string.category_art_stationery), null, true));
      manager.categories.add(new Category("15",
          manager.context.getString(R.string.category_antiques_collections), null, true));

      // Roots are taken from the full list, fetched and built-in alike; if no fetched document is
      // parentless, this yields the fifteen built-in roots "1" to "15".
      manager.orphanCategories.clear();
      for (Category c1 : manager.categories) {
        if (c1.parentId == null) {
          manager.orphanCategories.add(c1);
        }
      }
      // Every pair is checked, so this is quadratic in the category count; a child joins the
      // category whose id equals its parentId, and the contains check keeps it from being added
      // twice. With the defaults, "1" gets "1.1", "1.3" and "1.4", "1.1" gets "1.1.1", and "2"
      // gets "2.1" and "2.2".
      for (Category c1 : manager.categories) {
        for (Category c2 : manager.categories) {
          if (c1.id.equals(c2.parentId) && !c1.children.contains(c2)) {
            c1.children.add(c2);
            c1.cachedChildCount = -1;
          }
        }
      }
      // Compute sort keys before sorting.
      for (Category category : manager.categories) {
        category.updateSortKeys();
      }
      // The sort uses Category's own ordering, and categoryKeys is filled only after it so its
      // entries line up index for index with the sorted categories.
      Collections.sort(manager.categories);

      manager.categoryKeys.clear();
      for (Category category : manager.categories) {
        manager.categoryKeys.add(category.sortKey);
      }
      // orphanCategories holds the same Category objects but is a separate list, so it needs its
      // own sort.
      Collections.sort(manager.orphanCategories);

      // Listeners are notified only on success, and only once both lists and the keys have been
      // rebuilt.
      manager.notifyChanged();
    } else {
      Log.w("GroupDataManager", "Error getting categories.", task.getException());
    }
    // The callback runs whether or not the fetch succeeded, so whoever waits on it is released
    // even after a failure.
    if (callback != null) {
      callback.onDone();
    }
  }
}
