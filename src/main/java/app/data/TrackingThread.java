/*
 * Records a request on its own thread as a new document in the "unsupported" collection. The
 * document holds the package name, tracking code, current time and current user id. The add call
 * is not awaited and has no listener, so the thread ends without learning whether the write
 * succeeded.
 */
package app.data;

import com.google.firebase.firestore.CollectionReference;

import java.util.Date;
import java.util.HashMap;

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
        // currentUserInfo must already be set, or this line throws a NullPointerException on the
        // worker thread.
        requestData.put("currentUserId", service.currentUserInfo.uid);
        CollectionReference collection = service.firestore.collection("unsupported");
        // Writes a new document with a random 20-character id. On success the task resolves to
        // the document reference.
        collection.add(requestData);
    }
}
