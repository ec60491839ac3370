/*
 * Reads screen content for test assertions without relying on layout. List rows are produced by
 * binding a fresh view holder from the adapter, and views are flattened into their texts in
 * depth-first order. Dialog helpers work on the latest dialog Robolectric tracks and idle the main
 * looper after acting on it.
 */
package com.db.rastreioshare;

import static com.db.rastreioshare.AppTestSupport.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.data.DataManager;

/** Reads the lists, dialogs and snackbars of the app's screens for the tests. */
public final class ScreenHelper {

    private ScreenHelper() {}

    /** Each row of the list, bound by its adapter, as the texts it shows. */
    public static List<List<String>> rows(RecyclerView list) {
        List<List<String>> rows = new ArrayList<>();
        // Iterates the adapter's item count, not the laid-out children, so rows outside the
        // visible area are included.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) rows.add(texts(row(list, i)));
        return rows;
    }

    /**
     * Creates and binds a new holder for the position, outside the RecyclerView, so the returned
     * view is never attached to it. Clicks reach whatever listeners the adapter sets while
     * binding.
     */
    public static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The row whose first text is the given one. */
    public static View row(RecyclerView list, String first) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // A row with no TextView fails here with IndexOutOfBoundsException rather than being
            // skipped.
            if (texts(row).get(0).equals(first)) return row;
        }
        throw new AssertionError("no row " + first);
    }

    /**
     * A parent's own text comes before its children's, in child order; a view with no TextView
     * gives an empty list.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static AlertDialog dialog() {
        // The cast requires the latest dialog to be an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The items the latest dialog lists. */
    public static List<String> items() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < dialog().getListView().getCount(); i++) {
            items.add(dialog().getListView().getItemAtPosition(i).toString());
        }
        return items;
    }

    public static void choose(int item) {
        // Clicks with no item view, passing the index as both position and id.
        dialog().getListView().performItemClick(null, item, item);
        idle();
    }

    /** Presses "yes" on the latest (confirmation) dialog. */
    public static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
