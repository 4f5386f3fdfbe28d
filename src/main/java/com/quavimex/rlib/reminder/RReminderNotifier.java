/*
 * Builds and posts reminder notifications for one fire at a time and a digest summary for overdue
 * fires, using the plan's strings, time format and url scheme. post and postSummary both call into
 * the reminder channel that ensureChannel creates. Each per-fire notification is tagged with the
 * fire id. cancel and active find it again by that tag together with NOTIFY_ID. Action buttons
 * become broadcasts to RReminderReceiver, which carry the fire's fields as extras. All failures
 * are logged and reported as false, -1 or an empty result, never thrown.
 */
package com.quavimex.rlib.reminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quavimex.mimind.R;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Builds and posts the reminder notifications (per-fire and the overdue digest summary), their tap and
 * action intents, and reads back which reminder notifications are currently active.
 */
final class RReminderNotifier
{
	/** The single per-fire notification id; fires are told apart by tag. */
	static final int NOTIFY_ID = 1;

	/** The reminder channel id. */
	static final String CHANNEL = "rlib_reminders";
	/** Digest summary notification tag. */
	static final String SUMMARY_TAG = "rem.overdue";
	/** The group key shared by the overdue per-fire notifications and the digest summary. */
	static final String SUMMARY_GROUP = "rem.overdue";
	static final int CAP_MARGIN = 3;

	/** The rlib main activity — the tap / fallback target. */
	private static final String MAIN_ACTIVITY = "com.quavimex.rlib.JMainActivity";
	/** Tag used when the fire has no id (a test notification). */
	static final String TEST_TAG = "rem.test";
	/** Data-Uri scheme of the action intents. */
	private static final String ACTION_SCHEME = "rlibreminder";
	static final int MAX_PACKAGE_NOTIFICATIONS = 50;

	/**
	 * These action strings are the only button actions RReminderReceiver accepts besides the
	 * alarm. It passes them to RReminderScheduler.onAction.
	 */
	static final String ACTION_SNOOZE10 = "com.quavimex.rlib.reminder.SNOOZE10";
	static final String ACTION_SNOOZE60 = "com.quavimex.rlib.reminder.SNOOZE60";
	static final String ACTION_TOMORROW = "com.quavimex.rlib.reminder.TOMORROW";
	static final String ACTION_DONE     = "com.quavimex.rlib.reminder.DONE";

	/** The fields of the fire carried on an action intent. */
	static final String EXTRA_FIRE = "fire";
	/**
	 * Keys under which actionIntent stores each fire field, so the receiving side can rebuild the
	 * fire from the broadcast alone.
	 */
	static final String EXTRA_KEY = "key";
	static final String EXTRA_OCC = "occ";
	static final String EXTRA_TITLE = "title";
	static final String EXTRA_BODY = "body";
	static final String EXTRA_URL = "url";
	static final String EXTRA_GROUP = "group";
	static final String EXTRA_EVENT = "event";
	/** The fire's effective due and time epochs and its snooze id. */
	static final String EXTRA_DUE       = "due";
	static final String EXTRA_TIME_AT   = "timeAt";
	static final String EXTRA_SNOOZE_ID = "snoozeId";

	static final int BUNDLE_OVER = 3;

	/** Placeholder in the body that is replaced by the formatted time. */
	static final String TIME_MARK = "\ue000";

	/**
	 * Static helpers only; the class is never instantiated.
	 */
	private RReminderNotifier () {}

	/**
	 * Posts the per-fire notification. Returns {@code false} (never a crash) if posting failed or was
	 * refused by the system.
	 */
	public static boolean post (Context context, RReminderStore.Fire fire, RReminderStore.Plan plan, TimeZone zone
		, boolean digest, boolean normal)
	{
		// A SecurityException is logged as a refusal and any other exception through the shared
		// error logger. Both paths return false, so the caller decides what to do about an unshown
		// reminder.
		try
		{
			RReminderStore.Strings s = plan.strings;
			ensureChannel (context, s);

			// The body is built with bodyText, so a time mark becomes the fire's formatted time in
			// the given zone.
			String body = bodyText (context, fire, s, zone);
			// An empty title falls back to the channel name, so the notification never has a blank
			// heading.
			String title = fire.title.isEmpty() ? s.channelName : fire.title;

			NotificationCompat.Builder b = new NotificationCompat.Builder (context, CHANNEL);
			b.setSmallIcon (R.drawable.rlib_ic_stat_reminder);
			b.setContentTitle (title);
			b.setContentText (body);
			NotificationCompat.BigTextStyle big = new NotificationCompat.BigTextStyle ();
			big.bigText (body);
			b.setStyle (big);
			b.setCategory ("reminder");
			b.setPriority (NotificationCompat.PRIORITY_HIGH);
			b.setDefaults (Notification.DEFAULT_ALL); // sound, vibration and lights (also sets FLAG_SHOW_LIGHTS)
			// Shown time is the fire's effective due.
			b.setWhen (fire.effectiveDue ());
			b.setShowWhen (true);
			b.setAutoCancel (true);
			b.setOnlyAlertOnce (true);
			// The tap opens the fire's url only when it is in the plan's scheme. Otherwise it just
			// launches the app (see tapIntent).
			b.setContentIntent (tapIntent (context, fire, plan.scheme));
			// Overdue fires join the digest group; otherwise the fire's own group, if any.
			if (digest)
			{
				b.setGroup (SUMMARY_GROUP);
				b.setGroupAlertBehavior (NotificationCompat.GROUP_ALERT_SUMMARY); // group alert: summary only
			}
			else if (!fire.group.isEmpty ())
			{
				// The fire's own group is prefixed with "rem." to give the group key.
				b.setGroup ("rem." + fire.group);
			}

			// Buttons are added only when normal is set. An event fire gets snooze 10, snooze 60
			// and tomorrow; any other fire gets snooze 10, snooze 60 and done.
			if (normal)
			{
				b.addAction (0, s.snooze10, actionIntent (context, fire, ACTION_SNOOZE10));
				b.addAction (0, s.snooze60, actionIntent (context, fire, ACTION_SNOOZE60));
				if (fire.event)
					b.addAction (0, s.tomorrow, actionIntent (context, fire, ACTION_TOMORROW));
				else
					b.addAction (0, s.done, actionIntent (context, fire, ACTION_DONE));
			}

			// The tag is the fire id, or TEST_TAG when the id is empty. cancel(context, fire.id)
			// and active() find the notification by this tag.
			NotificationManagerCompat.from (context).notify (fire.id.isEmpty () ? TEST_TAG : fire.id, NOTIFY_ID, b.build ());
			return true;
		}
		catch (SecurityException e)
		{
			Log.w ("RReminder", "post refused: " + e);
			return false;
		}
		catch (Exception e)
		{
			Log.w ("RReminder", "post failed: " + e);
			return false;
		}
	}

	/** The digest group summary listing the titles of the given fires. */
	public static boolean postSummary (Context context, List<RReminderStore.Fire> fires, RReminderStore.Plan plan)
	{
		try
		{
			RReminderStore.Strings s = plan.strings;
			NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle ();
			StringBuilder lines = new StringBuilder ();
			// Every title is listed, but the joined text grows only while it is under 200
			// characters. The check runs before each append, so the last title can overshoot. For
			// example, at length 190, ", " plus a 30-character title gives 222.
			for (RReminderStore.Fire f : fires)
			{
				String t = f.title.isEmpty() ? s.channelName : f.title;
				if (t != null) inbox.addLine(t);
				if (lines.length () < 200)
				{
					lines.append (lines.length () > 0 ? ", " : "");
					lines.append (t);
				}
			}

			NotificationCompat.Builder b = new NotificationCompat.Builder (context, CHANNEL);
			b.setSmallIcon (R.drawable.rlib_ic_stat_reminder);
			b.setContentTitle (s.channelName);
			b.setContentText (lines.toString ());
			b.setStyle (inbox);
			b.setNumber (fires.size ());
			b.setCategory ("reminder");
			b.setPriority (NotificationCompat.PRIORITY_HIGH);
			b.setDefaults (Notification.DEFAULT_ALL); // also sets FLAG_SHOW_LIGHTS
			b.setAutoCancel (true);
			b.setGroup (SUMMARY_GROUP);
			b.setGroupSummary (true);
			b.setGroupAlertBehavior (NotificationCompat.GROUP_ALERT_SUMMARY); // group alert: summary only
			// The summary tap always opens the app itself, since the digest stands for several
			// fires with no single url.
			b.setContentIntent (launchIntent (context));

			// A fixed tag means each new summary replaces the previous one rather than stacking.
			NotificationManagerCompat.from (context).notify (SUMMARY_TAG, NOTIFY_ID, b.build ());
			return true;
		}
		catch (Exception e)
		{
			Log.w ("RReminder", "summary failed: " + e);
			return false;
		}
	}

	/** True if notifications can be posted at all (enabled, and the channel not blocked). */
	public static boolean canShow (Context context)
	{
		try
		{
			// Any failure to ask the system counts as "cannot show".
			if (!NotificationManagerCompat.from (context).areNotificationsEnabled ())
				return false;
		}
		catch (Exception e)
		{
			return false;
		}
		// Only IMPORTANCE_NONE blocks. An unknown importance of -1 (no channel, or before API 26)
		// counts as showable.
		return channelImportance (context) != NotificationManager.IMPORTANCE_NONE;
	}

	// -----------------------------------------------------------------------------------------------

	public static void cancel (Context context, String fireId)
	{
		try
		{
			// Removes the notification posted under this tag with NOTIFY_ID. A failure is logged
			// and not thrown.
			NotificationManagerCompat.from (context).cancel (fireId, NOTIFY_ID);
		}
		catch (Exception e)
		{
			Log.w ("RReminder", "cancel failed: " + e);
		}
	}

	// -----------------------------------------------------------------------------------------------

	/** The reminder channel's importance, or -1 if unknown (no channel or before API 26). */
	public static int channelImportance (Context context)
	{
		// Below API 26 there are no channels, so this falls through to -1.
		if (Build.VERSION.SDK_INT >= 26)
			try
			{
				NotificationManager nm = context.getSystemService (NotificationManager.class);
				NotificationChannel ch = (nm != null) ? nm.getNotificationChannel (CHANNEL) : null;
				if (ch != null)
					return ch.getImportance();
			}
			catch (Exception e) {}
		// Also reached when the lookup throws or finds no channel.
		return -1;
	}

	// -----------------------------------------------------------------------------------------------

	public static void ensureChannel (Context context, RReminderStore.Strings s)
	{
		// Channels exist only from API 26. Before that, notifications go out without one.
		if (Build.VERSION.SDK_INT < 26)
			return;
		try
		{
			NotificationManager nm = context.getSystemService (NotificationManager.class);
			if (nm != null)
			{
				NotificationChannel ch = new NotificationChannel (CHANNEL, s.channelName, NotificationManager.IMPORTANCE_HIGH);
				ch.setDescription (s.channelDesc);
				ch.enableLights (true); ch.enableVibration (true);
				// Creating a channel with an existing id is accepted by the system, so post can
				// call ensureChannel before every fire.
				nm.createNotificationChannel (ch);
			}
		}
		catch (Exception e)
		{
			Log.w ("RReminder", "channel: " + e);
		}
	}

	/** What {@link #active} reads out of the system bar. */
	public static final class Active
	{
		/** Number of this app's active notifications. */
		int count = 0;
		/** Tags of the active per-fire notifications. */
		final Set<String> tags = new HashSet<> ();
	}

	// Plumbing.

	/** The fire's body, with the time mark replaced by its formatted time when it has one. */
	public static String bodyText (Context context, RReminderStore.Fire f, RReminderStore.Strings s, TimeZone zone)
	{
		// A null body is treated as empty, so the result is never null.
		String body = (f.body != null) ? f.body : "";
		long at = f.effectiveTimeAt ();
		// Every time mark is replaced, but only when the fire has a positive time epoch. Otherwise
		// the mark stays in the text as is.
		if (at > 0 && body.contains (TIME_MARK))
			return body.replace (TIME_MARK, formatTime (context, at, s, zone));
		return body;
	}

	/** Renders an epoch-ms as a time of day in the given zone, using the plan's 12h or 24h pattern. */
	public static String formatTime (Context context, long at, RReminderStore.Strings s, TimeZone zone)
	{
		Calendar c = Calendar.getInstance (zone);
		c.setTimeInMillis (at);
		int hour = c.get (Calendar.HOUR_OF_DAY);
		int minute = c.get (Calendar.MINUTE);
		// uses24h: negative follows the device setting, 0 is 12-hour, positive is 24-hour
		int uses24h = s.uses24h;
		// Example: uses24h -1 follows DateFormat.is24HourFormat, 0 forces time12 and 1 forces
		// time24.
		String pattern = (uses24h >= 0 ? uses24h != 0 : is24Hour (context)) ? s.time24 : s.time12;
		// Maps 0..23 to a 12-hour clock. Hour 0 gives 12, 12 gives 12 and 13 gives 1.
		int hour12 = hour % 12;
		if (hour12 == 0)
			hour12 = 12;
		// Locale.ROOT keeps the digits ASCII whatever the device locale is.
		Locale locale = Locale.ROOT;
		// Example: 13:05 with pattern "{h}:{mm} {ap}" gives "1:05 " followed by s.pm. The same
		// time with "{HH}:{mm}" gives "13:05".
		return pattern.replace ("{HH}", String.format (locale, "%02d", hour))
			.replace ("{H}", Integer.toString (hour))
			.replace ("{hh}", String.format (locale, "%02d", hour12))
			.replace ("{h}", Integer.toString (hour12))
			.replace ("{mm}", String.format (locale, "%02d", minute))
			.replace ("{ap}", hour < 12 ? s.am : s.pm);
	}

	public static boolean is24Hour (Context context)
	{
		try
		{
			// If the device setting cannot be read, the 12-hour pattern is used.
			return DateFormat.is24HourFormat (context);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** Counts the active notifications and collects the tags of the per-fire ones. */
	public static Active active (Context context)
	{
		Active out = new Active ();
		try
		{
			NotificationManager nm = context.getSystemService (NotificationManager.class);
			// A missing manager or a null array leaves count 0 and no tags.
			StatusBarNotification[] all = (nm != null) ? nm.getActiveNotifications () : null;
			if (all == null)
				return out;
			// count covers all of the app's active notifications, not just reminders.
			out.count = all.length;
			for (StatusBarNotification sbn: all)
				if (sbn.getId () == NOTIFY_ID && (sbn.getTag () != null)) out.tags.add (sbn.getTag ());
		}
		catch (Exception e)
		{
			Log.w ("RReminder", "active notifications: " + e);
		}
		return out;
	}

	public static PendingIntent tapIntent (Context context, RReminderStore.Fire f, String scheme)
	{
		String url = f.url;
		// Only a url in the plan's own scheme, of bounded size, is opened in the main activity;
		// anything else falls back to a plain launch of the app.
		if ((scheme != null) && !scheme.isEmpty() && (url != null) && (url.length () <= 4096) && url.startsWith (scheme + "://"))
		{
			// The explicit class pins the url to the app's own main activity instead of letting
			// the system pick a handler.
			Intent it = new Intent (Intent.ACTION_VIEW, Uri.parse (url)).setClassName (context, MAIN_ACTIVITY).addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			// The request code comes from the fire id, so each fire's tap intent is kept apart.
			// FLAG_UPDATE_CURRENT refreshes it when the fire is posted again.
			return PendingIntent.getActivity (context, f.id.hashCode (), it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		return launchIntent (context);
	}

	/** Opens the rlib app (the digest summary tap, and the fallback). */
	public static PendingIntent launchIntent (Context context)
	{
		// Prefers the package's launcher intent. Without one it falls back to the main activity by
		// class name.
		Intent it = context.getPackageManager ().getLaunchIntentForPackage (context.getPackageName ());
		if (it == null) it = new Intent ().setClassName (context, MAIN_ACTIVITY);
		it.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		// One shared request code, so every launch tap reuses the same PendingIntent.
		return PendingIntent.getActivity (context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** One action button's intent, carrying the fire's fields as extras. */
	public static PendingIntent actionIntent (Context context, RReminderStore.Fire f, String action)
	{
		// Per-action, per-fire data Uri = distinct PendingIntent: extras are ignored by filterEquals,
		// so without it the buttons would overwrite one another.
		Intent it = new Intent (context, RReminderReceiver.class)
			.setAction (action)
			.setData (new Uri.Builder ().scheme (ACTION_SCHEME).authority (action).appendPath (f.id).build ())
			.putExtra (EXTRA_FIRE, f.id)
			.putExtra (EXTRA_KEY, f.key)
			.putExtra (EXTRA_OCC, f.occ)
			.putExtra (EXTRA_TITLE, f.title)
			.putExtra (EXTRA_BODY, f.body)
			.putExtra (EXTRA_URL, f.url)
			.putExtra (EXTRA_GROUP, f.group)
			.putExtra (EXTRA_EVENT, f.event)
			.putExtra (EXTRA_DUE, f.effectiveDue ())
			.putExtra (EXTRA_TIME_AT, f.effectiveTimeAt ())
			.putExtra (EXTRA_SNOOZE_ID, f.snoozeIdForSnooze ());
		// Request code 0 is shared, and the per-action data Uri alone keeps these intents apart.
		// FLAG_UPDATE_CURRENT replaces the extras when the same fire is posted again.
		return PendingIntent.getBroadcast (context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
