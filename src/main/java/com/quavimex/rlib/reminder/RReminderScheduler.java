/*
 * Schedules reminder fires through one AlarmManager chain and shows or skips the fires that are
 * already due. Each rearm reads the journal, plan, skip register and chain record from
 * RReminderStore and lists the pending fires. It delivers the due ones through RReminderNotifier,
 * then arms one alarm for the earliest fire left, or cancels both alarms when none remain.
 * Process-local statics mirror what is armed, so a repeated rearm for the same time does not touch
 * AlarmManager. decideLost and recordLost mark the chain lost after a boot, a force stop or a
 * vanished alarm, and the loss time is passed to pending as a cutoff.
 */
package com.quavimex.rlib.reminder;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.ApplicationStartInfo;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Rearms the alarm chain for the next reminder and delivers what is already due.
 */
final class RReminderScheduler {

    // single daemon worker thread
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor(RReminderScheduler::createThread);

    /**
     * The thread is made a daemon so that a queued rearm never keeps the runtime from exiting.
     */
    private static Thread createThread(Runnable run) {
        Thread t = new Thread(run, "RReminder");
        t.setDaemon(true);
        return t;
    }

    // who triggered a rearm
    static final int FROM_PLAN = 0;   // the plan was applied
    /**
     * Only this source stamps chain.lastRun and clears sArmedAt in rearm, so the next alarm is
     * always set again after a firing.
     */
    static final int FROM_ALARM = 1;  // the chain fired
    static final int FROM_ACTION = 2; // a notification action
    static final int FROM_SYSTEM = 3; // a system event
    /**
     * Only this source makes decideLost compare the current boot count with chain.bootSeen.
     */
    static final int FROM_BOOT = 4;   // a boot

    /**
     * Both request codes, RC_CHAIN and RC_BACKUP, use this same action and receiver, so the two
     * PendingIntents differ only by request code.
     */
    static final String ACTION_FIRE = "com.quavimex.rlib.reminder.FIRE";
    /**
     * For example, a keyed fire armed for 12:00:00 is delivered by a rearm at 11:59:00 or later,
     * while a fire without a key waits until 12:00:00.
     */
    static final long EARLY_MS = 60_000L; // a keyed fire may be delivered this much before its time
    static final boolean FALLBACK_ALLOW_WHILE_IDLE = false;
    // the inexact window plus the early margin: a chain this far overdue is not coming
    private static final long LOST_MARGIN_MS = 11 * 60_000L;

    // the process-local copy of what is armed; cheap rearms rely on it
    private static long sArmedAt = 0;
    /**
     * Paired with sArmedAt. armAt sets both and disarm resets both. A new process starts at 0 and
     * false, so its first rearm always calls armAt unless next is 0.
     */
    private static boolean sArmedExact = false;
    // whether a plan rearm has run in this process
    private static volatile boolean sPlanSeen = false;

    private RReminderScheduler() {}

    /**
     * Treats the call as the chain firing. rearm then stamps lastRun and arms the next alarm from
     * scratch.
     */
    public static void onAlarm(Context context) {
        rearm(context, FROM_ALARM);
    }

    /**
     * Deliver what is already due, arm the next alarm, disarm when there is nothing
     * left.
     */
    public static void rearm(Context context, int from) {
        // One timestamp serves the due test, the lost decision and the next alarm, so all of them
        // agree even if delivery is slow.
        long startedAt = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();

        RReminderStore.Journal journal = RReminderStore.readJournal(context);
        RReminderStore.Plan plan = RReminderStore.readPlan(context);
        Map<String, Long> skipped = RReminderStore.readSkipped(context);
        // Skip entries for fires that neither the plan nor the journal knows are dropped before
        // pending is computed.
        pruneSkipped(context, skipped, plan, journal);

        RReminderStore.Chain chain = RReminderStore.readChain(context);
        // A one-element array, so that the helpers can flag that the chain record changed. The
        // record is written once at the end.
        boolean[] dirty = {false};

        // the chain fired, so its record is current
        if (from == FROM_ALARM) {
            // isLostByEvidence compares lastRun with chain.at. Stamping it here keeps a chain that
            // really ran from being judged overdue.
            chain.lastRun = startedAt;
            // This forces the unchanged check below to fail, so armAt always runs after the alarm
            // has fired.
            sArmedAt = 0; // the one alarm has gone off, take a fresh look at things
            dirty[0] = true;
        }

        // A loss time of 0 becomes Long.MIN_VALUE in the call to pending, which means no cutoff.
        long lostAt = decideLost(context, chain, from, startedAt, dirty);

        List<RReminderStore.Fire> pending = RReminderStore.pending(plan, journal, skipped,
                startedAt, tz, lostAt > 0 ? lostAt : Long.MIN_VALUE);

        // after a time zone change, fires moved by the change are skipped
        String nowZone = tz.getID();
        // An empty zone means no zone was recorded yet, so there is nothing to compare. The
        // register is written only when skipMovedByZone reports that it added entries.
        if (!chain.zone.isEmpty() && !chain.zone.equals(nowZone)) {
            TimeZone old = TimeZone.getTimeZone(chain.zone);
            if (RReminderStore.skipMovedByZone(pending, skipped, old, startedAt)) {
                RReminderStore.writeSkipped(context, skipped);
            }
        }

        // The zone is recorded even on the first rearm, so that a later change can be detected.
        if (!nowZone.equals(chain.zone)) {
            chain.zone = nowZone;
            dirty[0] = true;
        }

        boolean notificationsChanged = false;
        List<RReminderStore.Fire> due = new ArrayList<>();
        for (RReminderStore.Fire f : pending) {
            // a keyed fire is due up to EARLY_MS before its exact time
            long tolerance = f.key.isEmpty() ? 0 : EARLY_MS;
            if (f.armedAt <= startedAt + tolerance) due.add(f);
        }

        // fires handled by this delivery are not used for the next alarm
        Set<String> nowDelivered = new HashSet<>();
        if (!due.isEmpty()) {
            // deliver adds every due fire to nowDelivered, whether it is shown or skipped, so none
            // of them can set the next alarm.
            notificationsChanged = deliver(context, due, plan, skipped, startedAt, tz, nowDelivered);
        }

        // the earliest fire not handled now drives the next alarm
        long next = Long.MAX_VALUE;
        // pendingCount only feeds the log line.
        int pendingCount = 0;
        for (RReminderStore.Fire f : pending) {
            if (nowDelivered.contains(f.id)) continue;
            next = Math.min(next, f.armedAt);
            pendingCount++;
        }
        // No fire remains. The record is dirty only if an alarm was recorded, and disarm cancels
        // both request codes.
        if (next == Long.MAX_VALUE) {
            if (chain.at != 0) dirty[0] = true;
            disarm(context, chain);
            Log.i(LOG, "chain: nothing pending (plan gen " + plan.generation + ")");
        } else {
            // the same alarm is kept when nothing about it changed
            boolean unchanged = sArmedAt == next && sArmedExact == canExact(context)
                    && chainIntentExists(context);
            if (unchanged) {
                Log.i(LOG, "chain: already armed for " + next + ", left alone");
            } else if (armAt(context, next, chain)) {
                dirty[0] = true;
                Log.i(LOG, "chain: next at " + next + " (in " + (next - startedAt) / 1000
                        + " s), " + pendingCount + " pending, exact " + chain.exact);
            }
        }

        // The chain record is written at most once per rearm, covering lastRun, zone, boot, lost
        // and alarm changes.
        if (dirty[0]) RReminderStore.writeChain(context, chain);
        // The bridge is told only when delivery wrote journal events.
        if (notificationsChanged) RReminderBridge.notifyJournal();
    }

    /**
     * A notification action: journals done or snooze for the fire and rearms.
     */
    public static void onAction(Context context, String action, Bundle extras) {
        // Missing extras or an invalid fire id end the action with nothing journalled and no
        // rearm.
        if (extras == null) return;
        String fire = extras.getString(RReminderNotifier.EXTRA_FIRE, "");
        if (!RReminderStore.isFireId(fire)) return;

        long now = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();

        RReminderStore.Fire f = new RReminderStore.Fire();
        f.id = fire;
        f.key = extras.getString(RReminderNotifier.EXTRA_KEY, "");
        f.occ = extras.getString(RReminderNotifier.EXTRA_OCC, "");

        // The notification is withdrawn before any journal write, so it disappears even if the
        // write fails or the action is unknown.
        RReminderNotifier.cancel(context, fire);

        try {
            JSONObject e;
            if (RReminderNotifier.ACTION_DONE.equals(action)) {
                e = RReminderStore.newEvent("done", f, now);
                // If the write fails, the method returns before the rearm and before the bridge is
                // notified.
                if (!RReminderStore.writeEvent(context, e)) return; // journal first, then withdraw
                cancelOccurrence(context, f); // other fires of the same occurrence go too
            } else {
                long until;
                // until is 600000 ms after now for SNOOZE10 and 3600000 ms after now for SNOOZE60.
                // Any other action returns without journalling.
                if (RReminderNotifier.ACTION_SNOOZE10.equals(action)) until = now + 10 * 60_000L;
                else if (RReminderNotifier.ACTION_SNOOZE60.equals(action)) until = now + 60 * 60_000L;
                else if (RReminderNotifier.ACTION_TOMORROW.equals(action)) until = RReminderStore.tomorrowAtNine(now, tz);
                else return;

                String snooze = extras.getString(RReminderNotifier.EXTRA_SNOOZE_ID, "");
                // A missing or invalid snoozeId falls back to the id that snoozeIdOf derives from
                // the fire id.
                if (!RReminderStore.isFireId(snooze)) snooze = RReminderStore.snoozeIdOf(fire);

                e = RReminderStore.newEvent("snooze", f, now);
                e.put("until", until);
                e.put("snoozeId", snooze);
                // what the snoozed notification needs to show again
                e.put("title", extras.getString(RReminderNotifier.EXTRA_TITLE, ""));
                e.put("body", extras.getString(RReminderNotifier.EXTRA_BODY, ""));
                e.put("url", extras.getString(RReminderNotifier.EXTRA_URL, ""));
                e.put("group", extras.getString(RReminderNotifier.EXTRA_GROUP, ""));
                // The event flag is stored as kind "e", otherwise as "r".
                e.put("kind", extras.getBoolean(RReminderNotifier.EXTRA_EVENT, false) ? "e" : "r");
                e.put("due", extras.getLong(RReminderNotifier.EXTRA_DUE, 0));
                e.put("timeAt", extras.getLong(RReminderNotifier.EXTRA_TIME_AT, 0));
                if (!RReminderStore.writeEvent(context, e)) return;
                Log.i(LOG, "snoozed " + fire + " as " + snooze + " until " + until);
            }
        } catch (Exception ex) {
            Log.w(LOG, "action " + action + ": " + ex);
            return;
        }
        // Reached only after a successful journal write, so the bridge is always notified here.
        rearm(context, FROM_ACTION);
        RReminderBridge.notifyJournal();
    }

    /**
     * The ids of the pending fires; empty once the chain is taken as lost.
     */
    public static String[] listPending(Context context) {
        // Reads the state without writing the chain record. Any of three conditions reports
        // nothing pending: a recorded loss; a force stop, checked only while an alarm is recorded
        // and no plan rearm has run in this process; or the evidence test.
        long now = System.currentTimeMillis();
        RReminderStore.Chain chain = RReminderStore.readChain(context);
        boolean forceStopped = chain.at > 0 && !sPlanSeen && wasForceStopped(context);
        if (chain.lostAt > 0 || forceStopped || isLostByEvidence(context, chain, now)) {
            Log.i(LOG, "listPending: the chain is gone (armed for " + chain.at
                    + ", lost at " + chain.lostAt + (forceStopped ? ", force-stopped" : "") + ")");
            return new String[0];
        }
        RReminderStore.Journal journal = RReminderStore.readJournal(context);
        // The cutoff is Long.MIN_VALUE because a lost chain has already returned early.
        List<RReminderStore.Fire> pending = RReminderStore.pending(RReminderStore.readPlan(context),
                journal, RReminderStore.readSkipped(context), now, TimeZone.getDefault(),
                Long.MIN_VALUE);
        String[] fires = new String[pending.size()];
        for (int i = 0; i < fires.length; i++) fires[i] = pending.get(i).id;
        return fires;
    }

    /**
     * Both key and occ are needed to match siblings. Every other fire that shares them has its
     * notification cancelled, while the fire itself was already cancelled by onAction.
     */
    private static void cancelOccurrence(Context context, RReminderStore.Fire f) {
        if (f.key.isEmpty() || f.occ.isEmpty()) return;
        for (RReminderStore.Fire other : RReminderStore.allFires(RReminderStore.readPlan(context),
                RReminderStore.readJournal(context))) {
            if (f.key.equals(other.key) && f.occ.equals(other.occ) && !f.id.equals(other.id))
                RReminderNotifier.cancel(context, other.id);
        }
    }

    // ---- the chain's alarm ----

    private static final String LOG = "RReminder";
    /**
     * The two request codes keep the exact alarm and its window backup as separate PendingIntents
     * for the same intent.
     */
    private static final int RC_CHAIN = 1;
    private static final int RC_BACKUP = 2;
    /**
     * The width of the inexact window. LOST_MARGIN_MS is this plus EARLY_MS: 600000 + 60000 =
     * 660000 ms.
     */
    private static final long WINDOW_MS = 10 * 60_000L;

    private static Intent chainIntentBase(Context context) {
        return new Intent(context, RReminderReceiver.class).setAction(ACTION_FIRE);
    }

    /**
     * FLAG_IMMUTABLE is always added. A PendingIntent is found again by request code plus an equal
     * intent, which lets FLAG_NO_CREATE look up an existing one.
     */
    private static PendingIntent alarmIntent(Context context, int requestCode, int flags) {
        return PendingIntent.getBroadcast(context, requestCode,
                chainIntentBase(context), flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Tries an exact alarm when canExact allows it, and a SecurityException falls back to the
     * window alarm. With an exact alarm set, a window alarm for the same time goes under
     * RC_BACKUP. Otherwise the window alarm takes RC_CHAIN and any stale backup is cancelled.
     */
    private static boolean armAt(Context context, long at, RReminderStore.Chain chain) {
        AlarmManager am = context.getSystemService(AlarmManager.class);
        if (am == null) return false;
        try {
            // FLAG_UPDATE_CURRENT reuses the existing PendingIntent, and setting an alarm with an
            // equal PendingIntent replaces the earlier alarm instead of adding another.
            PendingIntent exact = alarmIntent(context, RC_CHAIN, PendingIntent.FLAG_UPDATE_CURRENT);
            boolean exactSet = false;
            if (canExact(context)) {
                try {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, exact);
                    exactSet = true;
                } catch (SecurityException e) {
                    Log.w(LOG, "exact alarm refused, using the window: " + e);
                }
            }
            if (exactSet) {
                // a window alarm backs the exact alarm
                setInexact(am, at, alarmIntent(context, RC_BACKUP, PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                setInexact(am, at, exact);
                cancelAlarm(context, am, RC_BACKUP);
            }
            sArmedAt = at;
            sArmedExact = exactSet;
            chain.at = at;
            chain.exact = exactSet;
            // The boot count lets isLostByEvidence detect a reboot. bootSeen is set here only
            // while it is negative; after that, decideLost updates it.
            chain.boot = RReminderStore.bootCount(context);
            if (chain.bootSeen < 0) chain.bootSeen = chain.boot;
            return true;
        } catch (Exception e) {
            Log.w(LOG, "chain not armed: " + e);
            return false;
        }
    }

    private static void setInexact(AlarmManager am, long at, PendingIntent pi) {
        // The alarm may go off anywhere from at to at + 600000 ms.
        am.setWindow(AlarmManager.RTC_WAKEUP, at, WINDOW_MS, pi);
    }

    /**
     * am may be null, and cancelAlarm then still cancels the PendingIntents. The boot fields are
     * left as they are; only the alarm fields and the statics are reset.
     */
    private static void disarm(Context context, RReminderStore.Chain chain) {
        AlarmManager am = context.getSystemService(AlarmManager.class);
        cancelAlarm(context, am, RC_CHAIN);
        cancelAlarm(context, am, RC_BACKUP);
        sArmedAt = 0;
        sArmedExact = false;
        chain.at = 0;
        chain.exact = false;
    }

    private static void cancelAlarm(Context context, AlarmManager am, int rc) {
        try {
            // FLAG_NO_CREATE gives null when no such PendingIntent exists, so there is nothing to
            // cancel. pi.cancel removes it, so that chainIntentExists reports it gone afterwards.
            PendingIntent pi = alarmIntent(context, rc, PendingIntent.FLAG_NO_CREATE);
            if (pi == null) return;
            if (am != null) am.cancel(pi);
            pi.cancel();
        } catch (Exception e) {
            Log.w(LOG, "disarm " + rc + ": " + e);
        }
    }

    public static boolean canExact(Context context) {
        // before S there is no restriction; the SecurityException fallback covers the rest
        if (Build.VERSION.SDK_INT < 31) return true;
        try {
            AlarmManager am = context.getSystemService(AlarmManager.class);
            return am != null && am.canScheduleExactAlarms();
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean chainIntentExists(Context context) {
        try {
            // Either request code counts. Because an error answers true, the unchanged check keeps
            // the alarm and isLostByEvidence falls through to the overdue test.
            return alarmIntent(context, RC_CHAIN, PendingIntent.FLAG_NO_CREATE) != null
                    || alarmIntent(context, RC_BACKUP, PendingIntent.FLAG_NO_CREATE) != null;
        } catch (Exception e) {
            return true; // cannot tell
        }
    }

    // ---- deliver what is due ----

    /** Decides whether the armed chain was lost. After a boot it is lost when no plan
     *  was seen in this process and the boot count is unchanged or the app was
     *  force-stopped; after a system event or an action it is judged by
     *  {@link #isLostByEvidence}. */
    private static long decideLost(Context context, RReminderStore.Chain chain, int from,
                                   long now, boolean[] dirty) {
        // volatile makes this flag visible to listPending and decideLost on any thread.
        if (from == FROM_PLAN) sPlanSeen = true;
        boolean lost;
        if (from == FROM_BOOT) {
            int boot = RReminderStore.bootCount(context);
            // Example: with bootSeen 5, a count of 6 is evidence of a reboot, so the chain is lost
            // only if a force stop is reported. A count of 5 marks an armed chain lost, unless a
            // plan rearm already ran in this process.
            boolean evidence = boot < 0 || boot != chain.bootSeen;
            if (chain.bootSeen != boot) { chain.bootSeen = boot; dirty[0] = true; }
            lost = chain.at > 0 && !sPlanSeen
                    && (!evidence || wasForceStopped(context));
        } else {
            // Alarm and plan rearms are never judged lost here.
            lost = from == FROM_SYSTEM || from == FROM_ACTION
                    ? isLostByEvidence(context, chain, now) : false;
        }
        return recordLost(chain, from, lost, now, dirty);
    }

    /** Lost when the alarm is gone without a change of boot, or when the chain is
     *  overdue by more than {@link #LOST_MARGIN_MS} and never ran for its time. */
    public static boolean isLostByEvidence(Context context, RReminderStore.Chain chain, long now) {
        // A chain with no alarm recorded is never lost. A reboot is counted only when both boot
        // counts could be read.
        if (chain.at <= 0) return false;
        int boot = RReminderStore.bootCount(context);
        boolean rebooted = chain.boot >= 0 && boot >= 0 && chain.boot != boot;
        if (rebooted || chainIntentExists(context)) {
            return chain.at + LOST_MARGIN_MS < now && chain.lastRun < chain.at;
        }
        return true;
    }

    public static final class Api35 {
        private Api35() {}

        /**
         * Looks only at the most recent start record and reports whether that start followed a
         * force stop.
         */
        public static boolean wasForceStopped(Context context) {
            ActivityManager am = context.getSystemService(ActivityManager.class);
            List<ApplicationStartInfo> starts = am != null ? am.getHistoricalProcessStartReasons(1) : null;
            return starts != null && !starts.isEmpty()
                    && starts.get(0).wasForceStopped();
        }
    }

    private static boolean wasForceStopped(Context context) {
        // The nested Api35 class is called only on SDK 35 or later, and any Throwable counts as
        // not force-stopped.
        if (Build.VERSION.SDK_INT < 35) return false;
        try {
            return Api35.wasForceStopped(context);
        } catch (Throwable t) {
            return false;
        }
    }

    /** A plan rearm clears a recorded loss; otherwise a loss is recorded at {@code now}.
     *  Returns the recorded loss time, 0 if none. */
    public static long recordLost(RReminderStore.Chain chain, int from, boolean lost, long now, boolean[] dirty) {
        // Only a plan rearm clears a loss. Otherwise lostAt only moves forward, and a stored loss
        // is returned even when this call found none.
        if (from == FROM_PLAN) {
            if (chain.lostAt != 0) { chain.lostAt = 0; dirty[0] = true; }
            return 0;
        }
        if (lost && chain.lostAt < now) {
            chain.lostAt = now;
            dirty[0] = true;
            Log.i(LOG, "chain lost (it was armed for " + chain.at
                    + "): what came due before now waits for the app");
        }
        return chain.lostAt;
    }

    /**
     * Show the given fires and journal them. A fire that is not shown goes into the
     * skip register and is journalled as skipped.
     *
     * @return whether the journal changed
     */
    private static boolean deliver(Context context, List<RReminderStore.Fire> due,
                                   RReminderStore.Plan plan, Map<String, Long> skipped,
                                   long now, TimeZone tz, Set<String> delivered) {
        // Sorting earliest first lets the cap below keep the latest fires as notifications. The
        // copy of the register allows a single write at the end, only if something changed.
        Collections.sort(due, RReminderScheduler::compareByArmedAt);
        Map<String, Long> skippedBefore = new HashMap<>(skipped);
        boolean journalChanged = false;

        if (!RReminderNotifier.canShow(context)) {
            // notifications are off: the whole batch is skipped
            for (RReminderStore.Fire f : due) {
                delivered.add(f.id);
                journalChanged = skipUnshown(context, f, skipped, now, "off") || journalChanged;
            }
        } else {
            // fires that are no longer wanted only go into the skip register
            List<RReminderStore.Fire> wanted = new ArrayList<>();
            for (RReminderStore.Fire f : due) {
                delivered.add(f.id);
                // An unwanted fire gets a skip entry but no journal event, so journalChanged stays as
                // it was.
                if (!RReminderBridge.isFireWanted(f.id)) {
                    skipped.put(f.id, now);
                    Log.i(LOG, "fire " + f.id + " skipped (not wanted)");
                } else {
                    wanted.add(f);
                }
            }
            if (!wanted.isEmpty()) {
                RReminderNotifier.Active active = RReminderNotifier.active(context);
                // room for up to 47 active notifications
                int slots = Math.max(0, RReminderNotifier.MAX_PACKAGE_NOTIFICATIONS
                        - RReminderNotifier.CAP_MARGIN - active.count);
                boolean summaryActive = active.tags.contains(RReminderNotifier.SUMMARY_TAG);
                int needed = 0;
                for (RReminderStore.Fire f : wanted) {
                    // A fire that is already showing is cancelled and posted again in its own
                    // slot, so only fires without an active tag need new room.
                    if (!active.tags.contains(f.id)) needed++;
                }
                boolean overflow = wanted.size() > RReminderNotifier.BUNDLE_OVER;
                List<RReminderStore.Fire> listed = new ArrayList<>();
                // Example: 2 slots, 4 new wanted fires and no summary showing. Since 4 + 1 > 2,
                // showing is 1 and cut is 3, so the 3 earliest fires go to listed and the latest
                // one is posted.
                if (needed + (overflow && !summaryActive ? 1 : 0) > slots) {
                    // the latest fires are posted; the earlier ones enter only the summary
                    int showing = slots - (summaryActive ? 0 : 1);
                    // This happens only with 0 slots and no summary already showing.
                    if (showing < 0) {
                        // even the summary does not fit: everything waits unshown
                        for (RReminderStore.Fire f : wanted) {
                            journalChanged = skipUnshown(context, f, skipped, now, "full") || journalChanged;
                        }
                        wanted = new ArrayList<>();
                    } else {
                        int cut = Math.max(0, wanted.size() - showing);
                        listed = new ArrayList<>(wanted.subList(0, cut));
                        wanted = new ArrayList<>(
                                wanted.subList(cut, wanted.size()));
                    }
                    // Once the cap applies, the summary is always posted, so the listed fires
                    // appear somewhere.
                    overflow = true;
                    Log.i(LOG, "notification cap: " + active.count + " showing, "
                            + wanted.size() + " posted, " + listed.size()
                            + " listed in the summary");
                }
                List<RReminderStore.Fire> notified = new ArrayList<>();
                for (RReminderStore.Fire f : wanted) {
                    if (active.tags.contains(f.id)) {
                        RReminderNotifier.cancel(context, f.id);
                    }
                    if (!RReminderNotifier.post(context, f, plan, tz, overflow, !f.key.isEmpty())) {
                        // A failed post is journalled as skipped with the reason "failed".
                        journalChanged = skipUnshown(context, f, skipped, now, "failed") || journalChanged;
                    } else {
                        notified.add(f);
                        journalChanged = journalDelivered(context, f, skipped, now) || journalChanged;
                    }
                }
                if (overflow && (!notified.isEmpty() || !listed.isEmpty())) {
                    // The summary holds the listed fires and the posted ones by time. Listed fires
                    // are journalled as delivered only if the summary was shown, and are otherwise
                    // skipped.
                    List<RReminderStore.Fire> summary = new ArrayList<>(listed);
                    summary.addAll(notified);
                    Collections.sort(summary, RReminderScheduler::compareByArmedAt);
                    boolean showed = RReminderNotifier.postSummary(context, summary, plan);
                    for (RReminderStore.Fire f : listed) {
                        journalChanged = (showed
                                ? journalDelivered(context, f, skipped, now)
                                : skipUnshown(context, f, skipped, now, "failed")) || journalChanged;
                    }
                }
            }
        }

        // The not-wanted entries, the skipped entries and the failed journal writes all reach the
        // register in this one write.
        if (!skipped.equals(skippedBefore)) RReminderStore.writeSkipped(context, skipped);
        return journalChanged;
    }

    /** Puts a fire that is not shown into the skip register and journals it as skipped. */
    private static boolean skipUnshown(Context context, RReminderStore.Fire f,
                                       Map<String, Long> skipped, long now, String why) {
        // The register entry is made even if the journal write fails, and the return value
        // reflects only that write.
        skipped.put(f.id, now);
        Log.i(LOG, "fire " + f.id + " not shown (" + why + ")");
        try {
            JSONObject e = RReminderStore.newEvent("skipped", f, now);
            // A keyed fire can be up to EARLY_MS early: armed for 12:00:00 and handled at
            // 11:59:30, lateMs is 0, not -30000.
            e.put("lateMs", Math.max(0, now - f.armedAt));
            e.put("why", why);
            e.put("snoozeId", f.snoozeIdForSnooze());
            return RReminderStore.writeEvent(context, e);
        } catch (Exception ex) {
            Log.w(LOG, "skipped event: " + ex);
            return false;
        }
    }

    /** Journals a shown fire as delivered; if that fails, the fire goes into the skip register. */
    private static boolean journalDelivered(Context context, RReminderStore.Fire f,
                                            Map<String, Long> skipped, long now) {
        long lateMs = Math.max(0, now - f.armedAt);
        boolean journalled = false;
        try {
            JSONObject e = RReminderStore.newEvent("delivered", f, now);
            e.put("lateMs", lateMs);
            e.put("snoozeId", f.snoozeIdForSnooze());
            journalled = RReminderStore.writeEvent(context, e);
        } catch (Exception e2) {
            Log.w(LOG, "delivered event: " + e2);
        }
        // A fire whose delivery could not be journalled still goes into the skip register. The
        // false return leaves journalChanged unchanged.
        if (!journalled) {
            skipped.put(f.id, now);
        }
        Log.i(LOG, "delivered " + f.id + " due " + f.armedAt + " late " + lateMs + " ms");
        return journalled;
    }

    private static int compareByArmedAt(RReminderStore.Fire a, RReminderStore.Fire b) {
        // Ascending by armedAt, and Long.compare avoids the overflow that subtracting could cause.
        return Long.compare(a.armedAt, b.armedAt);
    }

    private static void pruneSkipped(Context context, Map<String, Long> skipped,
                                     RReminderStore.Plan plan, RReminderStore.Journal journal) {
        // Known ids come from the plan and the journal together, and the register is written only
        // if an entry was removed.
        if (skipped.isEmpty()) return;
        Set<String> known = new HashSet<>();
        for (RReminderStore.Fire f : RReminderStore.allFires(plan, journal)) known.add(f.id);
        boolean changed = false;
        for (Iterator<String> it = skipped.keySet().iterator(); it.hasNext();) {
            if (!known.contains(it.next())) {
                it.remove();
                changed = true;
            }
        }
        if (changed) RReminderStore.writeSkipped(context, skipped);
    }
}
