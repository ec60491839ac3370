// Stand-in for Cloud Firestore's DocumentReference (firebase-firestore), which is not served here.
// A document of the in-memory store of the FirebaseFirestore stand-in. set replaces the document,
// update merges top-level fields into it (and fails when there is no document), delete removes it
// (its subcollections stay, as in Firestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public CollectionReference collection(String collectionPath) {
        firestore.checkNotTerminated();
        return new CollectionReference(firestore, this.collectionPath + "/" + id + "/" + collectionPath);
    }

    public Task<Void> set(Object data) {
        firestore.checkNotTerminated();
        // Only a Map can be stored: any other object fails this cast with a ClassCastException,
        // such as a POJO that Firestore would turn into fields.
        Map<String, Object> stored = (Map<String, Object>) FirebaseFirestore.toStored(data);
        synchronized (FirebaseFirestore.COLLECTIONS) {
            FirebaseFirestore.COLLECTIONS.computeIfAbsent(collectionPath, k -> new TreeMap<>())
                    .put(id, stored);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> update(Map<String, Object> data) {
        firestore.checkNotTerminated();
        Map<String, Object> stored = (Map<String, Object>) FirebaseFirestore.toStored(data);
        synchronized (FirebaseFirestore.COLLECTIONS) {
            Map<String, Map<String, Object>> collection =
                    FirebaseFirestore.COLLECTIONS.get(collectionPath);
            Map<String, Object> document = collection != null ? collection.get(id) : null;
            if (document == null) {
                // Fails with a plain Exception, where Firestore gives a FirebaseFirestoreException
                // with code NOT_FOUND.
                return Tasks.forException(new Exception(
                        "NOT_FOUND: No document to update: " + collectionPath + "/" + id));
            }
            // Keys go in as given, so a dotted name such as "a.b" becomes one top-level field
            // instead of the nested field Firestore would update.
            document.putAll(stored);
        }
        return Tasks.forResult(null);
    }

    /** Field names and values alternate, as in update(Map) with those entries. */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 == 1) {
            throw new IllegalArgumentException("Missing value in call to update().  There must be"
                    + " an even number of arguments that alternate between field names and values");
        }
        List<Object> fieldsAndValues = new ArrayList<>();
        fieldsAndValues.add(field);
        fieldsAndValues.add(value);
        Collections.addAll(fieldsAndValues, moreFieldsAndValues);
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < fieldsAndValues.size(); i += 2) {
            Object fieldName = fieldsAndValues.get(i);
            if (!(fieldName instanceof String)) {
                throw new IllegalArgumentException("Excepted field name at argument position "
                        + (i + 2) + " but got " + fieldName + " in call to update.  The arguments"
                        + " to update should alternate between field names and values");
            }
            data.put((String) fieldName, fieldsAndValues.get(i + 1));
        }
        return update(data);
    }

    public Task<Void> delete() {
        firestore.checkNotTerminated();
        synchronized (FirebaseFirestore.COLLECTIONS) {
            Map<String, Map<String, Object>> collection =
                    FirebaseFirestore.COLLECTIONS.get(collectionPath);
            if (collection != null) {
                collection.remove(id);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        firestore.checkNotTerminated();
        Map<String, Object> data = null;
        synchronized (FirebaseFirestore.COLLECTIONS) {
            Map<String, Map<String, Object>> collection =
                    FirebaseFirestore.COLLECTIONS.get(collectionPath);
            if (collection != null && collection.containsKey(id)) {
                data = (Map<String, Object>) FirebaseFirestore.toStored(collection.get(id));
            }
        }
        return Tasks.forResult(new DocumentSnapshot(id, data));
    }
}
