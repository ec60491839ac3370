/*
 * Checks that a signed-in second user can join an existing group through an invite-link token, and
 * fails with a wrong one. setUp signs the owner up, writes the group with one token straight to
 * Firestore and then switches to a fresh user. open launches MainActivity with the link's extras
 * and confirms the join dialog, and stored reads the group document back.
 */
package com.db.rastreioshare;

import static com.db.rastreioshare.AppTestSupport.*;
import static com.db.rastreioshare.ScreenHelper.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import app.data.DataManager;
import app.group.model.Group;
import stubserver.StubServer;

/** A second user joins the owner's group from an invite link (enterInGroup). */
@RunWith(RobolectricTestRunner.class)
public class JoinGroupTest {

    final DataManager data = DataManager.getInstance();
    String owner;
    Group group;

    /** The owner creates a group with an invite token and signs out; a second user signs up. */
    @Before
    public void setUp() throws Exception {
        startServer("{\"parcels\": {}}");
        reset();
        owner = signUp();
        // The owner needs DataManager initialised so the group's creator is a signed-in user.
        initData();
        group = new Group("Family", owner);
        group.inviteTokens.add("token-1");
        FirebaseFirestore.getInstance().collection("groups").document(group.id).set(group.toMap());
        // The second reset signs the owner out and empties DataManager, so the joining user starts
        // with no groups cached.
        reset();
        signUp();
        initData();
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void joinsFromInviteLink() {
        MainActivity main = open("token-1");
        Intent[] next = new Intent[1];
        // The array lets the condition keep the intent it polled, because nextStarted hands each
        // intent out only once.
        waitFor(() -> (next[0] = nextStarted(main)) != null);
        assertEquals(ShowGroupActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(group.id, next[0].getStringExtra("argument.groupId"));
        assertEquals(Group.Role.MEMBER, data.getUserRole(data.findGroup(group.id)));
        // The joiner is appended after the owner, so the list order is owner first.
        assertEquals(List.of(owner, data.currentUserInfo.key), stored().get("users"));
        assertEquals(List.of(), stored().get("tokens")); // the token is used up
        // usersData is keyed by user key; the joiner's entry has an empty name because signUp sets
        // no display name.
        assertEquals("", ((Map<?, ?>) ((Map<?, ?>) stored().get("usersData")) // no display name
                .get(data.currentUserInfo.key)).get("name"));
    }

    @Test
    public void wrongTokenFails() {
        MainActivity main = open("token-2");
        String fail = main.getString(R.string.enter_in_group_fail);
        waitFor(() -> texts(main.getWindow().getDecorView()).contains(fail));
        assertNull(nextStarted(main));
        // After a failed join the group is neither cached locally nor changed in Firestore.
        assertNull(data.findGroup(group.id));
        assertEquals(List.of(owner), stored().get("users"));
    }

    /** MainActivity as the launcher opens it for the link, and the user says yes. */
    private MainActivity open(String token) {
        // The extra keys are the ones MainActivity reads for an invite link, spelled as they
        // stand.
        MainActivity main = launch(MainActivity.class, new Intent(context(), MainActivity.class)
                .putExtra("argument.groupId", group.id).putExtra("argument.inciteToke", token));
        // The join question must be on the latest dialog before it is confirmed.
        assertTrue(texts(dialog().getWindow().getDecorView())
                .contains(main.getString(R.string.main_join_group_question)));
        confirm();
        return main;
    }

    private Map<String, Object> stored() {
        return FirebaseFirestore.getInstance().collection("groups").document(group.id).get()
                .getResult().getData();
    }
}
