/*
 * Lists categories by name and, on newer Android versions, colours built-in ones differently from
 * the others. Each item view is tagged with its category id, which the shared click and long-click
 * listeners read to know which category was touched.
 */
package app.ui.list;

import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.db.rastreioshare.R;

import app.group.model.Category;
import app.text.TextHelpers;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter {

    public final View.OnClickListener onItemClickListener;
    public final View.OnLongClickListener onItemLongClickListener;
    /**
     * Not final, so callers can swap in a new list; nothing in this adapter notifies the
     * RecyclerView when that happens.
     */
    public List<Category> categories;

    public CategoryAdapter(List<Category> categories, View.OnClickListener onItemClickListener, View.OnLongClickListener onItemLongClickListener) {
        this.categories = categories;
        this.onItemClickListener = onItemClickListener;
        this.onItemLongClickListener = onItemLongClickListener;
    }

    @Override
    public int getItemCount() {
        return categories != null ? categories.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
        Category category = categories.get(position);
        viewHolder.nameView.setText(category.name);

        // Theme colours are resolved only on API 23 and later; on older versions setTextColor is
        // never called and the text keeps the colour from the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TypedValue typedValue = new TypedValue();
            // Built-in categories use the theme's opaqueColor attribute and the others
            // inverseColor; resolveRefs is true, so typedValue.data holds the final colour value
            // rather than a reference to another resource.
            viewHolder.nameView.getContext().getTheme().resolveAttribute(category.builtIn ? R.attr.opaqueColor: R.attr.inverseColor, typedValue, true);
            int color = typedValue.data;
            viewHolder.nameView.setTextColor(color);
        }

        // Set on every bind, since a recycled holder would otherwise still carry the id of the
        // category it showed before.
        viewHolder.itemView.setTag(R.id.TAG_CATEGORY_ID, category.id);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = TextHelpers.inflateView(parent, R.layout.category_item, parent, false);
        CategoryViewHolder viewHolder = new CategoryViewHolder(view);
        view.setOnClickListener(this.onItemClickListener);
        viewHolder.itemView.setOnLongClickListener(this.onItemLongClickListener);
        return viewHolder;
    }

    public static class CategoryViewHolder extends BaseViewHolder {

        public final TextView nameView;

        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.ci_name);
        }
    }
}
