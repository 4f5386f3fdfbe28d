/*
 * Renders each placed widget instance from a stored mapping of widget id to entry id and keeps
 * that mapping in step with the widget lifecycle. Periodic updates, resizes and the pin-accepted
 * broadcast all go through updateWidgets. updateWidgets reads the index once and calls buildViews
 * per id, logging and skipping any instance whose update throws. buildViews either draws a message
 * state whose tap opens the configure sheet, or draws the preview, kind badge, caption and an
 * open-entry tap fitted to the cell's size options. Deletion drops mappings and restore moves them
 * to the new ids, while the configure sheet writes mappings itself and then calls updateWidgets.
 */
package com.quavimex.rlib.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.quavimex.mimind.R;

/**
 * Instanced file widget: every AppWidget carries an appWidgetId, which is mapped
 * to a stored entry. A single provider therefore renders a different saved entry
 * per placed instance, chosen via the configure sheet
 * ({@link RFileWidgetConfigureActivity}).
 *
 * Mappings are {@code appWidgetId -> entryId}. Tapping an instance opens that
 * entry in the app.
 */
public class RFileWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "RFileWidgetProvider";

    /** Broadcast sent after a pinned widget has been accepted. */
    public static final String ACTION_PINNED = "com.quavimex.rlib.widget.ACTION_PINNED";
    /**
     * Carries the entry id in an ACTION_PINNED broadcast, next to the standard widget id extra.
     */
    public static final String EXTRA_ENTRY_ID = "com.quavimex.rlib.widget.EXTRA_ENTRY_ID";

    /**
     * Explicit target class of the open intent, so a tap goes to this activity rather than any
     * other handler of the URL.
     */
    private static final String MAIN_ACTIVITY = "com.quavimex.rlib.JMainActivity";

    // Height of the caption strip below the preview.
    private static final int CAPTION_DP = 58;
    // Heights below this hide the subtitle, leaving a single caption line.
    private static final int SMALL_HEIGHT_DP = 100;

    @Override
    public void onUpdate(Context context, AppWidgetManager awm, int[] ids) {
        updateWidgets(context, awm, ids);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager awm, int widgetId, Bundle newOptions) {
        // Resizing may change dimensions; re-render within the new bounds.
        updateWidgets(context, awm, new int[] { widgetId });
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        if (ids == null) {
            return;
        }
        // Each deleted instance loses its mapping, so a later reused id does not inherit a stale
        // entry.
        for (int id : ids) {
            RWidgetStore.removeMapping(context, id);
        }
    }

    @Override
    public void onRestored(Context context, int[] oldIds, int[] newIds) {
        // During a restore, re-key the mappings from the old ids to the newly-assigned ones.
        if (oldIds == null || newIds == null) {
            return;
        }
        // Ids are paired by position, and any extra ids in the longer array are ignored. The old
        // mapping is removed even when it held no entry.
        for (int i = 0; i < oldIds.length && i < newIds.length; i++) {
            String entryId = RWidgetStore.getMapping(context, oldIds[i]);
            RWidgetStore.removeMapping(context, oldIds[i]);
            if (entryId != null) {
                RWidgetStore.setMapping(context, newIds[i], entryId);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Pin broadcasts are consumed here and never passed to super. A broadcast missing a valid
        // widget id or entry id is dropped without effect.
        if (intent != null && ACTION_PINNED.equals(intent.getAction())) {
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
            String entryId = intent.getStringExtra(EXTRA_ENTRY_ID);
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && RWidgetStore.isValidId(entryId)) {
                RWidgetStore.setMapping(context, widgetId, entryId);
                // The pending pin for the entry is cleared only after the mapping exists, and then
                // only this instance is redrawn.
                RWidgetStore.clearPendingPin(context, entryId);
                updateWidgets(context, AppWidgetManager.getInstance(context), new int[] { widgetId });
            }
            return;
        }
        super.onReceive(context, intent);
    }

    /** Renders and pushes the current art for each of the given instances. */
    public static void updateWidgets(Context context, AppWidgetManager awm, int[] ids) {
        if (awm == null || ids == null || ids.length == 0) {
            return;
        }
        // Reading once per call gives every instance in the batch the same snapshot of the index.
        RWidgetStore.Index index = RWidgetStore.readIndex(context);
        for (int id : ids) {
            // The try is per id, so one failing instance does not stop the rest from updating.
            try {
                awm.updateAppWidget(id, buildViews(context, awm, id, index));
            } catch (Exception e) {
                Log.w(TAG, "update failed for " + id + ": " + e);
            }
        }
    }

    public static RemoteViews buildViews(Context context, AppWidgetManager awm, int widgetId, RWidgetStore.Index index) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.rlib_widget_file);
        String entryId = RWidgetStore.resolveEntryId(context, widgetId, index);
        RWidgetStore.Entry entry = index.find(entryId);

        if (entry == null) {
            // A null entry id shows the empty text, meaning nothing is bound. A non-null id with
            // no matching entry shows the missing text.
            showMessage(views, context.getString(
                entryId == null ? R.string.rlib_widget_empty : R.string.rlib_widget_missing));
            views.setViewVisibility(R.id.rlib_widget_badge, View.GONE);
            views.setTextViewText(R.id.rlib_widget_title, "");
            views.setTextViewText(R.id.rlib_widget_subtitle, "");
            // Tapping an unbound or broken instance reopens the configure sheet so the user can
            // rebind it.
            views.setOnClickPendingIntent(android.R.id.background, configureIntent(context, widgetId));
            return views;
        }

        Bundle opts = awm.getAppWidgetOptions(widgetId);
        float density = context.getResources().getDisplayMetrics().density;
        // Absent options read as 0, and 0 disables both the crop and the single-line caption
        // below.
        int minW = opts != null ? opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) : 0;
        int maxH = opts != null ? opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) : 0;

        // The layout may show the message view by default, so it is hidden explicitly once an
        // entry is found.
        views.setViewVisibility(R.id.rlib_widget_message, View.GONE);

        Bitmap bitmap = RWidgetStore.loadPreview(context, entry, 512);
        if (bitmap != null) {
            // Crop the preview to the cell's aspect (width x image area), keeping the top.
            if (minW > 0 && maxH > CAPTION_DP) {
                bitmap = RWidgetStore.cropTopToAspect(bitmap, minW, maxH - CAPTION_DP);
            }
            views.setImageViewBitmap(R.id.rlib_widget_preview, bitmap);
            views.setViewVisibility(R.id.rlib_widget_lock, View.GONE);
        } else {
            views.setImageViewResource(R.id.rlib_widget_preview, R.drawable.rlib_widget_placeholder);
            // The lock only appears when there is no preview and the entry is encrypted; a decoded
            // preview always hides it.
            views.setViewVisibility(R.id.rlib_widget_lock, entry.encrypted ? View.VISIBLE : View.GONE);
        }

        // Colored file-kind glyph badge.
        views.setViewVisibility(R.id.rlib_widget_badge, View.VISIBLE);
        // The badge fill is tinted by calling setColorFilter with the kind's color as an int.
        views.setInt(R.id.rlib_widget_badge_fill, "setColorFilter", RWidgetStore.kindColor(context, entry.kind));
        Bitmap kindGlyph = RWidgetStore.loadKindGlyph(context, entry.kind);
        if (kindGlyph != null) {
            views.setImageViewBitmap(R.id.rlib_widget_kind, kindGlyph);
        } else {
            // Transparent fallback for kinds without a glyph.
            views.setImageViewResource(R.id.rlib_widget_kind, android.R.color.transparent);
        }
        // The kind name serves as the badge's description for accessibility services.
        views.setContentDescription(R.id.rlib_widget_kind, RWidgetStore.kindName(context, entry.kind));

        // Caption: title + (media length) + modified date.
        views.setTextViewText(R.id.rlib_widget_title, entry.title);
        // Parts are prepended in order, so the final form is "lock label · length · modified". A
        // duration with an empty date gives just the length.
        String subtitle = RWidgetStore.formatModified(context, entry.modified);
        if (entry.duration > 0) {
            String length = RWidgetStore.formatClock(entry.duration);
            subtitle = subtitle.isEmpty() ? length : (length + " \u00b7 " + subtitle);
        }
        if (entry.encrypted) {
            String lockLabel = context.getString(R.string.rlib_widget_encrypted);
            subtitle = subtitle.isEmpty() ? lockLabel : (lockLabel + " \u00b7 " + subtitle);
        }
        views.setTextViewText(R.id.rlib_widget_subtitle, subtitle);

        // On short cells only the title fits, so the subtitle is hidden.
        // maxH > 0 guards OPTION_APPWIDGET_MAX_HEIGHT being absent (reported as 0).
        boolean singleLine = maxH > 0 && maxH < SMALL_HEIGHT_DP;
        views.setViewVisibility(R.id.rlib_widget_subtitle, singleLine ? View.GONE : View.VISIBLE);

        // Optional caption colors; the subtitle uses the text color at about 70% alpha.
        Integer background = entry.background;
        Integer textColor = entry.textColor;
        // Both colors are required; if either is null, the layout's default caption colors stay.
        if (background != null && textColor != null) {
            views.setInt(R.id.rlib_widget_caption, "setBackgroundColor", background);
            views.setTextColor(R.id.rlib_widget_title, textColor);
            // The mask keeps the RGB and sets alpha to 0xB3 (179/255, about 70%), so 0xFF202020
            // becomes 0xB3202020.
            views.setTextColor(R.id.rlib_widget_subtitle, (textColor & 0xFFFFFF) | 0xB3000000);
        }

        // An entry with no URL cannot be opened, so its tap opens the configure sheet instead.
        if (!entry.url.isEmpty()) {
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(entry.url))
                .setClassName(context, MAIN_ACTIVITY)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Using the widget id as the request code keeps each instance's PendingIntent
            // separate, and FLAG_UPDATE_CURRENT replaces the URL when the entry changes.
            views.setOnClickPendingIntent(android.R.id.background, PendingIntent.getActivity(
                context, widgetId, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            views.setOnClickPendingIntent(android.R.id.background, configureIntent(context, widgetId));
        }
        return views;
    }

    /** Intent that opens the configure sheet for an instance. */
    private static PendingIntent configureIntent(Context context, int widgetId) {
        Intent intent = new Intent(context, RFileWidgetConfigureActivity.class)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Distinct data per instance so two instances' configure PendingIntents
        // can't be collapsed into one.
        intent.setData(Uri.parse("rlibwidget://configure/" + widgetId));
        return PendingIntent.getActivity(context, widgetId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Sets only the image, lock and message views, so callers must clear the title, subtitle and
     * badge themselves, as buildViews does.
     */
    private static void showMessage(RemoteViews views, String text) {
        views.setImageViewResource(R.id.rlib_widget_preview, R.drawable.rlib_widget_placeholder);
        views.setViewVisibility(R.id.rlib_widget_lock, View.GONE);
        views.setTextViewText(R.id.rlib_widget_message, text);
        views.setViewVisibility(R.id.rlib_widget_message, View.VISIBLE);
    }
}
