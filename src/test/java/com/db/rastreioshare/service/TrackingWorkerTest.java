/*
 * Checks the three ways background tracking starts (AlarmReceiver, a push to TrackingService, and
 * the periodic work MainActivity schedules) and what a tracking run writes. setUp signs up a user,
 * starts StubServer with DATA and installs an HttpTrackingClient aimed at that server as
 * Tracker.instance. store() puts parcels in both the offline file and the user's Firestore
 * packages, because results are read back from both places. The work runs asynchronously, so each
 * test uses waitFor on notifications, listener calls or WorkInfo state before it asserts anything.
 */
package com.db.rastreioshare.service;

import static com.db.rastreioshare.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.db.rastreioshare.MainActivity;
import com.db.rastreioshare.SplashScreenActivity;
import com.db.rastreioshare.receiver.AlarmReceiver;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.api.HttpTrackingClient;
import app.api.Tracker;
import app.data.DataManager;
import app.group.model.PackageEvent;
import app.group.model.PackageModel;
import app.tracking2.ConfigUtils;
import app.tracking2.OfflineDataUtils;
import stubserver.StubServer;

/** Background tracking (WorkManager) run by the alarm, a push message and MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TrackingWorkerTest {

    /**
     * LB123456789BR has two events, the later one at 2024-03-02 11:00:00. LX123456789BR is marked
     * delivered and has one event. Any other code, such as LZ999999999BR, has no entry at all.
     */
    static final String DATA = "{\"parcels\": {"
            + "\"LB123456789BR\": {\"events\": ["
            + "{\"date\": \"2024-03-01 10:00:00\", \"location\": \"CURITIBA / PR\", \"description\": \"Objeto postado\", \"status\": \"\"},"
            + "{\"date\": \"2024-03-02 11:00:00\", \"location\": \"SAO PAULO / SP\", \"description\": \"Objeto em trânsito - por favor aguarde\", \"status\": \"de Unidade A para Unidade B\"}]},"
            + "\"LX123456789BR\": {\"delivered\": true, \"events\": ["
            + "{\"date\": \"2024-03-05 09:00:00\", \"location\": \"RECIFE / PE\", \"description\": \"Objeto entregue ao destinatário\", \"status\": \"\"}]}}}";

    Context context;
    String uid;
    /**
     * savePackages always gets the whole list, so a later store keeps the earlier parcels in the
     * offline file.
     */
    final List<PackageModel> stored = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        reset();
        // WorkManager is process-wide: drop the one an earlier test bound to its own context.
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Also clears any delegated instance, which getInstance would otherwise return in place of
        // a new one bound to this test's context.
        WorkManagerImpl.setDelegate(null);
        signUp();
        // Taken right after sign-up because packageDoc builds its path from it.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        context = context();
        startServer(DATA);
        // The client DataManager sets up when the app runs, pointed at the stand-in.
        HttpTrackingClient client = new HttpTrackingClient();
        client.baseUrl = StubServer.trackingApiBaseUrl();
        // Replaces whatever client Tracker.instance held, so every request a tracking run makes
        // goes to StubServer.
        Tracker.instance = client;
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** Saves the parcel as the app had: in the offline file and in the user's Firestore data. */
    PackageModel store(PackageModel parcel) {
        stored.add(parcel);
        OfflineDataUtils.savePackages(context, stored);
        packageDoc(parcel.trackingCode).set(parcel.toMap());
        return parcel;
    }

    PackageModel store(String code, String name) {
        return store(new PackageModel(code, name, null, ""));
    }

    /**
     * The path is privateData/{uid}/packages/{code}, where the alarm test reads the saved events
     * back.
     */
    DocumentReference packageDoc(String code) {
        return FirebaseFirestore.getInstance().collection("privateData").document(uid)
                .collection("packages").document(code);
    }

    PackageModel offline(String code) {
        return OfflineDataUtils.findPackage(context, code, "");
    }

    List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Lists only this process, at IMPORTANCE_CACHED, so any check for whether the app is in the
     * foreground sees it as not. The alarm and worker tests call this; the push test does not.
     */
    void appInBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), Process.myPid(), null);
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
    }

    /**
     * Turns every failure into an unchecked AssertionError so that the lambdas passed to waitFor
     * can call it without declaring exceptions.
     */
    static <T> T get(ListenableFuture<T> future) {
        try {
            return future.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void alarmRunsWorkerThatSavesAndNotifies() {
        store("LB123456789BR", "Shoes");
        appInBackground();

        // The receiver gets an empty intent, and its run is awaited through its visible result,
        // the first notification.
        new AlarmReceiver().onReceive(context, new Intent());
        waitFor(() -> !notifications().isEmpty());

        PackageModel saved = offline("LB123456789BR");
        assertEquals(2, saved.events.size());
        // updatedAt must equal the timestamp of the second saved event.
        assertEquals(saved.events.get(1).timestamp, saved.updatedAt);
        Map<String, Object> doc = packageDoc("LB123456789BR").get().getResult().getData();
        assertEquals(2, ((Map<?, ?>) doc.get("packageEvents")).size());
        Notification notification = notifications().get(0);
        assertEquals("Shoes", notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification must open SplashScreenActivity with the tracking code and an
        // empty group id as extras.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("LB123456789BR", open.getStringExtra("argument.package.trackingCode"));
        assertEquals("", open.getStringExtra("argument.package.groupId"));
    }

    @Test
    public void pushRunsTrackingThatRefreshesTheOpenApp() throws Exception {
        store("LB123456789BR", "Shoes");
        List<Boolean> refreshes = new ArrayList<>();
        DataManager.getInstance().refreshListeners.add(refreshes::add);
        Bundle push = new Bundle();
        // RemoteMessage.getFrom reads the "from" key of this bundle.
        push.putString("from", "tracker");

        TrackingService service = Robolectric.setupService(TrackingService.class);
        // Pushes arrive off the main thread, on a thread without a looper.
        Thread delivery = new Thread(() -> service.onMessageReceived(new RemoteMessage(push)));
        delivery.start();
        delivery.join();
        // A call to the refresh listener marks the end of the run.
        waitFor(() -> !refreshes.isEmpty());

        // Expects exactly one refresh, carrying false, and no notification while the app is not
        // marked as in the background.
        assertEquals(Collections.singletonList(false), refreshes);
        assertEquals(2, offline("LB123456789BR").events.size());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void mainActivitySchedulesPeriodicWorkAtSetInterval() throws Exception {
        // Set before MainActivity starts, so the schedule must take its period from this saved
        // value.
        ConfigUtils.setUpdateInterval(context, 45);
        initData();
        launch(MainActivity.class);
        WorkManager workManager = WorkManager.getInstance(context);
        waitFor(() -> !get(workManager.getWorkInfosForUniqueWork("TrackingWorker")).isEmpty());

        List<WorkInfo> infos = get(workManager.getWorkInfosForUniqueWork("TrackingWorker"));
        assertEquals(1, infos.size());
        String id = infos.get(0).getId().toString();
        // Room refuses the main thread.
        long interval = CompletableFuture.supplyAsync(() -> ((WorkManagerImpl) workManager)
                .getWorkDatabase().workSpecDao().getWorkSpec(id).intervalDuration).get();
        // 45 minutes is 2,700,000 ms.
        assertEquals(TimeUnit.MINUTES.toMillis(45), interval);
    }

    @Test
    public void workerUpdatesOnlyNewerDataAndCopiesDelivered() throws Exception {
        // This code is not in DATA, so the test expects its parcel to stay with no events and no
        // updatedAt.
        store("LZ999999999BR", "Unknown");
        PackageModel current = new PackageModel("LB123456789BR", "Current",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-02 11:00:00"), "");
        current.addEvent(new PackageEvent(new Date(1000), "HERE", "", "", current));
        current.addEvent(new PackageEvent(new Date(2000), "HERE", "", "", current));
        store(current);
        // Delivered in DATA: the run must copy the flag and post the only notification.
        store("LX123456789BR", "Delivered");
        appInBackground();

        // Runs the worker once instead of waiting for the periodic schedule. The wait ends when
        // the first run tagged with the worker's class name reaches a finished state.
        MainActivity.runTrackingOnce(context);
        WorkManager workManager = WorkManager.getInstance(context);
        waitFor(() -> {
            List<WorkInfo> runs = get(workManager.getWorkInfosByTag(TrackingWorker.class.getName()));
            return !runs.isEmpty() && runs.get(0).getState().isFinished();
        });

        assertTrue(offline("LZ999999999BR").events.isEmpty());
        assertNull(offline("LZ999999999BR").updatedAt);
        assertEquals("HERE", offline("LB123456789BR").events.get(1).location);
        assertTrue(offline("LX123456789BR").isDelivered);
        assertEquals(1, notifications().size());
        assertEquals("Delivered", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
