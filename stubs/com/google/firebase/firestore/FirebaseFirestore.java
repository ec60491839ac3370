// Stand-in for Cloud Firestore's FirebaseFirestore (firebase-firestore), which is not served here.
// A working document store in memory, shared by the whole process: the documents live in a static
// map, independent of FirebaseFirestore instances. terminate() makes an instance unusable, and
// getInstance() then returns a fresh instance over the same data. Every call returns a Task of the
// real play-services-tasks library that is already complete.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    // Collection path ("groups", "groups/{id}/packages") -> document id -> stored data, in id
    // order. Guarded by itself.
    static final Map<String, TreeMap<String, Map<String, Object>>> COLLECTIONS = new HashMap<>();

    private static FirebaseFirestore instance;

    private volatile boolean terminated = false;

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    // Nothing is persisted in memory, so the settings change nothing here.
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        // Accepted at any time, where Firestore throws IllegalStateException once the instance has
        // been used.
        checkNotTerminated();
    }

    public CollectionReference collection(String collectionPath) {
        checkNotTerminated();
        return new CollectionReference(this, collectionPath);
    }

    public Task<Void> terminate() {
        synchronized (FirebaseFirestore.class) {
            terminated = true;
            if (instance == this) {
                instance = null;
            }
        }
        return Tasks.forResult(null);
    }

    void checkNotTerminated() {
        if (terminated) {
            throw new IllegalStateException("The client has already been terminated");
        }
    }

    /**
     * Returns a deep copy of a value as Firestore stores and returns it: a Date becomes a
     * Timestamp, an Integer a Long, a Float a Double, maps and lists are copied (also nested).
     */
    static Object toStored(Object value) {
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        } else if (value instanceof Integer) {
            return ((Integer) value).longValue();
        } else if (value instanceof Float) {
            return ((Float) value).doubleValue();
        } else if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), toStored(entry.getValue()));
            }
            return map;
        } else if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(toStored(item));
            }
            return list;
        }
        // Any other object is returned as the same object, unlike Firestore, which turns a POJO
        // (also a nested one) into a map of its fields.
        return value;
    }
}
