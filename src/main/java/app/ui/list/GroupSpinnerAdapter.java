/*
 * Feeds a spinner with a fixed first entry followed by the given groups, so a position n above 0
 * maps to groups.get(n - 1); with three groups getCount is 4 and position 3 returns the third
 * group.
 */
package app.ui.list;

import android.content.Context;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.db.rastreioshare.R;

import app.group.model.Group;

import java.util.List;

public class GroupSpinnerAdapter extends ArrayAdapter {

    public final List<Group> groups;

    public GroupSpinnerAdapter(@NonNull Context context, List<Group> groups) {
        super(context, R.layout.group_spinner_item);
        setDropDownViewResource(R.layout.group_spinner_dropdown_item);
        this.groups = groups;
    }

    @Override
    public int getCount() {
        return this.groups.size() + 1;
    }

    @Nullable
    @Override
    public Object getItem(int position) {
        // Row 0 is a new Group built from the my_objects string and an empty string, created
        // afresh on every call.
        return position == 0
                ? new Group(getContext().getString(R.string.my_objects), "")
                : this.groups.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Row 0 reports 0; the others use the Group object's own hashCode, not its id.
        return position == 0
                ? 0
                : this.groups.get(position - 1).hashCode();
    }
}
