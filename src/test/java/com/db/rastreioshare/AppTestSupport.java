/*
 * Static helpers shared by the Robolectric tests. reset clears the singletons that outlive a test,
 * signUp and startServer give each test its own account and stub server, and initData connects
 * DataManager to both. idle, waitFor and launch drive the paused main looper and activities. The
 * usual order is reset, signUp, startServer, then initData; each step relies on the state the
 * earlier one left.
 */
package com.db.rastreioshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import app.api.ConfiguredTrackingClient;
import app.api.Tracker;
import app.data.DataManager;
import app.tracking2.ConfigUtils;
import stubserver.StubServer;

/** Shared test set-up: a fresh signed-in user, the stand-in server, and waiting on the app. */
public final class AppTestSupport {

    /**
     * Counter that, together with System.nanoTime, keeps generated e-mails distinct within one JVM
     * and across runs.
     */
    private static int users = 0;

    private AppTestSupport() {}

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Clears the process-wide state that DataManager and ConfigUtils keep between tests and signs
     * out. Each test gets its own AsyncTask thread, so a task that an earlier test left waiting for
     * the main looper holds up no later one.
     */
    public static void reset() {
        // The thread is a daemon so a task still blocked at the end of a run does not keep the JVM
        // alive.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "AsyncTask");
            thread.setDaemon(true);
            return thread;
        }));
        FirebaseAuth.getInstance().signOut();
        // Every cached field is set back to an empty value: group ids become "" rather than null,
        // and collections are cleared in place, not replaced.
        ConfigUtils.cachedSettings = null;
        DataManager manager = DataManager.getInstance();
        manager.firestore = null;
        manager.currentUser = null;
        manager.currentUserInfo = null;
        manager.currentGroup = null;
        manager.currentGroupId = "";
        manager.previousGroupId = "";
        manager.groups.clear();
        manager.groupsById.clear();
        manager.refreshListeners.clear();
        manager.ids.clear();
    }

    /** Creates a new account (signed in) and returns its e-mail. */
    public static String signUp() {
        String email = "user" + (++users) + "-" + System.nanoTime() + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret123");
        return email;
    }

    /** Starts the stand-in server on the given data (JSON text or file). */
    public static void startServer(String data) throws Exception {
        StubServer.start(data);
    }

    /**
     * Initializes DataManager for the signed-in user, pointed at the stand-in tracking API, and
     * waits until its first load ends (its background task would otherwise hold the AsyncTask
     * queue for later tests).
     */
    public static void initData() {
        // A one-element array lets the lambda record a result, and |= keeps it true once any
        // refresh has reported new data.
        boolean[] loaded = new boolean[1];
        DataManager.StateListener listener = newData -> loaded[0] |= newData;
        DataManager.getInstance().refreshListeners.add(listener);
        // The base URL is set right after initialize, before waiting, because the wait lets the
        // background load reach the tracking API. The cast assumes initialize left a
        // ConfiguredTrackingClient in Tracker.instance.
        boolean ready = DataManager.initialize(context());
        ((ConfiguredTrackingClient) Tracker.instance).baseUrl = StubServer.trackingApiBaseUrl();
        waitFor(() -> ready || loaded[0]);
        // The listener is removed so it does not stay in the singleton's list and fire during
        // later tests.
        DataManager.getInstance().refreshListeners.remove(listener);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks run meanwhile). */
    public static void waitFor(BooleanSupplier condition) {
        // Up to 300 rounds of 50 ms simulated time plus 20 ms real sleep, which gives about 15 s
        // simulated and at least 6 s real, before the test fails.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed and letting the loop
                // continue.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached");
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start, resume and visible, so the caller gets
        // a resumed, laid-out screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(context(), type));
    }

    /** The activity the given one started last, or null. */
    public static Intent nextStarted(Activity activity) {
        // The shadow hands each started intent out once, so a second call does not return the same
        // one again.
        return shadowOf(activity).getNextStartedActivity();
    }
}
