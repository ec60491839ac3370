package app.data;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.util.Executors;
import com.google.firebase.firestore.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.Random;

/**
 * Writes one record of a package name and tracking code, with the current user and time, under
 * "unsupported". Nothing reads the outcome.
 */
public class TrackingThread extends Thread {
    public final String packageName;
    public final String trackingCode;
    public final DataManager service;

    public TrackingThread(DataManager service, String packageName, String trackingCode) {
        this.service = service;
        this.packageName = packageName;
        this.trackingCode = trackingCode;
    }

    @Override
    public void run() {
        HashMap<String, Object> requestData = new HashMap<>();
        requestData.put("packageName", packageName);
        requestData.put("trackingCode", trackingCode);
        requestData.put("date", new Date());
        requestData.put("currentUserId", service.currentUserInfo.code);
        CollectionReference collection = service.firestore.collection("unsupported");
        Objects.requireNonNull(requestData, "Provided data must not be null.");
        // Random 20-character document id
        Random random = Util.rand;
        StringBuilder documentId = new StringBuilder();
        // The bound 62 equals the alphabet length, so every index 0..61 is reachable. Both must
        // change together.
        for (int i = 0; i < 20; i++) {
            documentId.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(62)));
        }
        DocumentReference document = collection.document(documentId.toString());
        // getResult rethrows a failed write's exception into the continuation task. On success
        // that task resolves to the document reference.
        document.set(requestData).continueWith(Executors.DIRECT_EXECUTOR, task -> {
            task.getResult();
            return document;
        });
    }
}
