// Stand-in for Cloud Firestore's Query (firebase-firestore), which is not served here. Reads the
// in-memory store of the FirebaseFirestore stand-in; documents come back in document id order.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseFirestore firestore;
    final String path;
    // The whereArrayContains filter, or null for the whole collection.
    private final String arrayField;
    private final Object arrayValue;

    Query(FirebaseFirestore firestore, String path, String arrayField, Object arrayValue) {
        this.firestore = firestore;
        this.path = path;
        this.arrayField = arrayField;
        this.arrayValue = arrayValue;
    }

    /** Matches the documents whose top-level field is a list containing the value. */
    public Query whereArrayContains(String field, Object value) {
        firestore.checkNotTerminated();
        // A second call replaces the first filter, where Firestore throws on more than one
        // array-contains filter.
        return new Query(firestore, path, field, FirebaseFirestore.toStored(value));
    }

    public Task<QuerySnapshot> get() {
        firestore.checkNotTerminated();
        List<DocumentSnapshot> documents = new ArrayList<>();
        synchronized (FirebaseFirestore.COLLECTIONS) {
            Map<String, Map<String, Object>> collection = FirebaseFirestore.COLLECTIONS.get(path);
            if (collection != null) {
                for (Map.Entry<String, Map<String, Object>> entry : collection.entrySet()) {
                    // Values match by equals, so a stored Long 1 does not match a Double 1.0,
                    // which Firestore treats as equal.
                    Object field = arrayField == null ? null : entry.getValue().get(arrayField);
                    if (arrayField == null
                            || (field instanceof List && ((List<?>) field).contains(arrayValue))) {
                        documents.add(new DocumentSnapshot(entry.getKey(),
                                (Map<String, Object>) FirebaseFirestore.toStored(entry.getValue())));
                    }
                }
            }
        }
        return Tasks.forResult(new QuerySnapshot(documents));
    }
}
