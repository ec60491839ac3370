// Stand-in for Cloud Firestore's CollectionReference (firebase-firestore), which is not served
// here. A collection of the in-memory store of the FirebaseFirestore stand-in.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.util.Executors;
import com.google.firebase.firestore.util.Util;

import java.util.Objects;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, null, null);
    }

    /**
     * Takes the path as one document id with no checks, where Firestore rejects a null or empty
     * path and resolves slashes into nested documents.
     */
    public DocumentReference document(String documentPath) {
        firestore.checkNotTerminated();
        return new DocumentReference(firestore, path, documentPath);
    }

    /** A reference to a new document with a generated 20-character id. */
    public DocumentReference document() {
        return document(Util.autoId());
    }

    /** Writes the data to a new document with a generated id; the task gives its reference. */
    public Task<DocumentReference> add(Object data) {
        Objects.requireNonNull(data, "Provided data must not be null.");
        DocumentReference ref = document();
        return ref.set(data).continueWith(Executors.DIRECT_EXECUTOR, task -> {
            task.getResult();
            return ref;
        });
    }
}
