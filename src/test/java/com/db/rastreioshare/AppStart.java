/*
 * Runs the app from its launcher entry against the stub server and saves a picture of where it
 * ends up. It starts the server, optionally creates and signs in an account, then repeatedly
 * builds the activity named by the current intent, repoints the tracking client at the server and
 * polls for the next started activity. It follows at most ten hops and stops when none is started
 * within the wait. The last activity's window is measured, laid out and drawn at 1080×1920 into a
 * PNG file.
 */
package com.db.rastreioshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import app.api.ConfiguredTrackingClient;
import app.api.Tracker;
import stubserver.StubServer;

/**
 * The README's start command (not part of the test run): starts the stand-in server, launches the
 * activity that the manifest declares as the launcher, follows the activities it starts and saves
 * a PNG of the screen it reaches (-Dapp.screen, target/screen.png by default). The tracking
 * client that the launcher sets up is pointed at the stand-in server. With -Dapp.user=
 * e-mail:password an account is created and signed in first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Takes a JSON file path from -Dapp.data, with the sample parcels file as the default.
        StubServer.start(System.getProperty("app.data", "stubs/stubserver/sample-parcels.json"));
        Context context = RuntimeEnvironment.getApplication();
        String user = System.getProperty("app.user", "");
        if (!user.isEmpty()) {
            String[] parts = user.split(":", 2);
            FirebaseAuth.getInstance().createUserWithEmailAndPassword(parts[0], parts[1]);
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        // The loop ends when the polling below finds no started activity (intent stays null) or
        // after ten activities.
        for (int i = 0; intent != null && i < 10; i++) {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // This check runs after every setup, so the base URL is replaced as soon as any
            // activity in the chain has installed the configured client.
            if (Tracker.instance instanceof ConfiguredTrackingClient) { // once the launcher set it up
                ((ConfiguredTrackingClient) Tracker.instance).baseUrl = StubServer.trackingApiBaseUrl();
            }
            // Polls up to 50 times, each round advancing the main looper by 100 ms of simulated
            // time and sleeping 20 ms so background threads progress. That gives about 5 s of
            // simulated time, after which intent remains null.
            for (int j = 0; j < 50 && (intent = shadowOf(activity).getNextStartedActivity()) == null; j++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(20);
            }
        }
        View root = activity.getWindow().getDecorView();
        // Exact measure specs give the view tree a fixed 1080×1920 size, because under Robolectric
        // the window has no real screen to size it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("app.screen", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reached " + activity.getClass().getSimpleName());
        StubServer.stop();
    }
}
