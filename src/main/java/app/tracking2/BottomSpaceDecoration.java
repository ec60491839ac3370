/*
 * Adds blank space below only the last item of a RecyclerView, sized by the bottomSpacing passed
 * in, and sets every other item's offsets to zero.
 */
package app.tracking2;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BottomSpaceDecoration extends RecyclerView.ItemDecoration {

    public final int bottomSpacing;

    public BottomSpaceDecoration(int bottomSpacing) {
        this.bottomSpacing = bottomSpacing;
    }

    @Override
    public void getItemOffsets(final Rect outRect,
                  final View view,
                  final RecyclerView parent,
                  final RecyclerView.State state) {
        //We can supply forced insets for each item view here in the Rect
        super.getItemOffsets(outRect, view, parent, state);

        final int itemCount = state.getItemCount();
        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        final int position;
        if (holder != null) {
            position = holder.getAbsoluteAdapterPosition();
        } else {
            position = -1;
        }
        // The itemCount > 0 check matters. With 0 items, itemCount - 1 is -1, which equals the -1
        // used for a missing holder. With 5 items, only position 4 gets the space.
        if (itemCount > 0 && position == itemCount - 1) {
            outRect.set(0, 0, 0, bottomSpacing);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }
}
