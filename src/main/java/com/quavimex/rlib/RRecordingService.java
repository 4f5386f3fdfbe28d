/*
 * Keeps a foreground service with an ongoing notification running for the length of a recording.
 * The static start and stop post to the main looper and coordinate through sInstance,
 * sStartPending and sStopRequested. start marks a start as pending and launches the service;
 * onStartCommand clears the mark, promotes the service and stops at once if a stop came in
 * meanwhile. stop either finishes the live instance or records the request. finish and onDestroy
 * both clear sInstance so a later start can launch a new service.
 */
package com.quavimex.rlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/// Foreground service that keeps the process in the foreground while audio is recorded, so
/// recording keeps running when the app is backgrounded or the screen locks.
///
/// start()/stop() may be called from any thread; they post to the main thread, which is the only
/// place the static state is touched. A stop that lands while a start is still in flight is
/// honoured as soon as the service's onStartCommand runs.
public class RRecordingService extends Service {
    private static final String LOG_TAG = "RRecordingService";
    /**
     * Notification channel id; on O+ the channel is created on first use and reused after that.
     */
    private static final String CHANNEL_ID = "rlib_recording";
    ///< Unlikely to collide with any app notification id
    private static final int NOTIFICATION_ID = 0x524C4952; ///< "RLIR"
    /**
     * Intent extra that carries the notification title from start to onStartCommand.
     */
    private static final String EXTRA_TITLE = "title";

    ///< The single live instance, for the immediate stop. Main-thread confined.
    private static RRecordingService sInstance = null;
    ///< A start has been issued and its onStartCommand has not yet run (makes a post-start stop
    /// race-free and prevents a double start). Main-thread confined.
    private static boolean sStartPending = false;
    ///< A stop arrived while the start was still in flight; honor it as soon as onStartCommand runs.
    private static boolean sStopRequested = false;

    ///< Promote to a foreground service for the duration of recording (no-op when the service is not declared).
    public static void start(Context ctx, final String title) {
        if (ctx == null || !FileUtils.IsRecordingServiceDeclared()) return; ///< no service declared -- recording still works, just not kept alive in the background
        // The posted runnable uses the application context, not the caller's.
        final Context app = ctx.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { ///< service handling runs on the main thread, the caller may be on any
            sStopRequested = false; ///< a fresh start supersedes any pending cancel
            if (sInstance != null || sStartPending) return; ///< already starting/running -- idempotent
            try {
                final Intent i = new Intent(app, RRecordingService.class);
                // A null title is sent as empty, and onStartCommand replaces an empty one with its
                // default text.
                i.putExtra(EXTRA_TITLE, title != null ? title : "");
                // Set before the start call so a stop posted right after sees the pending start;
                // the catch clears it again if launching throws.
                sStartPending = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(i); ///< Android O+ mandates startForegroundService
                else app.startService(i);
            } catch (Exception e) {
                sStartPending = false;
                Log.w(LOG_TAG, "start failed: " + e);
            }
        } });
    }

    public static void stop() {
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            // With neither a live instance nor a pending start, stop does nothing.
            if (sInstance != null) sInstance.finish();
            else if (sStartPending) sStopRequested = true; ///< cancel the in-flight start as soon as its onStartCommand lands
        } });
    }

    /// Shows the notification and promotes the service to the foreground (microphone type on
    /// Android R+), holding that position until the service is stopped.
    @Override
    public int onStartCommand(Intent i, int flags, int id) {
        // Set first, so any stop posted from now on finishes this instance directly.
        sInstance = this;
        sStartPending = false; ///< the requested start is now live
        String title = i != null ? i.getStringExtra(EXTRA_TITLE) : null;
        try {
            // The default text is used when the intent is null or brings no title or an empty one.
            final Notification notification = buildNotification(title != null && !title.isEmpty() ? title : "Recording audio");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else
                startForeground(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            ///< promotion refused -> record anyway without background survival rather than crash.
            Log.w(LOG_TAG, "startForeground failed: " + e);
            finish(); ///< no reason to keep a service we couldn't promote
            return START_NOT_STICKY;
        }
        if (sStopRequested) finish(); ///< a stop raced AHEAD of this start -- honor it now
        return START_NOT_STICKY; ///< don't resurrect recording if the OS kills us
    }

    @Override
    public void onDestroy() {
        ///< forget this instance
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }

    /**
     * Clears the stop request, removes the notification and stops the service; clearing sInstance
     * here, before onDestroy runs, lets a start issued in between launch a new service instead of
     * being ignored.
     */
    private void finish() {
        sStopRequested = false;
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception e) {} ///< ignored: nothing to drop
        stopSelf(); ///< -> onDestroy
        if (sInstance == this) sInstance = null;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; } ///< not bindable

    private Notification buildNotification(String title) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) { ///< CHANNEL_ID missing -- create the channel now
                final NotificationChannel ch = new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW); ///< named after the notification title
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            // O+ builders need the channel id; older versions use the channel-less constructor
            // below.
            b = new Notification.Builder(this, CHANNEL_ID);
        }
        else b = new Notification.Builder(this);
        b.setContentTitle(title)
         .setSmallIcon(getApplicationInfo().icon) ///< the app's icon
         .setOngoing(true) ///< user can't swipe away an active recording
         .setOnlyAlertOnce(true); ///< a single alert is enough
        // Tapping the notification brings the app's launcher activity forward; with no launch
        // intent the notification has no tap action.
        final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes repeated builds reuse and refresh one
            // PendingIntent, and FLAG_IMMUTABLE keeps its intent from being altered by the
            // receiver.
            b.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return b.build();
    }
}
