/*
 * Checks, under Robolectric, the reminder store's and scheduler's pure rules. These cover strict
 * parsing of zone-free wall strings, resolving them in a real zone across daylight-saving changes,
 * filtering pending fires against the journal and skips, reading the plan file, formatting times,
 * and deciding whether an alarm chain was lost. Wall strings are first read by utc as if they were
 * UTC, and civilToUtc, tomorrowAtNine and arm then apply the zone's offset, so expected values are
 * built with utc too. Plan tests reuse the ids and the fire and writePlan helpers of
 * ReminderJobsTest.
 */
package com.quavimex.rlib.reminder;

import static com.quavimex.rlib.reminder.ReminderJobsTest.ID1;
import static com.quavimex.rlib.reminder.ReminderJobsTest.ID2;
import static com.quavimex.rlib.reminder.ReminderJobsTest.ID3;
import static com.quavimex.rlib.reminder.ReminderJobsTest.ID4;
import static com.quavimex.rlib.reminder.ReminderJobsTest.fire;
import static com.quavimex.rlib.reminder.ReminderJobsTest.writePlan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's and scheduler's rules: wall times, pending filters, plan parsing and lost chains. */
@RunWith(RobolectricTestRunner.class)
public class ReminderRulesTest {
    /**
     * Berlin is one hour ahead of UTC in winter and two in summer, which the expected values below
     * depend on.
     */
    private static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final long H = 3_600_000L;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads a wall string with no zone applied; the tests show Long.MIN_VALUE as the result for
     * any string that is rejected.
     */
    private static long utc(String wall) {
        return RReminderStore.parseLocalWall(wall);
    }

    @Test
    public void localWallsParseOnlyRealDatesAndTimes() {
        // The expected value is built from daysFromCivil days plus 9 hours 30 minutes, so the leap
        // day 2024-02-29 must be accepted.
        assertEquals(RReminderStore.daysFromCivil(2024, 2, 29) * RReminderStore.DAY_MS + 9 * H + 30 * 60_000L,
            utc("2024-02-29T09:30"));
        assertEquals(0, utc("1970-01-01T00:00"));
        // Rejected: a leap day in a non-leap year, hour 24, a one-digit month and a space instead
        // of the T separator.
        assertEquals(Long.MIN_VALUE, utc("2023-02-29T09:30"));
        assertEquals(Long.MIN_VALUE, utc("2024-01-01T24:00"));
        assertEquals(Long.MIN_VALUE, utc("2024-1-01T09:30"));
        assertEquals(Long.MIN_VALUE, utc("2024-01-01 09:30"));
    }

    @Test
    public void wallTimesResolveAcrossDaylightSavingChanges() {
        // At 09:00 Berlin is UTC+1 in January and UTC+2 in July, giving 08:00 and 07:00 UTC.
        assertEquals(utc("2024-01-15T08:00"), RReminderStore.civilToUtc(utc("2024-01-15T09:00"), BERLIN));
        assertEquals(utc("2024-07-15T07:00"), RReminderStore.civilToUtc(utc("2024-07-15T09:00"), BERLIN));
        // 02:30 does not exist on 31 March: it resolves to 03:30 summer time
        assertEquals(utc("2024-03-31T01:30"), RReminderStore.civilToUtc(utc("2024-03-31T02:30"), BERLIN));
        // 02:30 occurs twice on 27 October: the earlier one
        assertEquals(utc("2024-10-27T00:30"), RReminderStore.civilToUtc(utc("2024-10-27T02:30"), BERLIN));
        // 22:00 UTC on the 15th is still the 15th in UTC, so the next 09:00 is on the 16th.
        assertEquals(utc("2024-01-16T09:00"), RReminderStore.tomorrowAtNine(utc("2024-01-15T22:00"), UTC));
        assertEquals(utc("2024-01-17T08:00"), RReminderStore.tomorrowAtNine(utc("2024-01-15T23:30"), BERLIN)); // already the 16th there
    }

    @Test
    public void armingMovesALocalFireAndItsDue() {
        // arm resolves the local wall in the zone, stores it in armedAt and keeps shift = armedAt
        // - at, here 08:00 - 09:00 = -H; effectiveDue and effectiveTimeAt apply the same shift.
        RReminderStore.Fire f = new RReminderStore.Fire();
        f.at = utc("2024-01-15T09:00");
        f.due = f.at + H;
        f.timeAt = f.at;
        f.local = "2024-01-15T09:00";
        RReminderStore.arm(f, BERLIN);
        assertEquals(utc("2024-01-15T08:00"), f.armedAt);
        assertEquals(-H, f.shift);
        assertEquals(f.due - H, f.effectiveDue());
        assertEquals(f.timeAt - H, f.effectiveTimeAt());

        // A local string that does not parse leaves the fire at its own at with no shift.
        f.local = "not a wall";
        RReminderStore.arm(f, BERLIN);
        assertEquals(f.at, f.armedAt);
        assertEquals(0, f.shift);
    }

    /**
     * Each fire gets key "k" and occ equal to its id, so a done occurrence appears in the journal
     * as "k|" followed by the occ.
     */
    private static RReminderStore.Fire planFire(RReminderStore.Plan plan, String id, long at) {
        RReminderStore.Fire f = new RReminderStore.Fire();
        f.id = id;
        f.key = "k";
        f.occ = id;
        f.at = at;
        plan.fires.add(f);
        return f;
    }

    private static List<String> ids(List<RReminderStore.Fire> fires) {
        List<String> out = new ArrayList<>();
        for (RReminderStore.Fire f : fires) out.add(f.id);
        return out;
    }

    @Test
    public void pendingLeavesOutOldDoneDeliveredAndSkippedFires() {
        // Of the five fires only ID2 stays pending: ID1 is eight days old, ID3's occurrence is
        // done, ID4 was delivered 30 s before its time, and the last fire is skipped at exactly
        // its time. ID2's delivery two minutes early does not count for it.
        long now = utc("2024-05-10T12:00");
        RReminderStore.Plan plan = new RReminderStore.Plan();
        planFire(plan, ID1, now - 8 * RReminderStore.DAY_MS); // too old
        planFire(plan, ID2, now + H);
        planFire(plan, ID3, now - H).occ = "done-occ";
        planFire(plan, ID4, now + 2 * H);
        planFire(plan, "4123456789abcdef", now + 3 * H);
        RReminderStore.Journal journal = new RReminderStore.Journal();
        journal.doneOccurrences.add("k|done-occ");
        journal.delivered.put(ID4, now + 2 * H - 30_000L); // within the slack: handled
        journal.delivered.put(ID2, now + H - 120_000L); // earlier: not this fire's delivery
        Map<String, Long> skipped = new HashMap<>();
        skipped.put("4123456789abcdef", now + 3 * H);
        assertEquals(List.of(ID2), ids(RReminderStore.pending(plan, journal, skipped, now, UTC, Long.MIN_VALUE)));
        // With now + 2 * H as the last argument ID2 is left out as well, where Long.MIN_VALUE kept
        // it.
        assertEquals(List.of(), ids(RReminderStore.pending(plan, journal, skipped, now, UTC, now + 2 * H)));
    }

    @Test
    public void snoozeIsHandledFromItsEpisodeStart() {
        // A snooze counts as handled only by a delivery at or after its snoozedAt. A delivery at
        // now - 2H is older than the snooze started and leaves it pending, while one at now - H,
        // the start itself, removes it.
        long now = utc("2024-05-10T12:00");
        RReminderStore.Journal journal = new RReminderStore.Journal();
        RReminderStore.Fire sn = new RReminderStore.Fire();
        sn.id = RReminderStore.snoozeIdOf(ID1);
        sn.snooze = true;
        sn.fromJournal = true;
        sn.snoozedAt = now - H;
        sn.at = now + H;
        journal.snoozes.put(sn.id, sn);
        journal.delivered.put(sn.id, now - 2 * H); // before this snooze: an earlier episode
        RReminderStore.Plan plan = new RReminderStore.Plan();
        assertEquals(List.of(sn.id), ids(RReminderStore.pending(plan, journal, new HashMap<>(), now, UTC, Long.MIN_VALUE)));
        journal.delivered.put(sn.id, now - H);
        assertTrue(RReminderStore.pending(plan, journal, new HashMap<>(), now, UTC, Long.MIN_VALUE).isEmpty());
        assertEquals(sn.id, sn.snoozeIdForSnooze());
    }

    @Test
    public void planParsingDropsBadFiresAndReadsFlags() throws Exception {
        // Five plan items: a lower-case id, which is kept; an upper-case id and a zero anchor,
        // which are dropped; ID3 with only a local wall and kind " Event " with spaces, which is
        // kept as an event; and a non-object, which is dropped.
        long at = System.currentTimeMillis() + H;
        writePlan(app, fire(ID1, at, "Kept"), fire("ABCDEF0123456789", at, "Upper-case id"), fire(ID2, 0, "No anchor"),
            "{\"id\":\"" + ID3 + "\",\"local\":\"2024-01-01T09:00\",\"kind\":\" Event \"}", "\"not an object\"");
        RReminderStore.Plan plan = RReminderStore.readPlan(app);
        assertTrue(plan.present);
        assertEquals(List.of(ID1, ID3), ids(plan.fires));
        assertTrue(plan.fires.get(1).event);
        assertFalse(plan.fires.get(0).event);
        // The 24-hour flag and the scheme come from what writePlan writes around the fires.
        assertEquals(1, plan.strings.uses24h);
        assertEquals("mimind", plan.scheme);

        // A number such as 1.9 is read as an event kind, while the text "yes" is not.
        assertTrue(RReminderStore.readKindIsEvent(1.9));
        assertFalse(RReminderStore.readKindIsEvent("yes"));
    }

    @Test
    public void timesFollowThePlansClock() {
        // uses24h 0 gives a 12-hour time with the default pattern; a custom time12 template shows
        // 00:07 as 12 in {hh}; uses24h 1 gives 13:05.
        RReminderStore.Strings s = new RReminderStore.Strings();
        long t1305 = utc("2024-01-01T13:05");
        s.uses24h = 0;
        assertEquals("1:05 pm", RReminderNotifier.formatTime(app, t1305, s, UTC));
        s.time12 = "{hh}:{mm} {ap}";
        assertEquals("12:07 am", RReminderNotifier.formatTime(app, utc("2024-01-01T00:07"), s, UTC));
        s.uses24h = 1;
        assertEquals("13:05", RReminderNotifier.formatTime(app, t1305, s, UTC));
    }

    @Test
    public void lostChainDecisions() {
        // dirty is a one-element array so recordLost can report a change to its caller.
        long now = System.currentTimeMillis();
        boolean[] dirty = { false };
        RReminderStore.Chain chain = new RReminderStore.Chain();
        // The first report, from the system with true, sets lostAt to now. A later action report
        // with false keeps that first time rather than now + 5, and a plan report with true clears
        // lostAt back to 0.
        assertEquals(now, RReminderScheduler.recordLost(chain, RReminderScheduler.FROM_SYSTEM, true, now, dirty));
        assertTrue(dirty[0]);
        assertEquals(now, RReminderScheduler.recordLost(chain, RReminderScheduler.FROM_ACTION, false, now + 5, dirty));
        assertEquals(0, RReminderScheduler.recordLost(chain, RReminderScheduler.FROM_PLAN, true, now + 9, dirty));
        assertEquals(0, chain.lostAt);

        // With no armed time nothing is lost. An alarm an hour overdue with no matching broadcast
        // PendingIntent is lost.
        assertFalse(RReminderScheduler.isLostByEvidence(app, chain, now)); // nothing armed
        chain.at = now - H;
        assertTrue(RReminderScheduler.isLostByEvidence(app, chain, now)); // the alarm is gone
        // Recreates the fire broadcast as a PendingIntent with request code 1; the chain still
        // counts as lost because it is overdue and lastRun never reached at.
        PendingIntent.getBroadcast(app, 1, new Intent(app, RReminderReceiver.class).setAction(RReminderScheduler.ACTION_FIRE),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        assertTrue(RReminderScheduler.isLostByEvidence(app, chain, now)); // overdue and never ran
        // Once lastRun equals at, the run happened and the chain is not lost.
        chain.lastRun = chain.at;
        assertFalse(RReminderScheduler.isLostByEvidence(app, chain, now));
        chain.lastRun = 0;
        // Five minutes overdue lies inside the scheduler's margin, so it is not treated as lost.
        chain.at = now - 5 * 60_000L; // within the margin
        assertFalse(RReminderScheduler.isLostByEvidence(app, chain, now));
    }
}
