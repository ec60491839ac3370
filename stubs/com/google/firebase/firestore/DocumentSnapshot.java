// Stand-in for Cloud Firestore's DocumentSnapshot (firebase-firestore), which is not served here.
// A copy of one document of the in-memory store, taken when it was read.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    // Null when the document does not exist.
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    /** A new copy of the fields on each call, or null when the document does not exist. */
    public Map<String, Object> getData() {
        return (Map<String, Object>) FirebaseFirestore.toStored(data);
    }
}
