/*
 * Browses a category tree one level at a time. Tapping a row pushes its id onto categoryStack, and
 * reloadCategories swaps the adapter's list to that level's subcategories. It then refreshes the
 * header and gives MainActivity new add-item arguments, so a new category gets the level being
 * shown as its parent. navigateUp pops the stack, and a long press offers remove or edit for
 * categories that are not built in. currentCategoryId is the shared state read by the adapter, the
 * header and the add-item arguments.
 */
package com.db.rastreioshare.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.db.rastreioshare.MainActivity;
import com.db.rastreioshare.ManageModelActivity;
import com.db.rastreioshare.R;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.material.snackbar.Snackbar;

import app.data.CategoriesFetchListener;
import app.data.DataManager;
import app.data.GroupDataManager;
import app.ui.list.CategoryAdapter;
import app.group.model.Category;
import app.ui.callbacks.BaseListFragment;
import app.ui.callbacks.CategoryConfirmListener;
import app.tracking2.HtmlMessageBuilder;
import app.tracking2.SnackbarHelper;

import java.util.Stack;

public class CategoriesFragment extends BaseListFragment
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Null stands for the top level; every other value is the id of the category whose children
     * are listed.
     */
    public String currentCategoryId = null;
    /**
     * The bottom entry "" marks the top level and is pushed on the first drill-down, and the top
     * entry is the level being shown. For example, tapping A and then B gives ["", A, B].
     */
    public final Stack<String> categoryStack = new Stack<>();

    public View currentItemView;
    public TextView categoryNameView;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_categories;
    }

    @Override
    public void onViewReady(View view) {
        SnackbarHelper.setIcon(view.findViewById(R.id.category_icon), R.drawable.ic_categories_list);
        categoryNameView = view.findViewById(R.id.category_name);
        currentItemView = view.findViewById(R.id.current_category_item);
        updateHeader();

        // Set onClicks
        view.findViewById(R.id.category_back).setOnClickListener(this);
    }

    @Override
    public RecyclerView.Adapter createAdapter(Context context) {
        return createCategoryAdapter();
    }

    public CategoryAdapter createCategoryAdapter() {
        // Building the adapter also resets currentCategoryId from the "categoryId" argument, or to
        // null when there are no arguments.
        currentCategoryId = getArguments() != null ? getArguments().getString("categoryId") : null;
        return new CategoryAdapter(DataManager.getInstance().getSubcategories(currentCategoryId), this, this);
    }

    @Override
    public boolean navigateUp() {
        // Returns false while a level remains to go back to and true once the stack is spent.
        // Tracing ["", A, B]: B is popped and A is shown (false). Then A is popped and "" becomes
        // the top level (false). Then "" is popped, leaving the stack empty (true).
        if(categoryStack.size() > 0) {
            categoryStack.pop();

            if(!categoryStack.isEmpty()) {
                currentCategoryId = categoryStack.peek();
                // The "" marker is turned back into null, so getSubcategories and updateHeader see
                // the top level.
                if (currentCategoryId.isEmpty())
                    currentCategoryId = null;
                reloadCategories();

                return false;
            }
        }

        return true;
    }

    @Override
    public void loadData() {
        // The group's data is read once, and CategoriesFetchListener receives the result on the
        // main thread.
        GroupDataManager group = DataManager.getInstance().currentGroup;
        group.dataRef
                .get()
                .addOnCompleteListener(TaskExecutors.MAIN_THREAD, new CategoriesFetchListener(group, null));
    }

    @Override
    public Bundle getAddItemArgs() {
        Bundle bundle = new Bundle();
        bundle.putInt("argument.action", ManageModelActivity.Action.ADD_CATEGORY.value);
        // The level being shown is the new category's parent. A null value means the top level.
        bundle.putString("argument.parentCategoryId", currentCategoryId);
        return bundle;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.category_back) {
            // The back control ignores navigateUp's result, so nothing happens past the top level.
            navigateUp();
            return;
        }

        // Every other clicked view is a category row that carries its id in the TAG_CATEGORY_ID
        // tag.
        currentCategoryId = (String) v.getTag(R.id.TAG_CATEGORY_ID);
        if(categoryStack.isEmpty())
            categoryStack.add("");
        categoryStack.add(currentCategoryId);
        reloadCategories();
    }

    @Override
    public boolean onLongClick(View v) {
        // While SnackbarHelper.busy is set, the long press is consumed and does nothing.
        if(SnackbarHelper.busy)
            return true;

        Category category = DataManager.getInstance()
                .findCategory((String) v.getTag(R.id.TAG_CATEGORY_ID));
        // Built-in categories cannot be edited here, so they get a snackbar instead of the options
        // dialog.
        if(!category.builtIn)
            new CategoryOptionsDialog(v.getContext(), category).create().show();
        else SnackbarHelper.make(v, R.string.static_category, Snackbar.LENGTH_SHORT).show();

        // Returning true consumes the long press, so no click is delivered after it.
        return true;
    }

    public class CategoryOptionsDialog extends HtmlMessageBuilder
            implements DialogInterface.OnClickListener {

        public final Category category;

        public CategoryOptionsDialog(Context context, Category category) {
            super(context);
            this.category = category;
            setTitle(category.name);
        }

        @Override
        public AlertDialog create() {
            String[] options = new String[]{getString(R.string.remove), getString(R.string.edit)};
            setItems(options, this);
            return super.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The indices follow the order of options in create(): 0 is remove (with confirmation),
            // 1 is edit.
            switch (which) {
                case 0:
                    // The yes and no buttons share one CategoryConfirmListener, which is given
                    // this dialog and through it the category.
                    CategoryConfirmListener listener = new CategoryConfirmListener(this);
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.are_you_sure)
                            .setPositiveButton(R.string.yes, listener)
                            .setNegativeButton(R.string.no, listener)
                            .show();
                    dialog.dismiss();
                    break;
                case 1:
                    Bundle args = new Bundle();
                    args.putInt("argument.action", ManageModelActivity.Action.EDIT_CATEGORY.value);
                    args.putString("argument.categoryId", category.id);
                    // The activity is null once the fragment is detached, and edit is then
                    // skipped.
                    if(getActivity() != null)
                        ((MainActivity) getActivity()).openManageModel(args);
                    dialog.dismiss();
                    break;
            }
        }
    }

    public final void reloadCategories() {
        // The adapter already on the RecyclerView is reused, and one is built only when none is
        // set.
        CategoryAdapter adapter = (CategoryAdapter) recyclerView.getAdapter();
        if(adapter == null) {
            adapter = createCategoryAdapter();
        }

        // The whole list is replaced and notifyDataSetChanged redraws every row.
        adapter.categories = DataManager.getInstance().getSubcategories(currentCategoryId);
        adapter.notifyDataSetChanged();
        updateHeader();
        // MainActivity's add-item arguments are updated to match the level now shown.
        if(getActivity() != null)
            ((MainActivity) getActivity()).addItemArgs = getAddItemArgs();
    }

    public final void updateHeader() {
        // The header row appears only below the top level and shows the current category's
        // sortKey; at the top level it is hidden.
        if(currentCategoryId != null) {
            currentItemView.setVisibility(View.VISIBLE);
            Category currentCategory = DataManager.getInstance().findCategory(currentCategoryId);
            categoryNameView.setText(currentCategory.sortKey);
        } else {
            currentItemView.setVisibility(View.GONE);
        }
    }
}
