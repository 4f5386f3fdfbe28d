/*
 * Drives the reminder code end to end against Robolectric's alarm and notification shadows. A test
 * writes plan.json directly and then triggers the code through the bridge, a broadcast to a
 * receiver or a direct onAlarm call on the scheduler's executor. It then inspects the next
 * scheduled alarm, the posted notifications, the journal folder and EngineCalls. Fire times are
 * offsets from the clock read in start, so overdue fires sit minutes before it and later fires
 * hours after. Broadcasts must be followed by settle, or the checks run before the queued work
 * finishes.
 */
package com.quavimex.rlib.reminder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.quavimex.rlib.EngineCalls;
import com.quavimex.rlib.JMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The reminder jobs: the engine's plan armed, fired, acted on and re-armed after boot. */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {
    /**
     * Sixteen hex digits each, differing only in the first digit.
     */
    static final String ID1 = "0123456789abcdef";
    static final String ID2 = "1123456789abcdef";
    static final String ID3 = "2123456789abcdef";
    static final String ID4 = "3123456789abcdef";

    private Application app;
    private long now;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Read once per test, so alarm checks can compare exact trigger times built from the same
        // base.
        now = System.currentTimeMillis();
        EngineCalls.clear();
    }

    static String fire(String id, long at, String title) {
        return "{\"id\":\"" + id + "\",\"key\":\"k-" + id + "\",\"occ\":\"o1\",\"at\":" + at + ",\"due\":" + at
            + ",\"timeAt\":" + at + ",\"title\":\"" + title + "\",\"body\":\"Starts at \\ue000\",\"url\":\"mimind://open/" + id
            + "\",\"kind\":\"r\"}";
    }

    /** Writes plan.json as the engine does. */
    static void writePlan(Application app, String... fires) throws Exception {
        // The folder is created first so the write works in an empty files dir. FileOutputStream
        // truncates, so each call replaces the whole plan.
        File dir = new File(app.getFilesDir(), "Reminders");
        dir.mkdirs();
        // The strings block sets uses24h to 1, matching the HH:mm form the delivery test expects.
        String plan = "{\"gen\":1,\"scheme\":\"mimind\",\"strings\":{\"channelName\":\"Reminders\",\"uses24h\":1},\"fires\":["
            + String.join(",", fires) + "]}";
        try (FileOutputStream out = new FileOutputStream(new File(dir, "plan.json"))) {
            out.write(plan.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Lets the receivers' work on the scheduler's executor finish. */
    static void settle() throws Exception {
        // Idling the main looper delivers pending broadcasts to the receivers.
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to ten seconds for an empty task on the executor before checking; a timeout
        // fails the test.
        RReminderScheduler.EXEC.submit(() -> { }).get(10, TimeUnit.SECONDS);
        // Runs anything the executor work posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Parses each journal file as one JSON event. A missing folder makes listFiles return null,
     * which gives an empty list, and the order is whatever listFiles returns.
     */
    private List<JSONObject> journal() throws Exception {
        List<JSONObject> out = new java.util.ArrayList<>();
        File[] files = RReminderStore.journalFolder(app).listFiles();
        for (File f : files == null ? new File[0] : files) {
            out.add(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
        }
        return out;
    }

    @Test
    public void changedPlanArmsTheEarliestFireAndListsThePending() throws Exception {
        // attach takes an activity, so one is built through its full lifecycle first.
        JMainActivity activity = Robolectric.buildActivity(JMainActivity.class).setup().get();
        RReminderBridge.attach(activity);
        assertTrue(RReminderBridge.isAttached());
        // The later fire comes first in the file, so the armed time proves the earliest fire is
        // chosen, not the first listed.
        writePlan(app, fire(ID1, now + 7_200_000L, "Later"), fire(ID2, now + 3_600_000L, "Sooner"));
        RReminderBridge.planChanged(activity);

        assertEquals(now + 3_600_000L, alarms().peekNextScheduledAlarm().triggerAtTime);
        // Both fires count as pending, not just the armed one.
        assertArrayEquals(new String[] { ID1, ID2 }, RReminderBridge.listPending(activity));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(RReminderNotifier.CHANNEL));
    }

    @Test
    public void alarmPostsTheDueFireWithItsActions() throws Exception {
        // One fire a minute overdue and one an hour ahead: only the overdue one should be posted.
        writePlan(app, fire(ID1, now - 60_000L, "Call Ann"), fire(ID2, now + 3_600_000L, "Later"));
        // An explicit intent to the receiver, as an alarm would deliver it; settle waits for the
        // work it queues.
        app.sendBroadcast(new Intent(RReminderScheduler.ACTION_FIRE).setClass(app, RReminderReceiver.class));
        settle();

        // Each fire is posted under its own id as tag with the shared NOTIFY_ID, so lookups go by
        // tag.
        Notification n = notifications().getNotification(ID1, RReminderNotifier.NOTIFY_ID);
        assertEquals("Call Ann", n.extras.getString(Notification.EXTRA_TITLE));
        // The ROOT locale keeps the expected digits independent of the machine's locale.
        String time = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.ROOT).format(new java.util.Date(now - 60_000L));
        assertEquals("Starts at " + time, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, n.actions.length);
        assertEquals("Done", n.actions[2].title.toString());
        assertEquals(1, notifications().size());
        // After posting, the chain is re-armed for the remaining future fire.
        assertEquals(now + 3_600_000L, alarms().peekNextScheduledAlarm().triggerAtTime);
        // get(0) works because delivery writes the only journal entry in this test.
        assertEquals("delivered", journal().get(0).getString("t"));
    }

    @Test
    public void severalOverdueFiresGiveTheDigestSummary() throws Exception {
        // Four fires one to four minutes overdue, in time order.
        writePlan(app, fire(ID1, now - 240_000L, "A"), fire(ID2, now - 180_000L, "B"), fire(ID3, now - 120_000L, "C"),
            fire(ID4, now - 60_000L, "D"));
        // Calls onAlarm on the executor and waits for it, skipping the broadcast.
        RReminderScheduler.EXEC.submit(() -> RReminderScheduler.onAlarm(app)).get(10, TimeUnit.SECONDS);

        Notification summary = notifications().getNotification(RReminderNotifier.SUMMARY_TAG, RReminderNotifier.NOTIFY_ID);
        // The summary joins the four titles with a comma and space in plan order, and its number
        // is the count.
        assertEquals("A, B, C, D", summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(4, summary.number);
        assertEquals(RReminderNotifier.SUMMARY_GROUP, notifications().getNotification(ID4, RReminderNotifier.NOTIFY_ID).getGroup());
        // Five in all: four individual notifications in the summary group, plus the summary
        // itself.
        assertEquals(5, notifications().size());
    }

    @Test
    public void snoozeActionJournalsAndRearms() throws Exception {
        writePlan(app, fire(ID1, now - 60_000L, "Call Ann"));
        RReminderScheduler.EXEC.submit(() -> RReminderScheduler.onAlarm(app)).get(10, TimeUnit.SECONDS);
        // Action 0 is snooze. Broadcasting the intent saved in its PendingIntent acts as a tap.
        PendingIntent snooze = notifications().getNotification(ID1, RReminderNotifier.NOTIFY_ID).actions[0].actionIntent;
        app.sendBroadcast(shadowOf(snooze).getSavedIntent());
        settle();

        assertNull(notifications().getNotification(ID1, RReminderNotifier.NOTIFY_ID));
        JSONObject event = null;
        // Keeps the last snooze event in listFiles order.
        for (JSONObject e : journal()) if (e.getString("t").equals("snooze")) event = e;
        long until = event.getLong("until");
        // The snooze lands ten minutes after the tap. The extra sixty seconds in the upper bound
        // cover the time between reading now and the tap.
        assertTrue(until >= now + 600_000L && until < now + 660_000L);
        assertEquals(until, alarms().peekNextScheduledAlarm().triggerAtTime);
        // The snoozed fire is pending under the id derived by snoozeIdOf, not under its own id.
        assertArrayEquals(new String[] { RReminderStore.snoozeIdOf(ID1) }, RReminderBridge.listPending(app));
    }

    @Test
    public void doneActionJournalsAndLeavesNothingPending() throws Exception {
        writePlan(app, fire(ID1, now - 60_000L, "Call Ann"));
        RReminderScheduler.EXEC.submit(() -> RReminderScheduler.onAlarm(app)).get(10, TimeUnit.SECONDS);
        // Action 2 is Done, tapped the same way as snooze.
        app.sendBroadcast(shadowOf(notifications().getNotification(ID1, RReminderNotifier.NOTIFY_ID).actions[2].actionIntent).getSavedIntent());
        settle();

        boolean done = false;
        for (JSONObject e : journal()) done |= e.getString("t").equals("done") && e.getString("fire").equals(ID1);
        assertTrue(done);
        // The plan held only this fire, so Done leaves nothing pending and no alarm.
        assertEquals(0, RReminderBridge.listPending(app).length);
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void bootAndClockChangesRearmTheChain() throws Exception {
        // No bridge call follows this write, so only the boot broadcast can arm it.
        writePlan(app, fire(ID1, now + 3_600_000L, "Later"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, RReminderBootReceiver.class));
        settle();
        assertEquals(now + 3_600_000L, alarms().peekNextScheduledAlarm().triggerAtTime);

        // Rewritten with an earlier time. The time-zone broadcast must re-read the plan and re-arm
        // to the new time.
        writePlan(app, fire(ID1, now + 1_800_000L, "Sooner"));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).setClass(app, RReminderBootReceiver.class));
        settle();
        assertEquals(now + 1_800_000L, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void missingOrMalformedPlanGivesNoFire() throws Exception {
        // Before any plan exists, applying a change arms nothing.
        RReminderBridge.planChanged(app);
        assertNull(alarms().peekNextScheduledAlarm());
        File dir = new File(app.getFilesDir(), "Reminders");
        dir.mkdirs();
        // Truncated JSON: nothing is armed, nothing is pending and an alarm run posts nothing, all
        // without an exception reaching the test.
        Files.write(new File(dir, "plan.json").toPath(), "{\"fires\":[{\"id\":".getBytes(StandardCharsets.UTF_8));
        RReminderBridge.planChanged(app);
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(0, RReminderBridge.listPending(app).length);
        RReminderScheduler.EXEC.submit(() -> RReminderScheduler.onAlarm(app)).get(10, TimeUnit.SECONDS);
        assertEquals(0, notifications().size());
    }

    @Test
    public void showNowRemoveDeliveredAndTheHealthSummary() throws Exception {
        // Per the checks below, index 0 of the strings is the fire id and indexes 3 and 4 are the
        // title and body; the other fields stay empty.
        RReminderBridge.showNow(app, new String[] { ID1, "k", "o", "Now", "Body", "", "", "" },
            new long[] { now, 0, now }, new boolean[] { false, false });
        settle();
        Notification n = notifications().getNotification(ID1, RReminderNotifier.NOTIFY_ID);
        assertEquals("Now", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, n.actions.length);
        // An id that is not a fire id goes along with ID1; ID1 is still removed and the call does
        // not throw.
        RReminderBridge.removeDelivered(app, new String[] { ID1, "not-an-id" });
        assertNull(notifications().getNotification(ID1, RReminderNotifier.NOTIFY_ID));

        // With an empty id, the notification is posted under TEST_TAG instead of a fire id.
        RReminderBridge.showNow(app, new String[] { "", "", "", "Test", "Body", "", "", "" },
            new long[] { now, 0, now }, new boolean[] { false, false });
        settle();
        assertNull(notifications().getNotification(RReminderNotifier.TEST_TAG, RReminderNotifier.NOTIFY_ID).actions); // untracked: no buttons

        // h follows the system 24-hour setting, z is the default zone id, and q is 0 while no
        // permission request is open.
        assertEquals("a=0;x=0;r=0;c=4;h=" + (android.text.format.DateFormat.is24HourFormat(app) ? 1 : 0) + ";q=0;z=" + TimeZone.getDefault().getID(),
            RReminderBridge.queryHealth(app));
        assertEquals(TimeZone.getDefault().getID(), RReminderBridge.zoneId());
        assertTrue(RReminderBridge.uses24Hour(app) >= 0);
    }

    @Test
    public void permissionSettingsAndCalendarHandOffs() throws Exception {
        JMainActivity activity = Robolectric.buildActivity(JMainActivity.class).setup().get();
        RReminderBridge.attach(activity);
        // Returns 1 while the request is open, still 1 after the looper runs; health shows q=1
        // during that time.
        assertEquals(1, RReminderBridge.requestNotifications(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, RReminderBridge.requestNotifications(activity)); // still asking
        assertTrue(RReminderBridge.queryHealth(activity).contains(";q=1;"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS }, asked.requestedPermissions);
        // A denial delivered as the system would send it. Health then shows a=0 and q=0, and the
        // engine is told through nativeOnHealthChanged.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(RReminderBridge.queryHealth(activity).startsWith("a=0;"));
        assertTrue(RReminderBridge.queryHealth(activity).contains(";q=0;"));
        assertFalse(EngineCalls.of("nativeOnHealthChanged").isEmpty());

        // The loop below skips any other activity starts recorded on this activity until it
        // reaches the notification settings screen.
        RReminderBridge.openSettings(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        while (settings != null && !Settings.ACTION_APP_NOTIFICATION_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(settings);

        byte[] ics = "BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n".getBytes(StandardCharsets.UTF_8);
        // The colon is dropped from the title to form the file name Team sync.ics under SHARE, and
        // the call returns 2. The next call, with no ics bytes and an http link, returns 0.
        assertEquals(2, RReminderBridge.addToCalendar(activity, 1, "Team: sync", "", now, now + 1, false, "", ics, "Team: sync", ""));
        assertTrue(new File(app.getFilesDir(), "SHARE/Team sync.ics").isFile());
        assertEquals(0, RReminderBridge.addToCalendar(activity, 2, "x", "", now, now, false, "", null, "x", "http://insecure"));
        // The answer comes from the engine, which is asked once with the fire id.
        assertTrue(RReminderBridge.isFireWanted(ID1));
        assertEquals(List.of("nativeIsFireWanted " + ID1), EngineCalls.of("nativeIsFireWanted"));
    }
}
