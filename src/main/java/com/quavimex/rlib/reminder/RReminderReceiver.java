/*
 * Turns the reminder alarm and the four notification button actions into calls on
 * RReminderScheduler, made on its executor. goAsync keeps the broadcast open until that work ends.
 * Any other action, or a null context or intent, is ignored. pending.finish runs on every path,
 * including when queuing fails.
 */
package com.quavimex.rlib.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Receives the reminder alarm and the notification action buttons, and hands them to
 * {@link RReminderScheduler} on its executor while the broadcast is kept alive with {@code goAsync()}.
 */
public final class RReminderReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive (Context context, Intent intent)
	{
		if (context == null || intent == null) return;
		String action = intent.getAction ();
		if (action == null) return;
		// The FIRE action is the alarm and goes to onAlarm. The button actions go to onAction with
		// their extras.
		boolean plan = RReminderScheduler.ACTION_FIRE.equals (action);
		boolean tap = RReminderNotifier.ACTION_SNOOZE10.equals (action)
			|| RReminderNotifier.ACTION_SNOOZE60.equals (action)
			|| RReminderNotifier.ACTION_TOMORROW.equals (action)
			|| RReminderNotifier.ACTION_DONE.equals (action);
		if (!plan && !tap) return;
		Context appContext = context.getApplicationContext ();
		// The extras are copied before the hand-off, so the executor never touches the broadcast's
		// intent.
		Bundle extras = intent.getExtras () != null ? new Bundle (intent.getExtras ()) : null;
		// From here on, finish must run exactly once on each path, or the broadcast stays held.
		final BroadcastReceiver.PendingResult pending = goAsync ();
		try
		{
			RReminderScheduler.EXEC.execute (() -> {
				try
				{
					if (plan)
						RReminderScheduler.onAlarm (appContext);
					else
						RReminderScheduler.onAction (appContext, action, extras);
				}
				catch (Throwable e) {
					// The finally makes finish run even if logging itself throws.
					try
					{
						Log.w ("RReminder", "receiver " + action + ": " + e);
					}
					finally
					{
						pending.finish ();
					}
					return;
				}
				pending.finish ();
			});
		}
		catch (Throwable e) {
			// If the executor refuses the task, nothing else will finish the broadcast, so it is
			// finished here.
			Log.w ("RReminder", "receiver not queued: " + e);
			pending.finish ();
		}
	}
}
