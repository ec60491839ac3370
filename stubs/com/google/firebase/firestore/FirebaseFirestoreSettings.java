// Stand-in for Cloud Firestore's FirebaseFirestoreSettings (firebase-firestore), which is not
// served here. The in-memory store keeps nothing on disk, so no setting changes anything.
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {

    private FirebaseFirestoreSettings() {
    }

    public static final class Builder {

        public Builder() {
        }

        public Builder setPersistenceEnabled(boolean value) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
