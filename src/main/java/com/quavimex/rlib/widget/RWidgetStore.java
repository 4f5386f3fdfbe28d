/*
 * On-disk state of the file widget. The app's engine writes the list of saved entries to
 * files/Widget/index.json, each entry's preview image to files/Widget/<id>.png, an optional glyph
 * per kind to files/Widget/kind_<kind>.png, and a marker files/Widget/<id>.pin while it waits for
 * the launcher to accept a pin request for that entry. The appWidgetId -> entryId mappings are
 * kept in SharedPreferences. Read failures are logged and give an empty index or a null image.
 */
package com.quavimex.rlib.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** The widget's entry index, previews, kind badges and instance mappings. */
public final class RWidgetStore {
    private static final String TAG = "RWidgetStore";

    static final String FOLDER = "Widget";
    static final String INDEX = "index.json";
    private static final String PREFS = "rlib_widgets";
    private static final String KEY_WIDGET = "widget.";

    private RWidgetStore() {}

    /** The saved entries, in the order the engine listed them. */
    public static final class Index {
        public final List<Entry> entries = new ArrayList<>();

        /** The entry with this id, or null. */
        public Entry find(String entryId) {
            if (entryId == null) {
                return null;
            }
            for (Entry e : entries) {
                if (e.id.equals(entryId)) {
                    return e;
                }
            }
            return null;
        }
    }

    public static final class Entry {
        public String id = "";
        public String title = "";
        public String kind = "";
        /** Last change, epoch ms; 0 when unknown. */
        public long modified;
        /** Media length in seconds; 0 for entries without one. */
        public long duration;
        public boolean encrypted;
        public String url = "";
        /** Caption colors as ARGB, or null for the layout's defaults. */
        public Integer background;
        public Integer textColor;
    }

    public static File folder(Context c) {
        return new File(c.getFilesDir(), FOLDER);
    }

    /**
     * Reads index.json: {"entries":[{"id","title","kind","modified","duration","encrypted","url",
     * "background","textColor"}]}. Entries without a valid id are dropped; a missing file gives an
     * empty index, an unreadable one is logged and also gives an empty index.
     */
    public static Index readIndex(Context c) {
        Index index = new Index();
        try (InputStream in = new FileInputStream(new File(folder(c), INDEX))) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            int n;
            while ((n = in.read(chunk)) >= 0) {
                buf.write(chunk, 0, n);
            }
            JSONArray list = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8)).optJSONArray("entries");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                if (o == null || !isValidId(o.optString("id", ""))) {
                    continue;
                }
                Entry e = new Entry();
                e.id = o.getString("id");
                e.title = o.optString("title", "");
                e.kind = o.optString("kind", "");
                e.modified = o.optLong("modified", 0);
                e.duration = o.optLong("duration", 0);
                e.encrypted = o.optBoolean("encrypted", false);
                e.url = o.optString("url", "");
                e.background = o.has("background") ? Integer.valueOf((int) o.getLong("background")) : null;
                e.textColor = o.has("textColor") ? Integer.valueOf((int) o.getLong("textColor")) : null;
                index.entries.add(e);
            }
        } catch (FileNotFoundException none) {
            // Normal before the engine has saved anything.
        } catch (Exception e) {
            Log.e(TAG, "index.json unreadable: " + e);
            index.entries.clear();
        }
        return index;
    }

    /** Ids name files in the widget folder: 1 to 64 letters, digits, '-' or '_'. */
    public static boolean isValidId(String entryId) {
        if (entryId == null || entryId.isEmpty() || entryId.length() > 64) {
            return false;
        }
        for (int i = 0; i < entryId.length(); i++) {
            char ch = entryId.charAt(i);
            if (!(ch >= 'a' && ch <= 'z') && !(ch >= 'A' && ch <= 'Z') && !(ch >= '0' && ch <= '9') && ch != '-' && ch != '_') {
                return false;
            }
        }
        return true;
    }

    // ----- mappings ----------------------------------------------------------

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getMapping(Context c, int widgetId) {
        return prefs(c).getString(KEY_WIDGET + widgetId, null);
    }

    public static void setMapping(Context c, int widgetId, String entryId) {
        prefs(c).edit().putString(KEY_WIDGET + widgetId, entryId).commit();
    }

    public static void removeMapping(Context c, int widgetId) {
        prefs(c).edit().remove(KEY_WIDGET + widgetId).commit();
    }

    /**
     * The instance's mapped entry id. An unmapped instance that the launcher placed from a pending
     * pin request (its update can come before ACTION_PINNED) takes the pinned entry; otherwise null.
     */
    public static String resolveEntryId(Context c, int widgetId, Index index) {
        String entryId = getMapping(c, widgetId);
        if (entryId != null) {
            return entryId;
        }
        for (Entry e : index.entries) {
            if (pinFile(c, e.id).isFile()) {
                setMapping(c, widgetId, e.id);
                clearPendingPin(c, e.id);
                return e.id;
            }
        }
        return null;
    }

    public static void clearPendingPin(Context c, String entryId) {
        if (isValidId(entryId) && !pinFile(c, entryId).delete()) {
            Log.d(TAG, "no pending pin for " + entryId);
        }
    }

    private static File pinFile(Context c, String entryId) {
        return new File(folder(c), entryId + ".pin");
    }

    // ----- images ------------------------------------------------------------

    /** The entry's preview, scaled down to fit maxSize x maxSize, or null when it has none. */
    public static Bitmap loadPreview(Context c, Entry entry, int maxSize) {
        // readIndex keeps only entries with valid ids, so the id is a safe file name.
        return loadImage(new File(folder(c), entry.id + ".png"), maxSize);
    }

    /** The engine's glyph for the kind, or null when it wrote none. */
    public static Bitmap loadKindGlyph(Context c, String kind) {
        if (!isValidId(kind)) {
            return null;
        }
        return loadImage(new File(folder(c), "kind_" + kind + ".png"), 128);
    }

    private static Bitmap loadImage(File f, int maxSize) {
        if (!f.isFile()) {
            return null;
        }
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            o.inJustDecodeBounds = false;
            o.inSampleSize = 1;
            while (o.outWidth / (o.inSampleSize * 2) >= maxSize || o.outHeight / (o.inSampleSize * 2) >= maxSize) {
                o.inSampleSize *= 2;
            }
            Bitmap b = BitmapFactory.decodeFile(f.getPath(), o);
            if (b == null) {
                return null;
            }
            float scale = Math.min(1f, (float) maxSize / Math.max(b.getWidth(), b.getHeight()));
            if (scale < 1f) {
                b = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)),
                    Math.max(1, Math.round(b.getHeight() * scale)), true);
            }
            return b;
        } catch (Exception e) {
            Log.w(TAG, "image unreadable: " + f + ": " + e);
            return null;
        }
    }

    /**
     * Crops to the aspect w:h: a taller image keeps its top rows, a wider one its middle columns.
     */
    public static Bitmap cropTopToAspect(Bitmap b, int w, int h) {
        if (w <= 0 || h <= 0) {
            return b;
        }
        int bw = b.getWidth();
        int bh = b.getHeight();
        if ((long) bw * h > (long) bh * w) {
            int cw = Math.max(1, (int) ((long) bh * w / h));
            return Bitmap.createBitmap(b, (bw - cw) / 2, 0, cw, bh);
        }
        int ch = Math.max(1, (int) ((long) bw * h / w));
        return ch < bh ? Bitmap.createBitmap(b, 0, 0, bw, ch) : b;
    }

    // ----- kinds and captions --------------------------------------------------

    /** A badge color of its own for each kind name. */
    public static int kindColor(Context c, String kind) {
        float hue = (kind.hashCode() & 0x7fffffff) % 360;
        return Color.HSVToColor(new float[] { hue, 0.6f, 0.75f });
    }

    /** The kind as shown to the user: "mindmap" gives "Mindmap". */
    public static String kindName(Context c, String kind) {
        return kind.isEmpty() ? "" : kind.substring(0, 1).toUpperCase(Locale.ROOT) + kind.substring(1);
    }

    /** The device's date format for an epoch-ms, or "" for 0. */
    public static String formatModified(Context c, long millis) {
        return millis <= 0 ? "" : DateFormat.getDateFormat(c).format(new Date(millis));
    }

    /** A length in seconds as m:ss, or h:mm:ss from an hour on. */
    public static String formatClock(long seconds) {
        long h = seconds / 3600;
        long m = seconds / 60 % 60;
        long s = seconds % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s) : String.format(Locale.ROOT, "%d:%02d", m, s);
    }
}
