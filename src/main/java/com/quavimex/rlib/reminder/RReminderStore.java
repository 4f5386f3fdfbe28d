/*
 * Reads and writes the reminder shell's state: a JSON plan of fires, a folder with one file per
 * journal event, and SharedPreferences records for skips, the scheduling chain and a permission
 * flag. readPlan and readJournal parse into Plan and Journal holders. allFires and pending merge
 * the two by fire id, with journal snoozes replacing plan fires. pending also arms each fire
 * against a TimeZone and filters it by age, done marks, deliveries and skips. Arming turns an
 * optional device-local wall string into a UTC instant through parseLocalWall, daysFromCivil and
 * civilToUtc, and records the shift so due and timeAt move with it. Journal events are written as
 * tmp file, fsync, rename, and file or preference failures are logged and give empty or default
 * results.
 */
package com.quavimex.rlib.reminder;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * On-disk state of the reminder shell: plan.json, the per-event journal folder, and the
 * scheduling chain, skip ledger and permission flag kept in SharedPreferences.
 */
final class RReminderStore {

    /**
     * File names under the Reminders folder in the app's files dir; the journal is a subfolder of
     * that same folder, as folder() and journalFolder() build it.
     */
    static final String PLAN = "plan.json";
    static final String PLAN_TMP = "plan.json.tmp";
    static final String JOURNAL = "journal";
    static final String FOLDER = "Reminders";

    /**
     * DAY_MS is 86_400_000; the wall-time math here treats every civil day as exactly this long,
     * as days are in UTC-millisecond space.
     */
    static final long MINUTE_MS = 60_000L;
    static final long DAY_MS = 24L * 60L * MINUTE_MS;
    /** A fire armed earlier than this before now is never listed as pending. */
    static final long LOOK_BACK_MS = 7L * DAY_MS;
    /** A delivery up to this long before a fire's at still counts as handling it. */
    static final long DELIVERED_SLACK_MS = MINUTE_MS;
    /** A snooze fire not read from the journal starts its episode this long before its at. */
    static final long SNOOZE_START_SLACK_MS = 9L * MINUTE_MS;

    /**
     * SharedPreferences keys; lastRun, lostAt and bootSeen are stored and loaded together with the
     * chain keys by writeChain and readChain.
     */
    private static final String KEY_SKIPPED = "skipped";
    private static final String KEY_LAST_RUN = "lastRun";
    private static final String KEY_LOST_AT = "lostAt";
    private static final String KEY_BOOT_SEEN = "bootSeen";
    private static final String KEY_CHAIN_AT = "chainAt";
    private static final String KEY_CHAIN_EXACT = "chainExact";
    private static final String KEY_CHAIN_BOOT = "chainBoot";
    private static final String KEY_CHAIN_ZONE = "chainZone";
    /** Notification permission was requested once. */
    private static final String KEY_ASKED = "askedNotifications";

    /**
     * Read caps of 8 MiB for the plan and 64 KiB per event file. readUtf8 throws once a file
     * passes its cap, so an oversized plan reads as absent and an oversized event is logged and
     * skipped.
     */
    private static final long MAX_PLAN_BYTES = 8L << 20;
    private static final long MAX_EVENT_BYTES = 64L << 10;
    /**
     * Bounds how many folder entries readJournal looks at, counting every entry and not only the
     * .json ones.
     */
    private static final int MAX_JOURNAL_FILES = 2000;

    private static final int SWAP_RETRIES = 10;            // 10 x 30 ms = 300 ms
    private static final long SWAP_WAIT_MS = 30L;

    private static final String PREFS = "rlib_reminders";

    static final String TAG = "RReminder";

    /**
     * One shared generator for the random suffix of journal file names.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private RReminderStore() {}

    /** Settings.Global boot_count, or -1 when it cannot be read. */
    public static int bootCount(Context c) {
        try {
            // The default covers a missing setting; the catch maps any exception from the resolver
            // to the same -1.
            return Settings.Global.getInt(c.getContentResolver(), "boot_count", -1);
        } catch (Exception e) {
            return -1;
        }
    }

    private static SharedPreferences prefs(Context c) {
        // Private-mode preferences file shared by every ledger below; each call looks it up again
        // by name.
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ----- plan.json read ---------------------------------------------------

    public static final class Plan {
        /**
         * Becomes true only when plan.json was read and parsed; a missing, empty or unparsable
         * file leaves it false with no fires.
         */
        boolean present = false;
        long generation = 0;
        String scheme = "";
        /**
         * Starts with built-in texts; readStrings replaces only the fields the plan gives as
         * non-empty.
         */
        Strings strings = new Strings();
        final List<Fire> fires = new ArrayList<>();
    }

    public static final class Strings {
        String snooze10 = "Snooze 10 min";
        String snooze60 = "Snooze 1 hour";
        String tomorrow = "Tomorrow";
        String done = "Done";
        String open = "Open";
        String channelName = "Reminders";
        String channelDesc = "Alerts for the reminders and events you set.";
        String time12 = "{h}:{mm} {ap}";
        String time24 = "{HH}:{mm}";
        String am = "am";
        String pm = "pm";
        /**
         * -1 when the plan has no uses24h, else 1 or 0 as readBool reads it.
         */
        int uses24h = -1;
    }

    public static final class Fire {
        /**
         * Every fire kept by readFire has a 16-character lowercase hex id here.
         */
        String id = "";
        String key = "";
        String occ = "";
        String title = "";
        String body = "";
        String url = "";
        String group = "";
        /** Local wall "YYYY-MM-DDTHH:mm" when the fire follows the device-local calendar
         * and clock; empty otherwise. */
        String local = "";
        String snoozeId = "";
        long at = 0;
        /** Scheduling instant; 0 when absent. See effectiveDue(). */
        long due = 0;
        /** Trigger instant of the fire's first occurrence; 0 when absent. See effectiveTimeAt(). */
        long timeAt = 0;
        /**
         * Picks the id a snooze of this fire is filed under. A snooze fire keeps its own id, so
         * snoozing it again reuses the same slot in Journal.snoozes. Any other fire uses the
         * plan's snoozeId when it is well formed.
         */
        public String snoozeIdForSnooze() {
            if (snooze) return id;
            if (isFireId(snoozeId)) return snoozeId;
            // Without a valid snoozeId, derive one from the fire id.
            return snoozeIdOf(id);
        }
        /**
         * Set from the plan's kind through readKindIsEvent.
         */
        boolean event = false;
        /** A snooze fire. */
        boolean snooze = false;
        /** Read from a journal snooze event rather than from the plan. */
        boolean fromJournal = false;
        /**
         * The journal snooze event's at, i.e. when the snooze was made; stays 0 for plan fires.
         */
        long snoozedAt = 0;
        // Computed by arm(), not carried on disk:
        long armedAt = 0;
        /** arm()'s device-local shift in ms: armedAt - at for local fires, 0 otherwise. */
        long shift = 0;
        /** Start of the snooze episode; 0 for a fire that is not a snooze. */
        public long snoozeStart() {
            if (!snooze) return 0;
            // Example: a plan snooze fire with at 10:00 starts its episode at 09:51.
            return fromJournal ? snoozedAt : at - SNOOZE_START_SLACK_MS;
        }
        /** due plus the device-local shift, or armedAt when there is no due. */
        public long effectiveDue() {
            // Example: a local fire that arm moved one hour later has shift 3_600_000, so a due
            // ten minutes before at becomes due + 3_600_000, still ten minutes before armedAt.
            return due > 0 ? due + shift : armedAt;
        }
        /** timeAt plus the device-local shift; 0 when there is no timeAt. */
        public long effectiveTimeAt() {
            return timeAt > 0 ? timeAt + shift : 0;
        }
    }

    /**
     * The wait loop sleeps the calling thread, up to SWAP_RETRIES times SWAP_WAIT_MS plus the read
     * time.
     */
    public static Plan readPlan(Context c) {
        File dir = folder(c);
        Plan p = readPlanOnce(new File(dir, PLAN));
        // plan.json missing while plan.json.tmp exists means a swap is in progress:
        // wait briefly and re-read, a bounded number of times.
        int retries = 0;
        while (!p.present && retries < SWAP_RETRIES && new File(dir, PLAN_TMP).isFile()) {
            try {
                Thread.sleep(SWAP_WAIT_MS);
            } catch (InterruptedException ie) {
                // Keeps the interrupt flag for the caller and returns the last read, which is an
                // absent plan.
                Thread.currentThread().interrupt();
                break;
            }
            p = readPlanOnce(new File(dir, PLAN));
            retries++;
        }
        return p;
    }

    /**
     * Parses one snapshot of the file; every failure path returns a Plan with present false and no
     * fires.
     */
    private static Plan readPlanOnce(File f) {
        Plan p = new Plan();
        try {
            String s = readUtf8(f, MAX_PLAN_BYTES);
            // An empty file returns with present still false, the same as a missing one.
            if (s.isEmpty()) return p;
            JSONObject o = new JSONObject(s);
            p.generation = o.optLong("gen", 0);
            p.scheme = o.optString("scheme", "");
            JSONObject st = o.optJSONObject("strings");
            if (st != null) readStrings(st, p.strings);
            JSONArray fires = o.optJSONArray("fires");
            if (fires != null) {
                for (int i = 0; i < fires.length(); i++) {
                    JSONObject fireJson = fires.optJSONObject(i);
                    // Entries that are not objects, and fires readFire rejects, are dropped one by
                    // one without failing the plan.
                    if (fireJson == null) continue;
                    Fire fire = readFire(fireJson);
                    if (fire != null) p.fires.add(fire);
                }
            }
            // Set only after the whole parse, so a JSON error in a later fire leaves the plan
            // absent.
            p.present = true;
        } catch (FileNotFoundException none) {
            // Normal before the first plan is written.
            p.fires.clear();
        } catch (Exception e) {
            Log.e(TAG, "plan.json unreadable: " + e);
            // generation, scheme or strings may already hold values from the failed parse, but
            // present stays false.
            p.fires.clear();
        }
        return p;
    }

    private static void readStrings(JSONObject st, Strings s) {
        s.snooze10 = nonEmpty(st.optString("snooze10", ""), s.snooze10);
        s.snooze60 = nonEmpty(st.optString("snooze60", ""), s.snooze60);
        s.tomorrow = nonEmpty(st.optString("tomorrow", ""), s.tomorrow);
        s.done = nonEmpty(st.optString("done", ""), s.done);
        s.open = nonEmpty(st.optString("open", ""), s.open);
        s.channelName = nonEmpty(st.optString("channelName", ""), s.channelName);
        s.channelDesc = nonEmpty(st.optString("channelDesc", ""), s.channelDesc);
        s.time12 = nonEmpty(st.optString("time12", ""), s.time12);
        s.time24 = nonEmpty(st.optString("time24", ""), s.time24);
        s.am = nonEmpty(st.optString("am", ""), s.am);
        s.pm = nonEmpty(st.optString("pm", ""), s.pm);
        // A plan value of true, a nonzero number or "1" gives 1; any other value present, JSON
        // null or "yes" included, gives 0.
        if (st.has("uses24h")) s.uses24h = readBool(st, "uses24h") ? 1 : 0;
    }

    private static String nonEmpty(String v, String fallback) {
        return v == null || v.isEmpty() ? fallback : v;
    }

    private static Fire readFire(JSONObject o) {
        Fire f = new Fire();
        f.id = o.optString("id", "");
        // An id that is not 16 lowercase hex digits drops the whole fire before any other field is
        // read.
        if (!isFireId(f.id)) return null;
        f.key = o.optString("key", "");
        f.occ = o.optString("occ", "");
        f.at = o.optLong("at", 0);
        f.due = o.optLong("due", 0);
        f.timeAt = o.optLong("timeAt", 0);
        f.title = o.optString("title", "");
        f.body = o.optString("body", "");
        f.url = o.optString("url", "");
        f.group = o.optString("group", "");
        f.local = o.optString("local", "");
        f.snooze = readBool(o, "snooze");
        f.snoozeId = o.optString("snoozeId", "");
        Object kind = o.opt("kind");
        // An unknown kind reads as not an event.
        f.event = readKindIsEvent(kind);
        // No usable anchor: dropped, so it never schedules at epoch 0.
        if (f.at <= 0 && f.local.isEmpty()) return null;
        return f;
    }

    private static boolean readBool(JSONObject o, String k) {
        Object v = o.opt(k);
        if (v instanceof Boolean) return (Boolean) v;
        // Numbers count by their int part: 2 is true, and 0.5 truncates to 0 and is false.
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        // "TRUE" and "1" are true; "yes" and "0" are false.
        if (v instanceof String) return "true".equalsIgnoreCase((String) v) || "1".equals(v);
        return false;
    }

    /** Whether a plan "kind" value names an event: the number 1, or the strings "e",
     * "event" or "1" (trimmed, any case). Anything else, null included, is not an event. */
    public static boolean readKindIsEvent(Object kind) {
        if (kind == null) return false;
        // Numbers are checked by their int part, so 1.9 also reads as an event.
        if (kind instanceof Number) return ((Number) kind).intValue() == 1;
        // Example: " Event " trims and lowercases to "event", which matches.
        String k = kind.toString().trim().toLowerCase(Locale.ROOT);
        return k.equals("e") || k.equals("event") || k.equals("1");
    }

    private static String readUtf8(File f, long max) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream(16384);
            byte[] chunk = new byte[16384];
            long total = 0;
            int n;
            // Bytes are gathered whole and decoded once at the end, so a multi-byte UTF-8
            // character split across two chunks still decodes correctly.
            while ((n = in.read(chunk)) >= 0) {
                total += n;
                // The check runs before the chunk is kept: a file of exactly max bytes passes, and
                // one byte more throws.
                if (total > max) throw new IOException("over " + max + " bytes: " + f.getName());
                buf.write(chunk, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    // ----- journal -----------------------------------------------------------

    public static final class Journal {
        /** fire id -> latest delivery instant. */
        final Map<String, Long> delivered = new HashMap<>();
        /** "key|occ" of occurrences marked done. */
        final Set<String> doneOccurrences = new HashSet<>();
        /** Ids of fires marked done. */
        final Set<String> doneFires = new HashSet<>();
        /** Snooze fires read from snooze events: snooze id -> the latest such fire. */
        final Map<String, Fire> snoozes = new LinkedHashMap<>();
    }

    /**
     * Folds every *.json event file into one Journal. File order matters only for snooze ties,
     * since deliveries keep the latest instant and done marks are sets.
     */
    public static Journal readJournal(Context c) {
        Journal j = new Journal();
        File dir = journalFolder(c);
        File[] files = dir.listFiles();
        // listFiles gives null when the folder does not exist yet, which yields an empty journal.
        if (files == null) return j;
        // The count includes every entry, .tmp files and other names too.
        int n = 0;
        for (File f : files) {
            if (++n > MAX_JOURNAL_FILES) break; // never scan unboundedly
            String name = f.getName();
            if (!name.endsWith(".json") || !f.isFile()) continue;
            try {
                String s = readUtf8(f, MAX_EVENT_BYTES);
                if (s.isEmpty()) continue;
                readEvent(new JSONObject(s), j);
            } catch (FileNotFoundException gone) {
                // Deleted between listFiles and read.
            } catch (Exception e) {
                Log.w(TAG, "journal file unreadable: " + name + ": " + e);
            }
        }
        return j;
    }

    private static void readEvent(JSONObject o, Journal j) {
        String type = o.optString("t", "");
        String fire = o.optString("fire", "");
        // Events without a valid fire id are ignored whatever their type.
        if (!isFireId(fire)) return;
        long at = o.optLong("at", 0);
        switch (type) {
            case "delivered": {
                Long prev = j.delivered.get(fire);
                // Keeps the latest delivery per fire; a delivery with a missing at reads as 0 and
                // only fills an empty slot.
                if (prev == null || at > prev) j.delivered.put(fire, at);
                break;
            }
            case "done": {
                String key = o.optString("key", "");
                String occ = o.optString("occ", "");
                // The occurrence mark needs both key and occ; the fire id is marked done either
                // way.
                if (!key.isEmpty() && !occ.isEmpty()) j.doneOccurrences.add(key + "|" + occ);
                j.doneFires.add(fire);
                break;
            }
            case "snooze": {
                Fire f = new Fire();
                f.id = o.optString("snoozeId", "");
                // The same rule snoozeIdForSnooze applies to a non-snooze fire: the event's own
                // snoozeId when well formed, else one derived from the fire id.
                if (!isFireId(f.id)) f.id = snoozeIdOf(fire);
                f.snooze = true;
                f.fromJournal = true;
                f.snoozedAt = at;
                // until, the instant the snooze ends, becomes the fire's at; local stays empty, so
                // arm keeps at as it is.
                f.at = o.optLong("until", 0);
                if (f.at <= 0) break; // forged / empty: skip
                f.key = o.optString("key", "");
                f.occ = o.optString("occ", "");
                f.title = o.optString("title", "");
                f.body = o.optString("body", "");
                f.url = o.optString("url", "");
                f.group = o.optString("group", "");
                f.event = readKindIsEvent(o.opt("kind"));
                f.due = o.optLong("due", 0);
                f.timeAt = o.optLong("timeAt", 0);
                f.snoozeId = f.id;
                Fire prev = j.snoozes.get(f.id);
                // The latest snooze per id wins; on equal snoozedAt the file read later replaces
                // the earlier one.
                if (prev == null || f.snoozedAt >= prev.snoozedAt) j.snoozes.put(f.id, f);
                break;
            }
            default:
                break; // unknown event types: ignored
        }
    }

    // ----- journal write -----------------------------------------------------

    public static JSONObject newEvent(String type, Fire f, long at) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("t", type);
        o.put("fire", f.id);
        o.put("at", at);
        o.put("until", 0);
        o.put("lateMs", 0);
        // key and occ are left out when empty; readEvent records an occurrence as done only when
        // both are present.
        if (!f.key.isEmpty()) o.put("key", f.key);
        if (!f.occ.isEmpty()) o.put("occ", f.occ);
        return o;
    }

    /**
     * Write one event file atomically: tmp -> fsync -> rename, named by the current
     * millis plus 8 random hex digits.
     */
    public static boolean writeEvent(Context c, JSONObject event) {
        File dir = journalFolder(c);
        // The second isDirectory covers the folder appearing between the first check and mkdirs,
        // in which case mkdirs returns false.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            Log.w(TAG, "journal folder not created: " + dir);
            return false;
        }
        // Millis first makes names sort roughly by write time; the random part keeps two writes in
        // the same millisecond apart.
        String base = System.currentTimeMillis() + "-" + rand8();
        File tmp = new File(dir, base + ".tmp");
        File dst = new File(dir, base + ".json");
        try {
            byte[] bytes = event.toString().getBytes(StandardCharsets.UTF_8);
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(bytes);
                out.flush();
                // An I/O error here discards the tmp and returns false.
                out.getFD().sync();
            }
            // The rename makes the finished file appear under its .json name in one step, so
            // readJournal sees whole events only.
            if (!tmp.renameTo(dst)) {
                Log.w(TAG, "journal rename failed: " + dst);
                // Readers list *.json only, so a leftover .tmp is never read.
                tmp.delete();
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "journal write failed: " + e);
            tmp.delete();
            return false;
        }
    }

    private static String rand8() {
        // %08x prints a negative int as its unsigned 32-bit hex, so the result is always exactly 8
        // digits.
        return String.format(Locale.ROOT, "%08x", RANDOM.nextInt());
    }

    // ----- ledgers in SharedPreferences --------------------------------------

    public static Map<String, Long> readSkipped(Context c) {
        Map<String, Long> out = new HashMap<>();
        String s = prefs(c).getString(KEY_SKIPPED, "");
        if (s == null || s.isEmpty()) return out;
        try {
            JSONObject o = new JSONObject(s);
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                // Keys that are not fire ids are dropped; a value that is not a number reads as 0.
                if (isFireId(k)) out.put(k, o.optLong(k, 0));
            }
        } catch (Exception e) {
            // A malformed string gives an empty map, since the object fails to parse before any
            // key is read.
            Log.e(TAG, "skipped list unreadable: " + e);
        }
        return out;
    }

    public static void writeSkipped(Context c, Map<String, Long> map) {
        try {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, Long> en : map.entrySet()) o.put(en.getKey(), (long) en.getValue());
            // commit writes synchronously and replaces the whole ledger, so the map passed in must
            // hold every entry to keep.
            prefs(c).edit().putString(KEY_SKIPPED, o.toString()).commit();
        } catch (Exception e) {
            Log.e(TAG, "skipped list not written: " + e);
        }
    }

    /**
     * Scheduling chain record plus lastRun, lostAt and bootSeen; the defaults 0, false, -1 and
     * empty mean nothing stored.
     */
    public static final class Chain {
        long at = 0;
        boolean exact = false;
        int boot = -1;
        long lastRun = 0;
        long lostAt = 0;
        int bootSeen = -1;
        /** Zone stored with the chain record. */
        String zone = "";
    }

    public static Chain readChain(Context c) {
        Chain ch = new Chain();
        try {
            SharedPreferences p = prefs(c);
            ch.at = p.getLong(KEY_CHAIN_AT, 0);
            ch.exact = p.getBoolean(KEY_CHAIN_EXACT, false);
            ch.boot = p.getInt(KEY_CHAIN_BOOT, -1);
            ch.lastRun = p.getLong(KEY_LAST_RUN, 0);
            ch.lostAt = p.getLong(KEY_LOST_AT, 0);
            ch.bootSeen = p.getInt(KEY_BOOT_SEEN, -1);
            String zone = p.getString(KEY_CHAIN_ZONE, "");
            // The holder keeps zone non-null even if a null value comes back.
            ch.zone = zone != null ? zone : "";
        } catch (Exception e) {
            // A key stored with another type throws here; fields read before it keep their values,
            // the rest keep defaults.
            Log.e(TAG, "chain record unreadable: " + e);
        }
        return ch;
    }

    public static void writeChain(Context c, Chain ch) {
        try {
            // commit, not apply: the record is written synchronously.
            prefs(c).edit()
                .putLong(KEY_CHAIN_AT, ch.at)
                .putBoolean(KEY_CHAIN_EXACT, ch.exact)
                .putInt(KEY_CHAIN_BOOT, ch.boot)
                .putLong(KEY_LAST_RUN, ch.lastRun)
                .putLong(KEY_LOST_AT, ch.lostAt)
                .putInt(KEY_BOOT_SEEN, ch.bootSeen)
                .putString(KEY_CHAIN_ZONE, ch.zone)
                .commit();
        } catch (Exception e) {
            Log.e(TAG, "chain record not written: " + e);
        }
    }

    /** Whether the notification permission prompt has been shown. */
    public static boolean wasNotificationRequestAsked(Context c) {
        return prefs(c).getBoolean(KEY_ASKED, false);
    }

    public static void setNotificationRequestAsked(Context c) {
        // apply writes in the background, but the in-memory value is set at once, so
        // wasNotificationRequestAsked sees it right away in this process.
        prefs(c).edit().putBoolean(KEY_ASKED, true).apply();
    }

    // ----- records -----------------------------------------------------------

    /** True for a 16-character lowercase hex id. */
    public static boolean isFireId(String s) {
        if (s == null || s.length() != 16) return false;
        for (int i = 0; i < 16; i++) {
            char ch = s.charAt(i);
            // Only 0-9 and a-f pass, so an id with uppercase hex letters fails.
            if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f')) return false;
        }
        return true;
    }

    /** Snooze id derived from a fire id: 64-bit FNV-1a of the id plus "|s", as 16 hex digits. */
    public static String snoozeIdOf(String fireId) {
        byte[] bytes = (fireId + "|s").getBytes(StandardCharsets.UTF_8);
        // The FNV-1a 64-bit offset basis and prime written as signed longs; the multiply wraps on
        // overflow, as the hash expects.
        long h = -3750763034362895579L;
        for (byte b : bytes) h = (h ^ (b & 0xff)) * 1099511628211L;
        // The same fire id always gives the same snooze id. %016x prints the signed long as 16
        // unsigned hex digits, so the result passes isFireId.
        return String.format(Locale.ROOT, "%016x", h);
    }

    /**
     * Parse a canonical local wall "YYYY-MM-DDTHH:mm" (a real calendar date, a clock time
     * 00:00-23:59) into UTC-millisecond space, or return Long.MIN_VALUE when the string is
     * not in that form.
     */
    public static long parseLocalWall(String s) {
        // Fixed layout: length exactly 16, with separators at positions 4, 7, 10 and 13. Anything
        // else, seconds or zone suffixes included, is rejected.
        if (s == null || s.length() != 16
            || s.charAt(4) != '-' || s.charAt(7) != '-'
            || s.charAt(10) != 'T' || s.charAt(13) != ':') return Long.MIN_VALUE;
        int y = digits(s, 0, 4);
        int mo = digits(s, 5, 2);
        int d = digits(s, 8, 2);
        int h = digits(s, 11, 2);
        int mi = digits(s, 14, 2);
        // digits returns -1 for a non-digit, which fails these range checks; the day is checked
        // against its month, so a 30th of February fails.
        if (y < 1 || mo < 1 || mo > 12 || d < 1 || d > daysInMonth(y, mo)
            || h < 0 || h > 23 || mi < 0 || mi > 59) return Long.MIN_VALUE;
        // Example: "1970-01-02T09:30" gives day 1, so 86_400_000 + 570 * 60_000 = 120_600_000.
        return daysFromCivil(y, mo, d) * DAY_MS + ((long) h * 60 + mi) * MINUTE_MS;
    }

    private static int daysInMonth(int y, int mo) {
        switch (mo) {
            case 4: case 6: case 9: case 11: return 30;
            // Gregorian leap rule: 2000 is a leap year, 1900 is not.
            case 2: return (y % 4 == 0 && (y % 100 != 0 || y % 400 == 0)) ? 29 : 28;
            default: return 31;
        }
    }

    private static int digits(String s, int from, int width) {
        int v = 0;
        for (int i = from; i < from + width; i++) {
            int c = s.charAt(i);
            if (c < '0' || c > '9') return -1;
            v = v * 10 + (c - '0');
        }
        return v;
    }

    /**
     * Arm a fire: armedAt is the anchor {@code at}, or, for a fire with a canonical
     * {@code local} wall, that wall resolved in the given zone; shift is then the
     * difference to the anchor. Without a usable local wall, shift stays 0.
     */
    public static void arm(Fire f, TimeZone dz) {
        // armedAt starts as the plan's at, so a fire with no local wall, or a malformed one, is
        // armed at its anchor.
        f.armedAt = f.at;
        f.shift = 0;
        if (f.local.isEmpty()) return;
        long wall = parseLocalWall(f.local);
        if (wall == Long.MIN_VALUE) return;
        f.armedAt = civilToUtc(wall, dz);
        // With no positive at, shift stays 0 even though armedAt comes from the wall; otherwise a
        // wall resolving one hour later than at gives shift 3_600_000.
        if (f.at > 0) f.shift = f.armedAt - f.at;
    }

    /** Encode a proleptic-Gregorian civil date as an epoch day count (the
     * civil-to-days algorithm). */
    public static long daysFromCivil(int y, int m, int d) {
        // Years are counted from March, so January and February belong to the previous year and
        // the leap day falls last.
        long yy = y - (m <= 2 ? 1 : 0);
        long era = (yy >= 0 ? yy : yy - 399) / 400;
        long yoe = yy - era * 400;
        long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        // Example: y=1970, m=1, d=1 gives yy=1969, era=4, yoe=369, doy=306 and doe=135080, so
        // 4*146097 + 135080 - 719468 = 0.
        return era * 146097 + doe - 719468;
    }

    /** Device-local wall time (in UTC-millisecond space) to a UTC instant: subtracts the
     * zone offset a day before the wall, or, when that offset does not hold at the result,
     * the offset a day after it if that one holds. Where a wall time occurs twice, the
     * earlier occurrence wins. */
    public static long civilToUtc(long wall, TimeZone dz) {
        // The offsets a day either side stand for the offsets before and after any transition near
        // the wall.
        int probe = dz.getOffset(wall - DAY_MS);
        int next = dz.getOffset(wall + DAY_MS);
        long u = wall - probe;
        // Example: for a wall of 12:00 on the day a zone moves from +1h to +2h, u is 11:00 UTC
        // where the offset is already +2h, so the +2h candidate 10:00 UTC is taken.
        if (dz.getOffset(u) != probe) {
            long v = wall - next;
            if (dz.getOffset(v) == next) u = v;
        }
        // If neither candidate holds, the first guess stands: in a one-hour spring-forward gap, a
        // wall of 02:30 comes out as the instant shown as 03:30.
        return u;
    }

    public static File folder(Context c) {
        return new File(c.getFilesDir(), FOLDER);
    }

    public static File journalFolder(Context c) {
        return new File(folder(c), JOURNAL);
    }

    /** Done when the fire itself, or its "key|occ" occurrence, was marked done. */
    public static boolean isDone(Fire f, Journal journal) {
        // Checks the fire's own id first, then the occurrence when both key and occ are set.
        if (journal.doneFires.contains(f.id)) return true;
        return !f.key.isEmpty() && !f.occ.isEmpty() && journal.doneOccurrences.contains(f.key + "|" + f.occ);
    }

    /** The plan's fires and the journal's snooze fires, deduped by fire id. */
    public static List<Fire> allFires(Plan plan, Journal journal) {
        // A later put replaces an earlier one but keeps its position. A journal snooze with a plan
        // fire's id takes that fire's place, and other snoozes are appended in journal read order.
        LinkedHashMap<String, Fire> all = new LinkedHashMap<>();
        for (Fire f : plan.fires) all.put(f.id, f);
        for (Fire sn : journal.snoozes.values()) all.put(sn.id, sn);
        return new ArrayList<>(all.values());
    }

    /**
     * Armed fires still to alert: not armed before now minus LOOK_BACK_MS or before
     * sinceMs, not done, and neither delivered nor skipped for this fire.
     */
    public static List<Fire> pending(Plan plan, Journal journal, Map<String, Long> skipped,
                                     long now, TimeZone dz, long sinceMs) {
        // Merge the plan with the journal's snooze fires, deduping by fire id.
        LinkedHashMap<String, Fire> all = new LinkedHashMap<>();
        for (Fire f : plan.fires) all.put(f.id, f);
        for (Fire sn : journal.snoozes.values()) all.put(sn.id, sn);
        List<Fire> out = new ArrayList<>();
        for (Fire f : all.values()) {
            // arm writes armedAt and shift into the shared Fire objects, so the plan's and
            // journal's fires keep them after this call.
            arm(f, dz);
            long at = f.armedAt;
            // Example: with now at day 10, a fire armed before day 3 is dropped; so is a fire with
            // an invalid local wall and no at, which is armed at 0.
            if (at < now - LOOK_BACK_MS) continue;
            if (at < sinceMs) continue;
            if (isDone(f, journal)) continue;
            // Deliveries and skips are looked up by this fire's own id only.
            if (isHandled(f, journal.delivered.get(f.id))) continue;
            if (isHandled(f, skipped.get(f.id))) continue;
            out.add(f);
        }
        return out;
    }

    /** Whether a delivery or skip at {@code time} handles the fire: for a snooze, any time
     * from its episode start; for a local fire, any time; otherwise from
     * DELIVERED_SLACK_MS before its at. */
    private static boolean isHandled(Fire f, Long time) {
        if (time == null) return false;
        // A snooze counts as handled by a delivery or skip made since its episode began.
        if (f.snooze) return time >= f.snoozeStart();
        // A local fire may have moved with the zone, so any delivery or skip of its id counts.
        if (!f.local.isEmpty()) return true;
        // Example: at 10:00:00 is handled by a delivery at 09:59:30, but not by one at 09:58:59.
        return time >= f.at - DELIVERED_SLACK_MS;
    }

    /**
     * Remove from the pending list, and record as skipped at now, every non-snooze local
     * fire armed at or before now whose local wall resolves after now in the given zone.
     * Returns whether anything was newly skipped.
     */
    public static boolean skipMovedByZone(List<Fire> pending, Map<String, Long> skipped, TimeZone dz, long now) {
        // Relies on armedAt already set, as pending() does. With the same zone arm used,
        // civilToUtc gives armedAt itself, at or before now, so only a different zone can skip a
        // fire.
        boolean any = false;
        for (Iterator<Fire> it = pending.iterator(); it.hasNext();) {
            Fire f = it.next();
            if (f.local.isEmpty() || f.snooze) continue;
            long at = f.armedAt;
            if (at > now) continue;
            long intended = parseLocalWall(f.local);
            if (intended == Long.MIN_VALUE) continue;
            if (civilToUtc(intended, dz) > now) {
                it.remove();
                // The caller's skipped map changes in place; persisting it with writeSkipped is
                // left to the caller.
                skipped.put(f.id, now);
                any = true;
                Log.i(TAG, "fire " + f.id + " skipped: the zone change moved " + f.local
                    + " into the past");
            }
        }
        return any;
    }

    /** The next device-local day's 09:00, as a UTC instant. */
    public static long tomorrowAtNine(long now, TimeZone dz) {
        // Calendar months are 0-based, hence the + 1 below.
        Calendar cal = Calendar.getInstance(dz);
        cal.setTimeInMillis(now);
        long today = daysFromCivil(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH));
        // The epoch day after today plus nine hours of wall time, resolved in the zone; a 09:00
        // inside a gap moves later, as civilToUtc does.
        return civilToUtc((today + 1) * DAY_MS + 9L * 60L * MINUTE_MS, dz);
    }
}
