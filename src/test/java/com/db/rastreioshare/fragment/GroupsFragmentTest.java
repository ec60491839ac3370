/*
 * Tests the groups screen in MainActivity. setUp signs up, keeps the address as me, loads data and
 * opens the screen. Groups are made through ManageModelActivity or written straight to Firestore
 * and then refreshed. The tests check rows as name and role, the main screen's group spinner, the
 * long-press options for owner and member, and the group document read back with stored.
 * DataManager's groups, groupsById and currentGroupId are the shared state that the screen, the
 * spinner and the assertions all read.
 */
package com.db.rastreioshare.fragment;

import static com.db.rastreioshare.AppTestSupport.*;
import static com.db.rastreioshare.ScreenHelper.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import com.db.rastreioshare.MainActivity;
import com.db.rastreioshare.ManageModelActivity;
import com.db.rastreioshare.R;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import app.data.DataManager;
import app.group.model.Group;
import app.group.model.Store;

/** The user's groups with the user's role; create, switch, remove, leave. */
@RunWith(RobolectricTestRunner.class)
public class GroupsFragmentTest {

    /**
     * The shared singleton; assertions read its group state directly.
     */
    final DataManager data = DataManager.getInstance();
    String me;
    MainActivity main;
    GroupsFragment fragment;

    @Before
    public void setUp() {
        reset();
        me = signUp();
        initData();
        main = launch(MainActivity.class);
        main.findViewById(R.id.main_groups).performClick();
        idle();
        fragment = (GroupsFragment) main.currentFragment;
    }

    @Test
    public void createSwitchAndRemove() {
        main.findViewById(R.id.main_add_item).performClick();
        Intent add = nextStarted(main);
        // Groups use action 4 to add and action 5 to edit.
        assertEquals(4, add.getIntExtra("argument.action", -1));
        ManageModelActivity form = launch(ManageModelActivity.class, add);
        EditText name = form.findViewById(R.id.group_name);
        name.setText(main.getString(R.string.my_objects)); // the own list's name is refused
        form.findViewById(R.id.save_item).performClick();
        // A refused name sets the invalid-value error and leaves the form open, so there is
        // nothing to wait for.
        assertEquals(main.getString(R.string.error_field_invalid_value), name.getError().toString());
        name.setText("Family");
        save(form);
        // The saved group is the only one, owned by me, and its row shows the admin role.
        Group group = data.groups.get(0);
        assertEquals(me, stored(group).get("owner"));
        assertEquals(List.of(List.of("Family", main.getString(R.string.admin))), rows(fragment.recyclerView));

        // The spinner on the main screen switches groups; position 0 is the user's own list.
        assertEquals(2, main.groupSpinner.getCount());
        // Selecting index 1 makes the group current asynchronously, hence the wait. Index 0 sets
        // currentGroupId to an empty string, not null.
        main.groupSpinner.setSelection(1);
        waitFor(() -> group.id.equals(data.currentGroupId));
        assertSame(data.groupsById.get(group.id), data.currentGroup);
        main.groupSpinner.setSelection(0);
        waitFor(() -> data.currentGroupId.isEmpty());

        // The options: make active, unset, then remove (the owner's).
        row(fragment.recyclerView, "Family").performLongClick();
        assertEquals(List.of(main.getString(R.string.turn_group_active),
                main.getString(R.string.remove), main.getString(R.string.edit)), items());
        // Making a group active takes effect at once and moves the spinner to it. The next long
        // press then offers unset_active_group in that slot.
        choose(0);
        assertEquals(group.id, data.currentGroupId);
        assertEquals(1, main.groupSpinner.getSelectedItemPosition());
        row(fragment.recyclerView, "Family").performLongClick();
        assertEquals(main.getString(R.string.unset_active_group), items().get(0));
        choose(0);
        assertEquals("", data.currentGroupId);
        row(fragment.recyclerView, "Family").performLongClick();
        // For the owner, edit is the third option, and renaming updates the stored name.
        choose(2);
        Intent edit = nextStarted(main);
        assertEquals(5, edit.getIntExtra("argument.action", -1));
        form = launch(ManageModelActivity.class, edit);
        ((EditText) form.findViewById(R.id.group_name)).setText("Home");
        save(form);
        assertEquals("Home", stored(group).get("name"));
        row(fragment.recyclerView, "Home").performLongClick();
        // Confirming remove deletes the group document and empties the list.
        choose(1);
        confirm();
        assertEquals(List.of(), rows(fragment.recyclerView));
        assertNull(stored(group));
    }

    @Test
    public void memberMayOnlyLeave() {
        // The group is owned by another address and written straight to Firestore. Refresh picks
        // it up, and its row shows the member role.
        Group group = new Group("Work", "boss@example.com");
        group.members.add(new Store("", "Boss", "boss@example.com", null));
        group.userIds.add("boss@example.com");
        FirebaseFirestore.getInstance().collection("groups").document(group.id).set(group.toMap());
        fragment.onRefresh();
        waitFor(() -> !data.groups.isEmpty());
        assertEquals(List.of(List.of("Work", main.getString(R.string.member))), rows(fragment.recyclerView));

        row(fragment.recyclerView, "Work").performLongClick();
        // A member is offered make-active and exit_group, with no remove or edit.
        assertEquals(List.of(main.getString(R.string.turn_group_active),
                main.getString(R.string.exit_group)), items());
        choose(1);
        confirm();
        waitFor(() -> data.groups.isEmpty());
        // Leaving drops the group locally, and the stored users list keeps only the owner.
        assertEquals(List.of("boss@example.com"), stored(group).get("users"));
        assertEquals(List.of(), rows(fragment.recyclerView));
    }

    private static void save(ManageModelActivity form) {
        form.findViewById(R.id.save_item).performClick();
        waitFor(form::isFinishing);
    }

    private static Map<String, Object> stored(Group group) {
        // getData returns null for a missing document, which is how a removed group shows up.
        return FirebaseFirestore.getInstance().collection("groups").document(group.id).get()
                .getResult().getData();
    }
}
