/*
 * Exercises the group screen as its owner: listing members and roles, sharing an invite, removing
 * a member, handing over ownership, leaving and deleting. setUp writes a group with two members to
 * Firestore, reloads the user's groups until the group is cached and opens ShowGroupActivity on
 * it. Tests act through ScreenHelper's list and dialog helpers and check the group document
 * through stored.
 */
package com.db.rastreioshare;

import static com.db.rastreioshare.AppTestSupport.*;
import static com.db.rastreioshare.ScreenHelper.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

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

/** A group's members with their roles, invite, the owner's member actions, leave, delete. */
@RunWith(RobolectricTestRunner.class)
public class ShowGroupActivityTest {

    static final String ANA = "ana@example.com", BOB = "bob@example.com";
    final DataManager data = DataManager.getInstance();
    String me;
    Group group;
    ShowGroupActivity screen;

    /** The signed-in user owns "Family", with Ana and Bob as members. */
    @Before
    public void setUp() {
        reset();
        me = signUp();
        initData();
        group = new Group("Family", me);
        for (String member : new String[]{ANA, BOB}) {
            // Each member's name is the first three letters of the e-mail ("ana", "bob"), and the
            // e-mail is also added to userIds.
            group.members.add(new Store("", member.substring(0, 3), member, null));
            group.userIds.add(member);
        }
        FirebaseFirestore.getInstance().collection("groups").document(group.id).set(group.toMap());
        // The screen must not open before DataManager has the group, or it would open on an
        // unknown id.
        data.loadUserGroups(null);
        waitFor(() -> data.findGroup(group.id) != null);
        screen = launch(ShowGroupActivity.class,
                new Intent(context(), ShowGroupActivity.class).putExtra("argument.groupId", group.id));
        idle();
    }

    @Test
    public void membersWithRolesAndInvite() {
        String admin = screen.getString(R.string.admin), member = screen.getString(R.string.member);
        List<List<String>> rows = rows(screen.membersList);
        assertEquals(3, rows.size());
        assertTrue(rows.containsAll(List.of(List.of("ana", ANA, member), List.of("bob", BOB, member))));
        // The owner's own row has an empty name and the admin label.
        assertTrue(rows.contains(List.of("", me, admin)));
        // For the owner, the leave button reads "remove".
        assertEquals(screen.getString(R.string.remove), screen.leaveButton.getText().toString());

        screen.findViewById(R.id.show_group_invite).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(screen)) != null);
        // The started intent is a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = next[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        List<?> tokens = (List<?>) stored().get("tokens");
        // Inviting stores exactly one new token, and the shared text ends with a link holding the
        // group id and that token.
        assertEquals(1, tokens.size());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                " https://tracker.example/invite?id=" + group.id + "&token=" + tokens.get(0)));
    }

    @Test
    public void ownerRemovesMemberHandsOnOwnershipThenLeaves() {
        memberRow(BOB).performClick();
        assertEquals(List.of(screen.getString(R.string.show_group_remove_member),
                screen.getString(R.string.show_group_make_owner)), items());
        // Item 0 removes the member. The test waits for both the Firestore write and the list
        // dropping from three rows to two.
        choose(0);
        confirm();
        waitFor(() -> !stored().get("users").toString().contains(BOB));
        waitFor(() -> screen.membersList.getAdapter().getItemCount() == 2);

        memberRow(ANA).performClick();
        // Item 1 makes Ana owner; afterwards the button switches to "exit group" and the signed-in
        // user becomes a plain member.
        choose(1);
        confirm();
        waitFor(() -> ANA.equals(stored().get("owner")));
        waitFor(() -> screen.getString(R.string.exit_group).equals(screen.leaveButton.getText().toString()));
        assertEquals(Group.Role.MEMBER, data.getUserRole(screen.group));
        // Bob, removed earlier, now resolves to no role in this group.
        assertEquals(Group.Role.UNSET, data.resolveRole(new Store("", "Bob", BOB, null), screen.group));

        // A member has no actions on the others.
        Object shown = dialog();
        memberRow(ANA).performClick();
        // A member's click on another row opens no dialog, so the latest dialog stays the same
        // object.
        assertSame(shown, dialog());

        screen.leaveButton.performClick();
        confirm();
        waitFor(screen::isFinishing);
        // Leaving as a member removes only the signed-in user, which leaves Ana alone.
        assertEquals(List.of(ANA), stored().get("users"));
    }

    @Test
    public void ownerDeletesGroup() {
        // For the owner, leaving deletes the whole group: the document is gone and the local cache
        // no longer has it.
        screen.leaveButton.performClick();
        confirm();
        waitFor(screen::isFinishing);
        assertNull(stored());
        assertNull(data.findGroup(group.id));
    }

    /**
     * Finds the row by its e-mail view, because names are empty or shortened; it throws if no row
     * matches.
     */
    private android.view.View memberRow(String email) {
        for (int i = 0; i < screen.membersList.getAdapter().getItemCount(); i++) {
            android.view.View row = row(screen.membersList, i);
            if (email.equals(((TextView) row.findViewById(R.id.user_email)).getText().toString())) return row;
        }
        throw new AssertionError(email);
    }

    private Map<String, Object> stored() {
        return FirebaseFirestore.getInstance().collection("groups").document(group.id).get()
                .getResult().getData();
    }
}
