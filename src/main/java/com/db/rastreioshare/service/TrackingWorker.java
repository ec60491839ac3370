/*
 * Runs as a WorkManager job that fetches fresh tracking data from PackageUtils for each package in
 * OfflineDataUtils and rebuilds the events of those that changed. Changed packages are collected
 * in a map keyed by group id. That map drives both the Firestore writes and the notifications. The
 * full list is saved locally before Firestore is touched. The worker then blocks until every write
 * has completed or two minutes have passed, and only after that does it check whether the app is
 * visible. A failure on one package only skips that package, and the job reports success every
 * time.
 */
package com.db.rastreioshare.service;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.db.rastreioshare.R;
import com.db.rastreioshare.SplashScreenActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import app.api.TrackingResult;
import app.group.model.PackageEvent;
import app.group.model.PackageModel;
import app.tracking.PersistCompletionListener;
import app.tracking2.EventStatusUtils;
import app.tracking2.OfflineDataUtils;
import app.tracking2.PackageUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Refreshes the tracking data of every stored package and saves the updated ones locally and on
 * the database. If the app is in foreground a broadcast tells it about the update, otherwise a
 * notification is shown for each updated package that opens its status when clicked.
 */
public class TrackingWorker extends Worker {

    public TrackingWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        List<PackageModel> packages = OfflineDataUtils.loadPackages(getApplicationContext());
        // Holds only the packages changed in this run, in the order they were loaded, with an
        // empty or null key standing for the user's private packages.
        Map<String, List<PackageModel>> packagesByGroup = new HashMap<>();

        Log.d("TrackingWorker", "Packages to update: " + packages.size());

        // Counts the changed packages; it decides whether anything is saved or notified and it
        // also sizes the Firestore latch.
        int updated = 0;
        for (PackageModel _package : packages) {
            boolean packageUpdated = false;
            // Any throwable raised while fetching or applying one package is caught so the loop
            // goes on, and that package counts as unchanged.
            try {
                TrackingResult result = PackageUtils.updatePackage(_package);
                // A result counts only if the code was found and the result carries a last event
                // date.
                if (result != null && result.found && result.lastEventDate != null) {
                    // The last event must not fall in a later calendar year than now. Beyond that,
                    // the package qualifies if it has no stored date, if the two dates differ by
                    // at least one whole second in either direction, or if it has more events than
                    // are stored; a gap of 800 ms truncates to 0 seconds and does not qualify by
                    // itself.
                    Date now = new Date();
                    // Only newer data, or more events than stored, counts as an update
                    if (result.lastEventDate.getYear() <= now.getYear() && (_package.updatedAt == null
                            || TimeUnit.SECONDS.convert(Math.abs(result.lastEventDate.getTime() - _package.updatedAt.getTime()),
                            TimeUnit.MILLISECONDS) > 0L || result.events.size() > _package.events.size())) {
                        ArrayList<TrackingResult.TrackingEvent> resultEvents = result.events;
                        // A result with no events leaves the package untouched, even after passing
                        // the checks above.
                        if (resultEvents != null && !resultEvents.isEmpty()) {
                            // The posting date is taken from the first event only while it is
                            // unset, and is never overwritten later.
                            if (_package.postedAt == null) {
                                _package.postedAt = result.firstEventDate;
                            }
                            _package.updatedAt = result.lastEventDate;
                            // Stored events are replaced outright rather than merged, so both
                            // collections are emptied before addEvent fills them again.
                            _package.events.clear();
                            _package.eventTimes.clear();
                            for (TrackingResult.TrackingEvent resultEvent : result.events) {
                                // Events dated in a later year than now are dropped, using the
                                // same year test as the last event date.
                                if (resultEvent.date.getYear() <= now.getYear()) {
                                    _package.addEvent(new PackageEvent(resultEvent.date, resultEvent.code,
                                            resultEvent.description, resultEvent.location, _package));
                                }
                            }
                            _package.isDelivered = result.delivered;
                            packageUpdated = true;
                        }
                    }
                }
            } catch (Throwable cause) {
                // Logs the underlying cause when there is one, and the throwable itself otherwise.
                Log.e("PackageUtils", "Error retrieving package event in worker: " + _package.trackingCode, cause.getCause() != null ? cause.getCause() : cause);
            }

            if (packageUpdated) {
                Log.d("TrackingWorker", "Package updated: " + _package);
                // A group's list is created the first time a changed package of that group shows
                // up.
                if (!packagesByGroup.containsKey(_package.groupId)) {
                    packagesByGroup.put(_package.groupId, new ArrayList<PackageModel>());
                }
                packagesByGroup.get(_package.groupId).add(_package);
                updated++;
            }
        }

        if (updated > 0) {
            // The whole loaded list is written back, unchanged packages included.
            OfflineDataUtils.savePackages(getApplicationContext(), packages);

            Log.d("TrackingWorker", "Persisting packages data");
            FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            // With no signed-in user nothing goes to Firestore and nothing is awaited, but the
            // foreground check and the notifications below still run.
            if (firebaseUser != null) {
                // The latch starts at the number of changed packages, matching the one update task
                // issued for each of them below.
                final CountDownLatch countDownLatch = new CountDownLatch(updated);
                for (Map.Entry<String, List<PackageModel>> entry : packagesByGroup.entrySet()) {
                    CollectionReference packagesRef;
                    // Packages with an empty group id live under privateData/<uid>/packages; all
                    // others live under groups/<groupId>/packages.
                    if (TextUtils.isEmpty(entry.getKey())) {
                        packagesRef = firebaseFirestore.collection("privateData")
                                .document(firebaseUser.getUid())
                                .collection("packages");
                    } else {
                        packagesRef = firebaseFirestore.collection("groups")
                                .document(entry.getKey())
                                .collection("packages");
                    }
                    for (PackageModel model : entry.getValue()) {
                        Map<String, Object> events = new HashMap<>();
                        for (PackageEvent event : model.events) {
                            // Events are keyed by their timestamp in milliseconds, so when two
                            // events share an instant only the later one in the list survives.
                            events.put(String.valueOf(event.timestamp.getTime()), event.toMap());
                        }

                        // Update "updatedAt" and "packageEvents" of the package document
                        DocumentReference packageRef = packagesRef.document(model.trackingCode);
                        Date updatedAt = model.updatedAt;
                        // Only updatedAt and packageEvents are written.
                        Object[] moreFieldsAndValues = {"packageEvents", events};
                        // Firestore's update only changes an existing document, so if no document
                        // exists under this tracking code the task fails instead of creating one.
                        Task<Void> task = packageRef.update("updatedAt", updatedAt, moreFieldsAndValues);
                        // Completion is delivered on the main thread, which stays free because
                        // doWork runs on a WorkManager background thread while it waits on the
                        // latch.
                        task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, new PersistCompletionListener(countDownLatch));
                    }
                }
                try {
                    // Waits at most two minutes and ignores whether the count reached zero, so a
                    // timeout or an interrupt both go straight on to notifying.
                    countDownLatch.await(2, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    Log.e("TrackingWorker", "Waiting save packages", e);
                }
            }

            ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
            // The app counts as in the foreground when this process is at foreground or visible
            // importance.
            ActivityManager.getMyMemoryState(myProcess);
            boolean appIsInForeground = myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    || myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
            // While the app is visible, this single broadcast takes the place of every
            // notification.
            if (appIsInForeground) {
                Intent packageIntent = new Intent();
                packageIntent.setAction("com.db.rastreioshare.PackagesUpdated");
                getApplicationContext().sendBroadcast(packageIntent);
            } else {
                for (Map.Entry<String, List<PackageModel>> entry : packagesByGroup.entrySet()) {
                    for (PackageModel _package : entry.getValue()) {
                        Context context = getApplicationContext();

                        // A static flag makes the channel creation run at most once per process.
                        if (!EventStatusUtils.notificationChannelCreated) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                CharSequence name = context.getString(R.string.package_update);
                                String description = context.getString(R.string.package_update);

                                NotificationChannel notificationChannel = new NotificationChannel("packageEvents", name, NotificationManager.IMPORTANCE_DEFAULT);
                                notificationChannel.setDescription(description);
                                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                if (notificationManager != null) {
                                    notificationManager.createNotificationChannel(notificationChannel);
                                } else {
                                    Log.e("PackageUIUtils", "Notification manager is null");
                                }
                            }
                            // The flag is set even below Android O, where no channel is needed,
                            // and even when no manager was found, so creation is never retried.
                            EventStatusUtils.notificationChannelCreated = true;
                        }

                        // A package with no last event gets no notification.
                        PackageEvent event = _package.getLastEvent();
                        if (event == null) {
                            continue;
                        }

                        // Title
                        String title = TextUtils.isEmpty(_package.name) ? _package.trackingCode : _package.name;

                        // Text
                        StringBuilder builder = new StringBuilder();
                        // For a CORREIOS package whose last event is FORWARDED, the details are
                        // split on "Para" and the text after the first match becomes the
                        // destination, so "De A Para B" gives "Encaminhado para B". When "Para" is
                        // absent the builder stays empty.
                        if (_package.status == PackageModel.PackageStatus.CORREIOS && event.getStatus() == PackageEvent.EventType.FORWARDED) {
                            String[] details = event.displayDetails.split("Para");
                            if (details.length > 1) {
                                builder.append("Encaminhado para ");
                                builder.append(details[1].trim());
                            }
                        }

                        // Falls back to the generic status text, followed by the details when
                        // there are any.
                        if (builder.length() == 0) {
                            builder.append(EventStatusUtils.getStatusText(context, event));
                            if (!TextUtils.isEmpty(event.displayDetails)) {
                                builder.append(" - ");
                                builder.append(event.displayDetails);
                            }
                        }

                        // Intent
                        Intent intent = new Intent(context, SplashScreenActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // These extras let SplashScreenActivity open the status of this package.
                        intent.putExtra("argument.package.trackingCode", _package.trackingCode);
                        intent.putExtra("argument.package.groupId", _package.groupId);

                        // The request code hashes the tracking code joined with the group id, and
                        // a null group id joins as the text "null". Reusing one code for the same
                        // package makes each later intent take the place of the earlier one rather
                        // than piling up.
                        PendingIntent pendingIntent = PendingIntent.getActivity(
                                context,
                                (_package.trackingCode + _package.groupId).hashCode(),
                                intent,
                                0);

                        // Notification
                        NotificationCompat.Builder builder2 = new NotificationCompat.Builder(context, "packageEvents");
                        builder2.setSmallIcon(R.drawable.ic_app_white);
                        builder2.setContentTitle(title);
                        builder2.setColor(context.getResources().getColor(R.color.colorPrimary));
                        builder2.setContentText(builder.toString());
                        builder2.setAutoCancel(true);
                        builder2.setContentIntent(pendingIntent);
                        builder2.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            // The same hash serves as the notification id, so a newer update of a
                            // package replaces its earlier notification.
                            notificationManager.notify((_package.trackingCode + _package.groupId).hashCode(), builder2.build());
                        } else {
                            Log.e("PackageUIUtils", "Notification manager is null");
                        }
                    }
                }
            }
        }
        Log.d("TrackingWorker", "Worker finished");
        // Success is reported whatever happened above, so WorkManager does not retry this run.
        return ListenableWorker.Result.success();
    }

    @Override
    public void onStopped() {
    }
}
