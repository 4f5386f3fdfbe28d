/*
 * Re-arms reminder alarms off the main thread after a boot, a package replacement, a clock or
 * time-zone change, or an exact-alarm permission change. onReceive filters the action, calls
 * goAsync, and hands the work to the scheduler's shared executor. That task re-arms, then tells
 * the bridge about a clock or health change when the action calls for it. Every path that obtains
 * the pending result finishes it, whether the task completes, throws, or is refused.
 */
package com.quavimex.rlib.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.TimeZone;

// Re-arms the reminder alarms after a reboot, a package update, a clock or
// time-zone change, and a change of the exact-alarm permission.
@SuppressWarnings("unused")
public final class RReminderBootReceiver extends BroadcastReceiver {
    /** Broadcast sent when the exact-alarm permission state changes. */
    private static final String ACTION_EXACT_ALARM_STATE =
            "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        // Five actions pass the filter below. Package replacement has no flag of its own because
        // it only re-arms and sends no follow-up notification.
        final boolean timeChanged =
                Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action);
        final boolean exactAlarmChanged =
                ACTION_EXACT_ALARM_STATE.equals(action);
        final boolean bootCompleted =
                Intent.ACTION_BOOT_COMPLETED.equals(action);
        if (!timeChanged && !exactAlarmChanged && !bootCompleted
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // Any other broadcast is ignored.
            return;
        }
        if (timeChanged) {
            // TimeZone caches the default zone; clearing it makes the next
            // read pick up the current system zone.
            TimeZone.setDefault(null);
        }
        // The application context is captured because the task runs after onReceive has returned,
        // and the receiver's own context should not be used then.
        final Context appContext = context.getApplicationContext();
        // The re-arm runs on the scheduler's executor; the pending result
        // keeps the broadcast alive until it is done.
        final PendingResult result = goAsync();
        try {
            RReminderScheduler.EXEC.execute(() -> {
                try {
                    Log.i("RReminder", "re-arm for " + action);
                    // A boot completion passes FROM_BOOT to rearm, and every other accepted action
                    // passes FROM_SYSTEM.
                    RReminderScheduler.rearm(appContext, bootCompleted
                            ? RReminderScheduler.FROM_BOOT : RReminderScheduler.FROM_SYSTEM);
                    // The notifications run only after rearm returned without throwing, so the
                    // bridge hears about a change once the alarms are set again.
                    if (timeChanged) {
                        RReminderBridge.notifyClockChanged();
                    }
                    if (exactAlarmChanged) {
                        RReminderBridge.notifyHealthChanged();
                    }
                } catch (Throwable swallowed) {
                    Log.w("RReminder", "boot receiver " + action + ": " + swallowed);
                } finally {
                    // Finishing in finally releases the broadcast even when rearm or a
                    // notification throws.
                    result.finish();
                }
            });
        } catch (Throwable swallowed) {
            // The executor refused the task.
            Log.w("RReminder", "boot receiver not queued: " + swallowed);
            // The lambda never ran, so its finally cannot finish the result; this call does it
            // instead.
            result.finish();
        }
    }
}
