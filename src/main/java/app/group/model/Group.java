/*
 * Group model with id, name, owner, creation date, member user ids, invite tokens and member
 * stores, converted to and from the stored map layout. toMap writes "users", "tokens" and a
 * "usersData" map from member key to name. populateFrom reads the same keys back, clearing every
 * list first so repeated loads do not pile up. Equality and hash use only id, while ordering uses
 * name.
 */
package app.group.model;

import android.text.TextUtils;

import app.data.DataManager;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class Group extends BaseModel implements Comparable {

    public final List<Store> members = new ArrayList<>();
    public final List<String> userIds = new ArrayList<>();
    public final List<String> inviteTokens = new ArrayList<>();
    public String id;
    public String name;
    public Date createdAt;
    public String owner;
    /**
     * Transient and absent from toMap, so it is never persisted.
     */
    public transient String pendingTag = null;

    /**
     * Local creation: random id, current time, and the current user added both as a member and by
     * key.
     */
    public Group(String name, String owner) {
        this.id = UUID.randomUUID().toString();
        this.name = name;
        this.owner = owner;
        this.createdAt = new Date();
        members.add(DataManager.getInstance().currentUserInfo);
        userIds.add(DataManager.getInstance().currentUserInfo.key);
    }

    public Group(String id, Map<String, Object> data) {
        this.id = id;
        // With null data, every field except id stays unset.
        if (data != null) populateFrom(data);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(Object o) {
        Group that = (Group) o;
        // Throws a NullPointerException if either name is null.
        return this.name.compareTo(that.name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Group group = (Group) o;
        return Objects.equals(id, group.id);
    }

    @Override
    public int hashCode() {
        // A null or empty id hashes to 0.
        if (TextUtils.isEmpty(id)) return 0;
        return Objects.hash(id);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> values = new HashMap<>();
        values.put("name", name);
        values.put("owner", owner);
        values.put("users", userIds);
        values.put("tokens", inviteTokens);
        Map<String, Map<String, String>> usersData = new HashMap<>();
        for (Store store : members) {
            String key = store.key;
            Map<String, String> um = new HashMap<>();
            um.put("name", store.name);
            // Members sharing a key collapse into one entry, and the last one wins.
            usersData.put(key, um);
        }
        values.put("usersData", usersData);
        values.put("createdAt", createdAt);
        return values;
    }

    public void populateFrom(Map<String, Object> data) {
        members.clear();
        userIds.clear();
        inviteTokens.clear();
        // Reset so a map without "createdAt" leaves the date null rather than stale.
        createdAt = null;

        name = (String) data.get("name");
        owner = (String) data.get("owner");
        if (data.containsKey("createdAt")) {
            // Firestore returns stored dates as Timestamp; any other type here throws a
            // ClassCastException.
            Timestamp timestamp = (Timestamp) data.get("createdAt");
            if (timestamp != null) createdAt = timestamp.toDate();
        }
        if (data.containsKey("users")) {
            Object u = data.get("users");
            // Values that are not lists are skipped; element types are not checked.
            if (u instanceof List) {
                userIds.addAll((List<String>) u);
            }
        }
        if (data.containsKey("tokens")) {
            Object t = data.get("tokens");
            if (t instanceof List) {
                inviteTokens.addAll((List<String>) t);
            }
        }
        if (data.containsKey("usersData")) {
            Object u = data.get("usersData");
            if (u instanceof Map) {
                for (Map.Entry<String, Map<String, String>> e : ((Map<String, Map<String, String>>) u).entrySet()) {
                    // Each entry becomes a Store built from its user key and its inner field map.
                    members.add(new Store(e.getKey(), (Map) e.getValue()));
                }
            }
        }
    }

    public enum Role {
        UNSET(0),
        OWNER(1),
        MEMBER(2);

        Role(int value) {}
    }

}
