/*
 * Connects the native game library to Android. Native code calls the static methods here to read
 * notification health, open settings, request the notification permission, hand events to a
 * calendar, post or cancel notifications, and re-arm after a plan change. This class in turn calls
 * native methods on clock, health, journal, foreground and background events, each gated by the
 * attached flag that attach sets. Lifecycle callbacks, registered on the first attach, raise
 * foreground on resume and queue background on the GL thread on pause. Scheduler work runs on the
 * scheduler's executor, and UI work runs through runOnUiThread.
 */
package com.quavimex.rlib.reminder;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

// The Java side of the reminder runtime: the entry points the native
// library calls, and the native callbacks it raises on lifecycle, clock,
// health and journal events. The native methods are bound by name, so the
// class and method names must not change.
public final class RReminderBridge {
    /**
     * Each of these is called only after the attached flag is checked. A missing native binding
     * throws an Error, which every caller catches as Throwable.
     */
    private static native boolean nativeIsFireWanted(String id);
    private static native void nativeOnClockChanged();
    private static native void nativeOnHealthChanged();
    private static native void nativeOnForeground();
    private static native void nativeOnBackground();
    private static native void nativeOnJournal();

    /** Notification access states reported in the health summary. */
    private static final int ACCESS_GRANTED = 0;
    /**
     * These codes fill the a= field of queryHealth. ACCESS_NOT_ASKED is chosen only on API 33+,
     * when the permission is missing and no request was ever recorded.
     */
    private static final int ACCESS_DENIED = 1;
    private static final int ACCESS_NOT_ASKED = 2;

    /** addToCalendar routes. */
    private static final int ROUTE_NATIVE = 0;
    /**
     * ROUTE_ICS_FILE skips the calendar insert. The Google and Outlook routes skip both the insert
     * and the ICS file, and any other route value opens nothing and returns 0.
     */
    private static final int ROUTE_ICS_FILE = 1;
    private static final int ROUTE_GOOGLE = 2;
    private static final int ROUTE_OUTLOOK = 3;

    /** openSettings pages. */
    private static final int PAGE_NOTIFICATIONS = 0;
    /**
     * PAGE_BATTERY builds no intent in openSettings, so it falls through to the app details page.
     */
    private static final int PAGE_EXACT_ALARMS = 1;
    private static final int PAGE_BATTERY = 2;

    /**
     * Compared with the activity's runtime class name, so the main activity is still recognised
     * after the weak reference to the attached instance has been cleared.
     */
    private static final String MAIN_ACTIVITY =
            "com.quavimex.rlib.JMainActivity";

    /** How long planChanged waits for the re-arm it queued. */
    private static final long PLAN_WAIT_MS = 1000L;

    /** Set while a notification permission request is in flight, so a
     *  second request is not started before the first is answered. */
    private static volatile boolean sAsking;

    // The attached activity, held weakly so a destroyed activity is never
    // kept alive by a previous attach.
    private static volatile WeakReference<Activity> sActivity =
            new WeakReference<>(null);
    /**
     * Only attach writes this, setting it to true. While it is false, no native method is called,
     * and isFireWanted answers true.
     */
    private static volatile boolean sAttached = false;
    // The game's GLSurfaceView, found by walking the content view and held
    // weakly for the same reason as the activity.
    private static WeakReference<GLSurfaceView> sGlView =
            new WeakReference<>(null);

    /**
     * Touched only inside setUpOnUiThread, which runs on the UI thread, so the null check there
     * cannot register the callbacks twice.
     */
    private static Application.ActivityLifecycleCallbacks sCallbacks = null;

    // Makes every activity-result registry key unique.
    private static int sRequestSerial = 0;

    private RReminderBridge() {}

    /** Stores `activity` and, on the UI thread, registers the lifecycle
     *  callbacks (once per process) and looks up the game's GLSurfaceView.
     *  A `null` activity is ignored. */
    public static void attach(final Activity activity) {
        if (activity == null) {
            return;
        }
        // A later attach replaces this reference, so the identity check in isMainActivity follows
        // the most recent activity.
        sActivity = new WeakReference<>(activity);
        sAttached = true;

        // When attach is already on the UI thread, this runs at once; otherwise it is posted, and
        // attach returns and logs before setup happens.
        activity.runOnUiThread(() -> setUpOnUiThread(activity));
        Log.i("RReminder", "bridge attached");
    }

    private static void setUpOnUiThread(final Activity activity) {
        try {
            if (sCallbacks == null) {
                sCallbacks = new Callbacks();
                activity.getApplication().registerActivityLifecycleCallbacks(sCallbacks);
            }
            // A miss is only logged. Nothing is cached then, so findGlView walks the views again
            // on the next pause.
            if (findGlView(activity) == null) {
                Log.w("RReminder", "attach: no GLSurfaceView in the content view");
            }
        } catch (Throwable swallowed) {
            Log.w("RReminder", "attach: " + swallowed);
        }
    }

    /** Hands an event to a calendar: a calendar insert for the native
     *  route, else the ICS file through the share sheet (native and ICS
     *  routes), else an https compose URL in a browser (Google and Outlook
     *  routes). Returns 1 for the insert, 2 for the ICS share, 3 for the
     *  URL and 0 when nothing could be opened. */
    public static int addToCalendar(
            final Activity activity,
            final int route,
            final String title,
            final String description,
            final long startMillis,
            final long endMillis,
            final boolean allDay,
            final String rrule,
            final byte[] icsBytes,
            final String icsName,
            final String url
    ) {
        if (activity == null) return 0;
        try {
            final Context appContext = activity.getApplicationContext();
            final PackageManager pm = appContext.getPackageManager();
            Intent target = null;
            int chosen = 0;

            // 1. The calendar UI insert — only for the native route, and
            //    only when there is an app to answer it.
            if (route == ROUTE_NATIVE) {
                long start = startMillis;
                long end = endMillis;
                // Both ends go through the same conversion, so the range check below runs on the
                // converted values.
                if (allDay) {
                    // An all-day event is passed as the UTC midnights of
                    // its local days.
                    start = utcMidnightOfLocalDay(startMillis);
                    end = utcMidnightOfLocalDay(endMillis);
                }
                // A reversed range becomes a zero-length event at start rather than being
                // rejected.
                if (end < start) {
                    end = start;
                }
                Intent ins = new Intent(Intent.ACTION_INSERT)
                        .setData(CalendarContract.Events.CONTENT_URI)
                        .putExtra(CalendarContract.Events.TITLE,
                                title != null ? title : "")
                        .putExtra(CalendarContract.Events.DESCRIPTION,
                                description != null ? description : "")
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
                        .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay);
                if (rrule != null && !rrule.isEmpty()) {
                    ins.putExtra(CalendarContract.Events.RRULE, rrule);
                }
                // resolveActivity returns null when no installed app handles an insert on calendar
                // events, which sends the native route on to the ICS file.
                if (ins.resolveActivity(pm) != null) {
                    target = ins;
                    chosen = 1;
                }
            }

            // 2. The ICS file hand-off, for the native route when step 1
            //    found nothing and for the ICS route.
            if (target == null && (route == ROUTE_NATIVE || route == ROUTE_ICS_FILE)) {
                Intent ics = shareIcsIntent(appContext, icsBytes, icsName);
                if (ics != null) {
                    target = ics;
                    chosen = 2;
                }
            }

            // 3. The compose URL — Google / Outlook only, https only,
            //    opened in a browser.
            if (target == null
                    && (route == ROUTE_GOOGLE || route == ROUTE_OUTLOOK)
                    && url != null && url.startsWith("https://")) {
                // Only https URLs reach this point. The browsable category limits candidates to
                // activities that declare they can be opened from a link.
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addCategory(Intent.CATEGORY_BROWSABLE);
                if (view.resolveActivity(pm) != null) {
                    target = view;
                    chosen = 3;
                }
            }

            if (target != null) {
                // Start the activity on the UI thread.
                final Intent toStart = target;
                activity.runOnUiThread(() -> startCalendarIntent(activity, toStart));
                // The code names the route chosen, not the outcome. The activity starts later on
                // the UI thread, and a failure there is only logged by startCalendarIntent.
                return chosen;
            }
            // 0 = nothing to open.
            return 0;
        } catch (Throwable swallowed) {
            // Any exception while building the intents reports 0, the same as finding nothing to
            // open.
            Log.w("RReminder", "addToCalendar: " + swallowed);
            return 0;
        }
    }

    /**
     * Depth-first search. The content view is depth 0, views down to depth 8 are tested, and
     * groups at depth 8 are not opened. The first match in child order wins.
     */
    private static GLSurfaceView findGl(final View v, final int depth) {
        if (v instanceof GLSurfaceView) return (GLSurfaceView) v;
        if (v instanceof ViewGroup && depth < 8) {
            final ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                final GLSurfaceView hit = findGl(g.getChildAt(i), depth + 1);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Returns the cached GLSurfaceView, or walks the activity's content
     *  view (at most 8 levels deep) for one and caches what it finds. */
    private static GLSurfaceView findGlView(final Activity activity) {
        // Only a hit is cached. A reference cleared by the garbage collector leads to a fresh
        // walk.
        final GLSurfaceView held = sGlView.get();
        if (held != null) return held;
        final GLSurfaceView found = findGl(
                activity.findViewById(android.R.id.content), 0);
        if (found != null) sGlView = new WeakReference<>(found);
        return found;
    }

    /** Reads the plan file, makes sure the notification channel exists when
     *  the plan has fires or the channel already exists, and re-arms. */
    private static void rearmPlan(final Context ctx) {
        try {
            // The plan's present flag gates only the channel step; rearm runs whether or not a
            // plan was read.
            final RReminderStore.Plan info = RReminderStore.readPlan(ctx);
            if (info.present) {
                // The channel is created or refreshed with the plan's strings when there is
                // something to fire, or when a channel already exists (importance other than -1).
                // An empty plan therefore never creates a channel.
                if (!info.fires.isEmpty()
                        || RReminderNotifier.channelImportance(ctx) != -1) {
                    RReminderNotifier.ensureChannel(ctx, info.strings);
                }
            }
            // Passes FROM_PLAN, where the boot receiver passes FROM_SYSTEM or FROM_BOOT.
            RReminderScheduler.rearm(ctx, RReminderScheduler.FROM_PLAN);
        } catch (Throwable swallowed) {
            Log.w("RReminder", "planChanged: " + swallowed);
        }
    }

    public static boolean isAttached() {
        return sAttached;
    }

    /** True when the app is background-restricted (API 28+) or, on API
     *  30+, sits in the restricted standby bucket. */
    private static boolean isBackgroundRestricted(final Context ctx) {
        // Below API 28 there is no restriction query, so the answer is false.
        if (Build.VERSION.SDK_INT < 28) return false;
        try {
            final ActivityManager am =
                    ctx.getSystemService(ActivityManager.class);
            if (am != null && am.isBackgroundRestricted()) return true;
            // The restricted standby bucket exists from API 30.
            if (Build.VERSION.SDK_INT < 30) return false;
            final UsageStatsManager usm =
                    ctx.getSystemService(UsageStatsManager.class);
            // A missing UsageStatsManager reads as the active bucket, which makes the result
            // false.
            final int bucket = usm != null
                    ? usm.getAppStandbyBucket()
                    : UsageStatsManager.STANDBY_BUCKET_ACTIVE;
            return bucket == UsageStatsManager.STANDBY_BUCKET_RESTRICTED;
        } catch (Throwable swallowed) {
            // A failure reads as not restricted.
            Log.w("RReminder", "standby bucket: " + swallowed);
            return false;
        }
    }

    /** Opens the system settings page for `page` on the UI thread, falling
     *  back to the app details page when that page cannot be opened. */
    public static void openSettings(final Activity activity, final int page) {
        if (activity == null) return;
        // The choice of intent and the start both happen on the UI thread, and openSettings
        // returns before any page opens.
        activity.runOnUiThread(() -> {
            final Context ctx = activity.getApplicationContext();
            final String pkg = ctx.getPackageName();
            Intent intent = null;
            // Below API 26 the notifications page builds no intent here and goes straight to the
            // app details page.
            if (page == PAGE_NOTIFICATIONS && Build.VERSION.SDK_INT >= 26) {
                // Notifications on but the reminder channel below high
                // importance: open the channel's page; otherwise the app's
                // notification page.
                int importance =
                        RReminderNotifier.channelImportance(ctx);
                // Example: notifications enabled and channel importance 3 open the channel page.
                // Importance 4 or 5, importance -1, or notifications turned off open the app's
                // notification page instead.
                if (NotificationManagerCompat.from(ctx).areNotificationsEnabled()
                        && importance != -1
                        && importance < NotificationManager.IMPORTANCE_HIGH) {
                    intent = new Intent(
                            Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                            .putExtra(
                                    Settings.EXTRA_CHANNEL_ID,
                                    RReminderNotifier.CHANNEL);
                } else {
                    intent = new Intent(
                            Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
                }
            } else if (page == PAGE_EXACT_ALARMS
                    && Build.VERSION.SDK_INT >= 31) {
                intent = new Intent(
                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + pkg));
            }
            // startSafely returns false for a null intent, so pages without an intent and pages
            // the platform cannot open both fall back to app details. A failure of the fallback is
            // only logged or ignored.
            if (!startSafely(activity, intent)) {
                startSafely(activity,
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + pkg)));
            }
        });
    }

    /** Re-arms after the game rewrote its plan file. The re-arm is queued
     *  on the scheduler's executor and waited for up to `PLAN_WAIT_MS`. */
    public static void planChanged(final Context context) {
        // The wait cancels nothing. After a timeout the re-arm keeps running on the executor, and
        // later work queues behind it.
        final Context app = context.getApplicationContext();
        try {
            RReminderScheduler.EXEC.submit(
                    () -> rearmPlan(app))
                    .get(PLAN_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Log.w("RReminder",
                    "planChanged: the re-arm is still running after "
                            + PLAN_WAIT_MS + " ms");
        } catch (InterruptedException e) {
            // Restores the interrupt status that get cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
        } catch (Throwable swallowed) {
            // Covers a refused submission. rearmPlan catches Throwable itself, so its own failures
            // are logged there rather than here.
            Log.w("RReminder", "planChanged not queued: " + swallowed);
        }
    }

    /** The health summary as one string: `a=` notification access, `x=`
     *  exact alarms allowed, `r=` background restricted, `c=` channel
     *  importance, `h=` 24-hour clock, `q=` permission request in flight,
     *  `z=` time-zone id. Empty on failure. */
    public static String queryHealth(final Context ctx) {
        try {
            final Context app = ctx.getApplicationContext();
            // Any probe that throws drops the whole summary to an empty string rather than a
            // partial one.
            final int access = notificationAccess(app);
            final boolean exact = RReminderScheduler.canExact(app);
            final boolean background = isBackgroundRestricted(app);
            final int channel =
                    RReminderNotifier.channelImportance(app);
            final boolean h24 = RReminderNotifier.is24Hour(app);
            final boolean asked = sAsking;
            final String zone = zoneId();
            // Example: granted access, exact alarms allowed, no restriction, channel importance 4,
            // a 24-hour clock, no request running and zone UTC give
            // "a=0;x=1;r=0;c=4;h=1;q=0;z=UTC".
            return "a=" + access + ";x=" + (exact ? 1 : 0)
                    + ";r=" + (background ? 1 : 0)
                    + ";c=" + channel
                    + ";h=" + (h24 ? 1 : 0)
                    + ";q=" + (asked ? 1 : 0)
                    + ";z=" + zone;
        } catch (Throwable swallowed) {
            Log.w("RReminder", "queryHealth: " + swallowed);
            return "";
        }
    }

    /** Cancels the posted notifications of the given fire ids. */
    public static void removeDelivered(final Context ctx, final String[] tags) {
        // A null context or array does nothing. Tags that fail isFireId are skipped, so only
        // strings that check accepts reach cancel.
        if (ctx == null || tags == null) return;
        final Context app = ctx.getApplicationContext();
        for (final String tag : tags) {
            if (RReminderStore.isFireId(tag)) {
                RReminderNotifier.cancel(app, tag);
            }
        }
    }

    /** Asks the native side whether the fire `fireId` should be delivered.
     *  True when the bridge is not attached or the native call fails. */
    public static boolean isFireWanted(final String fireId) {
        // Defaulting to true means delivery goes ahead whenever native code cannot be asked,
        // including before attach and when the native call throws.
        if (!sAttached) {
            return true;
        }
        try {
            return nativeIsFireWanted(fireId);
        } catch (Throwable swallowed) {
            return true;
        }
    }

    /** True iff `activity` is the attached instance or the main activity
     *  by class name. */
    private static boolean isMainActivity(final Activity activity) {
        if (activity == null) {
            return false;
        }
        // Identity is checked first, then the class name. A cleared reference yields null, which
        // never equals the non-null activity here.
        if (activity == sActivity.get()) {
            return true;
        }
        return MAIN_ACTIVITY.equals(activity.getClass().getName());
    }

    /** Tells the native side that the clock changed; only while attached. */
    public static void notifyClockChanged() {
        if (!sAttached) {
            return;
        }
        try {
            nativeOnClockChanged();
        } catch (Throwable bridgeProgramError) {
            Log.w("RReminder", "nativeOnClockChanged: " + bridgeProgramError);
        }
    }

    /** Tells the native side that the health summary may have changed;
     *  only while attached. */
    public static void notifyHealthChanged() {
        if (!sAttached) {
            return;
        }
        try {
            nativeOnHealthChanged();
        } catch (Throwable bridgeProgramError) {
            Log.w("RReminder", "nativeOnHealthChanged: " + bridgeProgramError);
        }
    }

    /** 1 when the device uses a 24-hour clock, 0 when not, -1 on failure. */
    public static int uses24Hour(final Context ctx) {
        try {
            // Three values, so native code can tell a failure (-1) apart from a real 12-hour
            // answer (0).
            return RReminderNotifier.is24Hour(ctx.getApplicationContext()) ? 1 : 0;
        } catch (Throwable swallowed) {
            return -1;
        }
    }

    /**
     * Returns whether startActivity returned normally. Both catches report false, so callers can
     * try another intent.
     */
    private static boolean startSafely(final Activity activity, final Intent intent) {
        if (intent == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException missing) {
            // Some platforms do not carry one of these screens; the caller
            // may have another to fall back to.
            return false;
        } catch (Throwable other) {
            Log.w("RReminder", "startActivity: " + other);
            return false;
        }
    }

    /** The lifecycle driver, registered once per process. For the main
     *  activity it queues the background callback on the game's GL thread
     *  on pause, and raises the foreground callback on resume. */
    public static final class Callbacks implements Application.ActivityLifecycleCallbacks {
        private Callbacks() {}

        /**
         * Runs on the GL thread some time after the pause, so the attached flag is checked again
         * at that moment.
         */
        private static void flushBackground() {
            if (!sAttached) {
                return;
            }
            try {
                nativeOnBackground();
            } catch (Throwable swallowed) {
                Log.w("RReminder", "nativeOnBackground: " + swallowed);
            }
        }

        @Override
        public void onActivityPaused(final Activity activity) {
            // Pauses of any other activity are ignored, so only the main activity raises
            // background and foreground events.
            if (sAttached && isMainActivity(activity)) {
                // This may walk the view tree when attach cached nothing.
                final GLSurfaceView gl = findGlView(activity);
                if (gl == null) {
                    Log.w("RReminder",
                            "pause: no GLSurfaceView, the background"
                                    + " flush is skipped");
                    return;
                }
                // The native background callback runs on the GL thread, not on the UI thread where
                // onActivityPaused is called.
                gl.queueEvent(() -> flushBackground());
            }
        }

        @Override
        public void onActivityResumed(final Activity activity) {
            if (sAttached && isMainActivity(activity)) {
                try {
                    // Unlike the pause path, foreground is raised directly on the UI thread, with
                    // no hop to the GL thread.
                    nativeOnForeground();
                } catch (Throwable swallowed) {
                    Log.w("RReminder", "nativeOnForeground: " + swallowed);
                }
            }
        }

        @Override public void onActivityCreated(final Activity a, final Bundle b) {}
        @Override public void onActivityStarted(final Activity a) {}
        @Override public void onActivityStopped(final Activity a) {}
        @Override public void onActivitySaveInstanceState(final Activity a, final Bundle b) {}
        @Override public void onActivityDestroyed(final Activity a) {}
    }

    /**
     * Lets the result callback reach its own launcher. The callback is created before register
     * returns the launcher, so the holder is filled in afterwards.
     */
    public static final class LauncherHolder {
        ActivityResultLauncher<String> launcher;

        private LauncherHolder() {}
    }

    /** Asks for the notification permission on API 33+ when it is missing
     *  and the activity can host an activity-result launcher. Returns 1
     *  while a request is running, 0 when none was started. */
    public static int requestNotifications(final Activity activity) {
        try {
            // Below API 33, with the permission already granted, or with an activity that is not a
            // ComponentActivity, nothing is asked and 0 is returned.
            if (activity != null && Build.VERSION.SDK_INT >= 33) {
                final Context ctx = activity.getApplicationContext();
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                        && activity instanceof ComponentActivity) {
                    // A request already in flight reports 1 without a second launch. The flag is
                    // cleared only by the answer or by a launch failure.
                    if (sAsking) {
                        return 1;
                    }
                    sAsking = true;
                    // Recording the ask before launching makes notificationAccess report denied
                    // instead of not asked once the user declines.
                    RReminderStore.setNotificationRequestAsked(ctx);
                    activity.runOnUiThread(
                            () -> launchNotificationRequest((ComponentActivity) activity));
                    return 1;
                }
            }
        } catch (Throwable swallowed) {
            Log.w("RReminder", "requestNotifications: " + swallowed);
            // The flag may have been set before the failure, so it is cleared to let a later call
            // try again.
            sAsking = false;
        }
        return 0;
    }

    /** Tells the native side that the journal changed; only while attached. */
    public static void notifyJournal() {
        if (!sAttached) {
            return;
        }
        try {
            nativeOnJournal();
        } catch (Throwable bridgeProgramError) {
            Log.w("RReminder", "nativeOnJournal: " + bridgeProgramError);
        }
    }

    private static int notificationAccess(final Context context) {
        // Example: on API 33, with notifications off, the permission missing and no ask recorded,
        // the result is ACCESS_NOT_ASKED (2). After requestNotifications records the ask, the same
        // state gives ACCESS_DENIED (1). Below API 33, disabled notifications give ACCESS_DENIED.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return ACCESS_GRANTED;
        }
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                && !RReminderStore.wasNotificationRequestAsked(context)) {
            return ACCESS_NOT_ASKED;
        }
        return ACCESS_DENIED;
    }

    /** Registers a one-shot launcher under a fresh key and asks for the
     *  permission; the launcher is unregistered once answered. */
    private static void launchNotificationRequest(final ComponentActivity activity) {
        final LauncherHolder holder = new LauncherHolder();
        try {
            // Each request gets a new serial, so it does not reuse the key of a launcher still
            // waiting to be unregistered. Example: the first call uses suffix 1, and the next uses
            // 2.
            final ActivityResultLauncher<String> launcher = activity
                    .getActivityResultRegistry()
                    .register("rlib.reminder.notifications." + ++sRequestSerial,
                            new ActivityResultContracts.RequestPermission(),
                            granted -> onNotificationAnswer(holder, granted));
            // The holder is filled before launch, so the answer callback can find the launcher to
            // release.
            holder.launcher = launcher;
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } catch (Throwable swallowed) {
            Log.w("RReminder", "notification request: " + swallowed);
            // The state is reset and a health change is announced, so native code stops seeing a
            // request in flight.
            sAsking = false;
            unregisterLater(holder);
            notifyHealthChanged();
        }
    }

    /**
     * A null result counts as denied. The in-flight flag is cleared before native code is told, so
     * the q= field in the next queryHealth reads 0.
     */
    private static void onNotificationAnswer(final LauncherHolder holder, final Boolean granted) {
        sAsking = false;
        Log.i("RReminder",
                "notification permission " + (Boolean.TRUE.equals(granted)
                ? "granted" : "denied"));
        unregisterLater(holder);
        notifyHealthChanged();
    }

    /** The reminders the scheduler reports as pending; empty on failure. */
    public static String[] listPending(final Context ctx) {
        try {
            return RReminderScheduler.listPending(ctx.getApplicationContext());
        } catch (Throwable swallowed) {
            Log.w("RReminder", "listPending: " + swallowed);
            return new String[0];
        }
    }

    /** Posts one notification right away, on the scheduler's executor.
     *  `strs` holds id, key, occurrence, title, body, url, group and snooze
     *  id; `nums` due, time-at and at; `flags` event and snooze. */
    public static void showNow(
            final Context ctx,
            final String[] strs,
            final long[] nums,
            final boolean[] flags
    ) {
        // Arrays shorter than the documented layout are dropped silently, before any work is
        // queued.
        if (ctx == null || strs == null || strs.length < 8
                || nums == null || nums.length < 3
                || flags == null || flags.length < 2) {
            return;
        }
        final Context app = ctx.getApplicationContext();
        try {
            // The post joins the scheduler's executor queue behind any queued re-arm, and showNow
            // returns before the notification is posted.
            RReminderScheduler.EXEC
                    .execute(() -> showFire(
                            strs,
                            nums,
                            flags,
                            app));
        } catch (Throwable swallowed) {
            Log.w("RReminder", "showNow not queued: " + swallowed);
        }
    }

    private static void showFire(
            final String[] strs,
            final long[] nums,
            final boolean[] flags,
            final Context ctx
    ) {
        try {
            final RReminderStore.Fire fire = new RReminderStore.Fire();
            // An id that fails isFireId becomes empty, which makes the fire untracked below. The
            // key is taken as given.
            fire.id = RReminderStore.isFireId(strs[0]) ? strs[0] : "";
            fire.key = strs[1];
            fire.occ = strs[2];
            fire.title = strs[3];
            fire.body = strs[4];
            fire.url = strs[5];
            fire.group = strs[6];
            fire.snoozeId = strs[7];
            fire.due = nums[0];
            fire.timeAt = nums[1];
            fire.at = nums[2];
            fire.event = flags[0];
            fire.snooze = flags[1];
            fire.armedAt = System.currentTimeMillis();
            final RReminderStore.Plan plan = RReminderStore.readPlan(ctx);
            // Both the id and the key must be non-empty: a valid id with an empty key, or a
            // rejected id, posts untracked.
            final boolean tracked = !fire.id.isEmpty() && !fire.key.isEmpty();
            // The default zone is read when the task runs, not when showNow was called.
            RReminderNotifier.post(ctx, fire, plan, TimeZone.getDefault(), false, tracked);
        } catch (Throwable swallowed) {
            Log.w("RReminder", "showNow: " + swallowed);
        }
    }

    private static void startCalendarIntent(final Activity activity, final Intent intent) {
        if (!startSafely(activity, intent)) {
            Log.w("RReminder", "add to calendar: nothing opened");
        }
    }

    private static void unregisterLater(final LauncherHolder holder) {
        // Posting to the main looper defers the unregister until after the current code returns,
        // so a launcher is not unregistered from inside its own result callback.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (holder.launcher != null) {
                    holder.launcher.unregister();
                }
            } catch (Throwable swallowed) {
                // Nothing to release.
            }
            // Cleared even when unregister throws, so a repeated call finds nothing to release.
            holder.launcher = null;
        });
    }

    /** Midnight UTC of the local day that contains `utcMillis`. */
    private static long utcMidnightOfLocalDay(final long utcMillis) {
        // Keeps only the local calendar date. The day count from daysFromCivil is multiplied by
        // DAY_MS, the length of one day, which drops the local time of day.
        final java.util.Calendar local = java.util.Calendar.getInstance(
                java.util.TimeZone.getDefault());
        // The day is read one hour past the given instant.
        local.setTimeInMillis(utcMillis + 3_600_000L);
        return RReminderStore.daysFromCivil(
                local.get(java.util.Calendar.YEAR),
                local.get(java.util.Calendar.MONTH) + 1,
                local.get(java.util.Calendar.DAY_OF_MONTH)) * RReminderStore.DAY_MS;
    }

    /** The default time-zone id; empty on failure. */
    public static String zoneId() {
        try {
            return java.util.TimeZone.getDefault().getID();
        } catch (Throwable swallowed) {
            return "";
        }
    }

    /** Writes the ICS bytes to `SHARE/` under the files dir and returns a
     *  share-sheet chooser for the file's provider URI. `null` on empty
     *  bytes or any failure. */
    private static Intent shareIcsIntent(
            final Context context, final byte[] bytes, final String name) {
        if (bytes == null || bytes.length == 0) return null;
        try {
            final File dir = new File(context.getFilesDir(), "SHARE");
            // The second isDirectory covers mkdirs failing because the directory appeared between
            // the first check and the call.
            if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
                return null;
            }
            // A file with the same cleaned name is overwritten, so repeated shares of one event
            // reuse one file.
            final File file = new File(dir, safeFileName(name) + ".ics");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            // The authority is the package name plus ".provider". FileProvider throws when no
            // provider with that authority covers this directory, and the catch then returns null.
            final Uri uri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".provider", file);
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/calendar")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The clip data carries the URI, so the read grant reaches the app picked in the
            // chooser. The chooser intent carries the same grant flag.
            send.setClipData(ClipData.newRawUri("", uri));
            return Intent.createChooser(send, null)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Throwable swallowed) {
            Log.w("RReminder", "ics share: " + swallowed);
            return null;
        }
    }

    /** A file name from `input`: letters, digits, space, '-' and '_' only,
     *  at most 60 characters, "event" when nothing is left. */
    private static String safeFileName(final String input) {
        final StringBuilder out = new StringBuilder();
        if (input != null) {
            // The 60-character limit counts kept characters before trimming. Example: "  Team sync
            // / Q3!" keeps "  Team sync  Q3", which trims to "Team sync  Q3".
            for (int i = 0; i < input.length() && out.length() < 60; i++) {
                final char ch = input.charAt(i);
                // Character.isLetterOrDigit accepts Unicode letters and digits, not only ASCII
                // ones.
                if (Character.isLetterOrDigit(ch) || ch == ' '
                        || ch == '-' || ch == '_') {
                    out.append(ch);
                }
            }
        }
        final String slug = out.toString().trim();
        // A null or empty name, one made only of rejected characters, or one of spaces only
        // becomes "event".
        return slug.isEmpty() ? "event" : slug;
    }
}
