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

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import c.i.b.m_2;

import com.db.rastreioshare.R;
import com.db.rastreioshare.SplashScreenActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import app.api.TrackingResult;
import app.group.model.PackageEvent;
import app.group.model.PackageModel;
import app.tracking.PersistCompletionListener;
import app.tracking2.EventStatusUtils;
import app.tracking2.OfflineDataUtils;
import app.tracking2.PackageUtils;
import d.c.d.q.r;
import d.c.d.x.f0;
import d.c.d.x.i0.a0;
import d.c.d.x.i0.u0;
import d.c.d.x.i0.v0;
import d.c.d.x.i0.x0;
import d.c.d.x.i_2;
import d.c.d.x.k0.h_2;
import d.c.d.x.k0.j_2;
import d.c.d.x.k_2;
import d.c.d.x.n0.l_2;
import d.c.d.x.n0.q;
import d.c.d.x.n0.v;
import d.c.d.x.o;
import d.c.d.x.p;
import d.c.e.a.s;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
    public ListenableWorker.a doWork() {
        // Every stored package is fetched again. The full list is saved back later, but only if at
        // least one package changed.
        List<PackageModel> packages = OfflineDataUtils.loadPackages(getApplicationContext());
        Map<String, List<PackageModel>> packagesByGroup = new HashMap<>();

        Log.d("TrackingWorker", "Packages to update: " + packages.size());

        int updated = 0;
        for (PackageModel _package : packages) {
            boolean packageUpdated = false;
            try {
                TrackingResult result = PackageUtils.fetchTrackingResult(_package);
                if (result != null && result.success && result.lastUpdate != null) {
                    Date now = new Date();
                    // Only newer data, or more events than stored, counts as an update
                    if (result.lastUpdate.getYear() <= now.getYear() && (_package.updatedAt == null
                            || TimeUnit.SECONDS.convert(Math.abs(result.lastUpdate.getTime() - _package.updatedAt.getTime()),
                            TimeUnit.MILLISECONDS) > 0L || result.events.size() > _package.events.size())) {
                        ArrayList<TrackingResult.Event> resultEvents = result.events;
                        // A result with no events leaves the package untouched and uncounted.
                        if (resultEvents != null && !resultEvents.isEmpty()) {
                            if (_package.initialInfo == null) {
                                _package.initialInfo = result.initialInfo;
                            }
                            _package.updatedAt = result.lastUpdate;
                            // Events are replaced, not merged. Events dated in a future year are
                            // dropped.
                            _package.events.clear();
                            _package.eventCache.clear();
                            for (TrackingResult.Event resultEvent : result.events) {
                                if (resultEvent.date.getYear() <= now.getYear()) {
                                    _package.addEvent(new PackageEvent(resultEvent.date, resultEvent.status,
                                            resultEvent.details, resultEvent.location, _package));
                                }
                            }
                            _package.statusCode = result.statusCode;
                            packageUpdated = true;
                        }
                    }
                }
            } catch (Throwable cause) {
                Log.e("PackageUtils", "Error retrieving package event in worker: " + _package.trackingCode, cause.getCause() != null ? cause.getCause() : cause);
            }

            if (packageUpdated) {
                Log.d("TrackingWorker", "Package updated: " + _package);
                // Packages are grouped by groupId because that decides their database path. A null
                // groupId is a valid key here.
                if (!packagesByGroup.containsKey(_package.groupId)) {
                    packagesByGroup.put(_package.groupId, new ArrayList<PackageModel>());
                }
                packagesByGroup.get(_package.groupId).add(_package);
                updated++;
            }
        }

        if (updated > 0) {
            OfflineDataUtils.savePackages(getApplicationContext(), packages);

            Log.d("TrackingWorker", "Persisting packages data");
            FirebaseFirestore firebaseFirestore = FirebaseFirestore.b();
            r firebaseUser = FirebaseAuth.getInstance().f;
            if (firebaseUser != null) {
                // One count per updated package. No writes and no wait happen when no user is
                // signed in.
                final CountDownLatch countDownLatch = new CountDownLatch(updated);
                for (Map.Entry<String, List<PackageModel>> entry : packagesByGroup.entrySet()) {
                    i_2 packagesRef;
                    // A null or empty group stores under the user's private data; otherwise under
                    // that group.
                    if (TextUtils.isEmpty(entry.getKey())) {
                        packagesRef = firebaseFirestore.a("privateData")
                                .c(firebaseUser.U())
                                .a("packages");
                    } else {
                        packagesRef = firebaseFirestore.a("groups")
                                .c(entry.getKey())
                                .a("packages");
                    }
                    for (PackageModel model : entry.getValue()) {
                        Map<String, Object> events = new HashMap<>();
                        for (PackageEvent event : model.events) {
                            // Events are keyed by timestamp in milliseconds, so two events with
                            // the same timestamp keep only the later one.
                            events.put(String.valueOf(event.timestamp.getTime()), event.toMap());
                        }

                        // Update "updatedAt" and "packageEvents" of the package document
                        k_2 packageRef = packagesRef.c(model.trackingCode);
                        Date updatedAt = model.updatedAt;
                        // Only updatedAt and packageEvents are written; the field mask built below
                        // covers just the parsed paths.
                        Object[] moreFieldsAndValues = {"packageEvents", events};
                        f0 userDataReader = packageRef.b.f;
                        ArrayList<Object> fieldsAndValues = new ArrayList<>();
                        fieldsAndValues.add("updatedAt");
                        fieldsAndValues.add(updatedAt);
                        Collections.addAll(fieldsAndValues, moreFieldsAndValues);
                        // Arguments alternate name and value. Every even index must be a field
                        // name, or an IllegalArgumentException stops the worker.
                        for (int i = 0; i < fieldsAndValues.size(); i += 2) {
                            Object fieldName = fieldsAndValues.get(i);
                            if (!(fieldName instanceof String) && !(fieldName instanceof o)) {
                                throw new IllegalArgumentException("Excepted field name at argument position " + (i + 2)
                                        + " but got " + fieldName
                                        + " in call to update.  The arguments to update should alternate between field names and values");
                            }
                        }
                        // An odd count would leave the last name with no value for the iterator's
                        // second next call.
                        l_2.d(fieldsAndValues.size() % 2 == 0, "Expected fieldAndValues to contain an even number of elements");
                        u0 accumulator = new u0(x0.Update);
                        v0 parseContext = accumulator.a();
                        d.c.d.x.k0.l_2 updateData = new d.c.d.x.k0.l_2();
                        Iterator<Object> iterator = fieldsAndValues.iterator();
                        while (iterator.hasNext()) {
                            Object fieldName = iterator.next();
                            Object fieldValue = iterator.next();
                            boolean isString = fieldName instanceof String;
                            l_2.d(isString || fieldName instanceof o, "Expected argument to be String or FieldPath.");
                            j_2 fieldPath;
                            if (isString) {
                                fieldPath = o.a((String) fieldName).a_4;
                            } else {
                                fieldPath = ((o) fieldName).a_4;
                            }
                            // Values of this type only add their path to the mask and set no
                            // value.
                            if (fieldValue instanceof p.c_2) {
                                parseContext.a(fieldPath);
                            } else {
                                s parsedValue = userDataReader.b(fieldValue, parseContext.c(fieldPath));
                                if (parsedValue != null) {
                                    parseContext.a(fieldPath);
                                    updateData.h(fieldPath, parsedValue);
                                }
                            }
                        }
                        Set<j_2> fieldMaskPaths = accumulator.b;
                        d.c.d.x.k0.p.c_2 fieldMask = new d.c.d.x.k0.p.c_2(fieldMaskPaths);
                        List fieldTransforms = Collections.unmodifiableList(accumulator.c);
                        a0 firestoreClient = packageRef.b.h;
                        h_2 documentKey = packageRef.a_4;
                        d.c.d.x.k0.p.k_2 precondition = d.c.d.x.k0.p.k_2.a(true);
                        d.c.b.b.m.h_2 task = firestoreClient.c(Collections.singletonList(
                                new d.c.d.x.k0.p.j_2(documentKey, updateData, fieldMask, precondition, fieldTransforms)))
                                .j(q.b, v.c);
                        // Each write gets the same latch, so the wait below ends once all writes
                        // complete.
                        task.d(d.c.b.b.m.j_2.a, new PersistCompletionListener(countDownLatch));
                    }
                }
                try {
                    // Waits at most two minutes. A timeout or interrupt does not stop the
                    // broadcast or notifications that follow.
                    countDownLatch.await(2, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    Log.e("TrackingWorker", "Waiting save packages", e);
                }
            }

            ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(myProcess);
            // Visible counts as foreground, so a visible app gets one broadcast instead of
            // per-package notifications.
            boolean appIsInForeground = myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    || myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
            if (appIsInForeground) {
                Intent packageIntent = new Intent();
                packageIntent.setAction("com.db.rastreioshare.PackagesUpdated");
                getApplicationContext().sendBroadcast(packageIntent);
            } else {
                for (Map.Entry<String, List<PackageModel>> entry : packagesByGroup.entrySet()) {
                    for (PackageModel _package : entry.getValue()) {
                        Context context = getApplicationContext();

                        // The channel is created once per process. Below API 26 only the flag is
                        // set. Its id must match the id used for the notification builder.
                        if (!EventStatusUtils.initialized) {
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
                            EventStatusUtils.initialized = true;
                        }

                        PackageEvent event = _package.getLastEvent();
                        // Packages without events get no notification.
                        if (event == null) {
                            continue;
                        }

                        // Title
                        String title = TextUtils.isEmpty(_package.name) ? _package.trackingCode : _package.name;

                        // Text
                        StringBuilder builder = new StringBuilder();
                        // The text after the first "Para" becomes the destination. Without "Para"
                        // the generic status text is used.
                        if (_package.status == PackageModel.PackageStatus.CORREIOS && event.getStatus() == PackageEvent.EventType.FORWARDED) {
                            String[] details = event.displayDetails.split("Para");
                            if (details.length > 1) {
                                builder.append("Encaminhado para ");
                                builder.append(details[1].trim());
                            }
                        }

                        if (builder.length() == 0) {
                            builder.append(EventStatusUtils.getStatusText(context, event));
                            if (!TextUtils.isEmpty(event.displayDetails)) {
                                builder.append(" - ");
                                builder.append(event.displayDetails);
                            }
                        }

                        // Intent
                        Intent intent = new Intent(context, SplashScreenActivity.class);
                        // Clears any existing task so the splash screen starts fresh with the
                        // package arguments.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("argument.package.trackingCode", _package.trackingCode);
                        intent.putExtra("argument.package.groupId", _package.groupId);

                        PendingIntent pendingIntent = PendingIntent.getActivity(
                                context,
                                (_package.trackingCode + _package.groupId).hashCode(),
                                intent,
                                0);

                        // Notification
                        m_2 builder2 = new m_2(context, "packageEvents");
                        builder2.s.icon = R.drawable.ic_app_white;
                        builder2.e(title);
                        builder2.o = context.getResources().getColor(R.color.colorPrimary);
                        builder2.d(builder.toString());
                        builder2.c(true);
                        builder2.g = pendingIntent;
                        builder2.j = 0;
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.notify((_package.trackingCode + _package.groupId).hashCode(), builder2.a());
                        } else {
                            Log.e("PackageUIUtils", "Notification manager is null");
                        }
                    }
                }
            }
        }
        Log.d("TrackingWorker", "Worker finished");
        // Returns the same result whether or not any fetch or write failed.
        return new ListenableWorker.a.c_2();
    }

    /**
     * Stopping does not interrupt doWork, which never checks for it and runs to the end.
     */
    @Override
    public void onStopped() {
    }
}
