/*
 * Drives the file widget end to end under Robolectric. The shadow AppWidgetManager creates widget
 * instances, the test writes the index JSON into RWidgetStore's folder, and RFileWidgetProvider
 * renders each instance, whose inflated view is then read for texts, visibility, colours and the
 * intent a click starts. It covers unmapped, mapped and missing entries, a preview image, the
 * configure sheet, and the provider's delete, restore and pin handling. INDEX and writeIndex are
 * also used by WidgetRulesTest.
 */
package com.quavimex.rlib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavimex.mimind.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget: placed, configured, deleted, restored and pinned. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    /**
     * Two entries: e1 is an encrypted mindmap lasting 65 seconds with a url and colours, and e2 is
     * a note with an empty url.
     */
    static final String INDEX = "{\"entries\":[{\"id\":\"e1\",\"title\":\"Plan\",\"kind\":\"mindmap\",\"modified\":0,"
        + "\"duration\":65,\"encrypted\":true,\"url\":\"mimind://open/e1\",\"background\":4278190080,\"textColor\":4294967295},"
        + "{\"id\":\"e2\",\"title\":\"Notes\",\"kind\":\"note\",\"url\":\"\"}]}";

    private Application app;
    private AppWidgetManager awm;
    private ShadowAppWidgetManager widgets;

    /**
     * Each test gets the application, its AppWidgetManager and that manager's shadow, which
     * creates widgets and returns their rendered views.
     */
    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        awm = AppWidgetManager.getInstance(app);
        widgets = shadowOf(awm);
    }

    /** Writes the engine's widget files. */
    static void writeIndex(Application app, String json) throws Exception {
        File dir = RWidgetStore.folder(app);
        // The folder may not exist yet in a fresh application, so it is created before the index
        // file is written into it.
        dir.mkdirs();
        Files.write(new File(dir, RWidgetStore.INDEX).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads a text from the view last rendered for the widget.
     */
    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /**
     * Clicks the widget's root view and returns the activity that click started, taken from the
     * application's shadow.
     */
    private Intent tap(int widgetId) {
        widgets.getViewFor(widgetId).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void placedWidgetShowsItsEntryOrWhatIsMissing() throws Exception {
        writeIndex(app, INDEX);
        // A new instance has no mapping, so it shows the empty message, and tapping it opens the
        // configure activity for that widget id.
        int unbound = widgets.createWidget(RFileWidgetProvider.class, R.layout.rlib_widget_file);
        assertEquals(app.getString(R.string.rlib_widget_empty), text(unbound, R.id.rlib_widget_message));
        Intent configure = tap(unbound);
        assertEquals(RFileWidgetConfigureActivity.class.getName(), configure.getComponent().getClassName());
        assertEquals(unbound, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // Mapping the instance to e1 and updating it renders the entry. The subtitle joins
        // "Encrypted" and the duration, 65 s as 1:05, with a middle dot; the message is hidden and
        // the lock and badge are shown.
        int bound = widgets.createWidget(RFileWidgetProvider.class, R.layout.rlib_widget_file);
        RWidgetStore.setMapping(app, bound, "e1");
        RFileWidgetProvider.updateWidgets(app, awm, new int[] { bound });
        View view = widgets.getViewFor(bound);
        assertEquals("Plan", text(bound, R.id.rlib_widget_title));
        assertEquals("Encrypted \u00b7 1:05", text(bound, R.id.rlib_widget_subtitle));
        assertEquals(View.GONE, view.findViewById(R.id.rlib_widget_message).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.rlib_widget_lock).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.rlib_widget_badge).getVisibility());
        assertEquals("Mindmap", view.findViewById(R.id.rlib_widget_kind).getContentDescription());
        assertEquals(0xB3FFFFFF, ((TextView) view.findViewById(R.id.rlib_widget_subtitle)).getCurrentTextColor());
        // A tap on a bound widget opens the entry's url with ACTION_VIEW in the main activity.
        Intent open = tap(bound);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("mimind://open/e1", open.getDataString());
        assertEquals("com.quavimex.rlib.JMainActivity", open.getComponent().getClassName());

        // A mapping to an id that is not in the index shows the missing message and leaves the
        // title empty.
        RWidgetStore.setMapping(app, bound, "gone");
        RFileWidgetProvider.updateWidgets(app, awm, new int[] { bound });
        assertEquals(app.getString(R.string.rlib_widget_missing), text(bound, R.id.rlib_widget_message));
        assertEquals("", text(bound, R.id.rlib_widget_title));
    }

    @Test
    public void previewShowsInPlaceOfTheLock() throws Exception {
        writeIndex(app, INDEX);
        // An e1.png in the folder is the entry's preview; when it is present the lock icon is
        // hidden even though e1 is encrypted.
        Bitmap preview = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(RWidgetStore.folder(app), "e1.png"))) {
            preview.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int id = widgets.createWidget(RFileWidgetProvider.class, R.layout.rlib_widget_file);
        RWidgetStore.setMapping(app, id, "e1");
        RFileWidgetProvider.updateWidgets(app, awm, new int[] { id });
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.rlib_widget_lock).getVisibility());
    }

    /**
     * Builds the configure activity with the given intent and takes it through the full setup
     * lifecycle.
     */
    private ActivityController<RFileWidgetConfigureActivity> configure(Intent intent) {
        return Robolectric.buildActivity(RFileWidgetConfigureActivity.class, intent).setup();
    }

    @Test
    public void configureSheetBindsTheChosenEntry() throws Exception {
        writeIndex(app, INDEX);
        int id = widgets.createWidget(RFileWidgetProvider.class, R.layout.rlib_widget_file);
        RFileWidgetConfigureActivity sheet = configure(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).get();
        ListView list = sheet.findViewById(R.id.rlib_widget_config_list);
        // The list holds both index entries; row 0 shows e1's title, its kind name and the lock,
        // since e1 is encrypted.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Plan", ((TextView) row.findViewById(R.id.rlib_widget_row_title)).getText().toString());
        assertEquals("Mindmap", ((TextView) row.findViewById(R.id.rlib_widget_row_subtitle)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.rlib_widget_row_lock).getVisibility());

        // Picking row 1 stores e2 for the widget, re-renders it at once, and finishes with
        // RESULT_OK and the widget id in the result intent.
        shadowOf(list).performItemClick(1);
        assertEquals("e2", RWidgetStore.getMapping(app, id));
        assertEquals("Notes", text(id, R.id.rlib_widget_title));
        assertTrue(sheet.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sheet).getResultCode());
        assertEquals(id, shadowOf(sheet).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void configureSheetWithoutEntriesOrWidgetId() {
        // With a widget id but no index file the empty view replaces the list; its open-app button
        // launches the main activity and the result stays canceled.
        RFileWidgetConfigureActivity empty = configure(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3)).get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.rlib_widget_config_empty).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.rlib_widget_config_list).getVisibility());
        empty.findViewById(R.id.rlib_widget_config_open_app).performClick();
        assertEquals("com.quavimex.rlib.JMainActivity", shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());

        // Without a widget id the activity finishes at once with a canceled result.
        RFileWidgetConfigureActivity none = configure(new Intent()).get();
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
    }

    @Test
    public void deletedRestoredAndPinnedInstancesKeepTheirMappings() throws Exception {
        RFileWidgetProvider provider = new RFileWidgetProvider();
        RWidgetStore.setMapping(app, 5, "e1");
        RWidgetStore.setMapping(app, 7, "e2");
        // onDeleted drops the mapping of each deleted id.
        provider.onDeleted(app, new int[] { 5 });
        assertNull(RWidgetStore.getMapping(app, 5));
        // Old and new ids are paired by position: 7 moves to 17, and 8 has no new id.
        provider.onRestored(app, new int[] { 7, 8 }, new int[] { 17 });
        assertNull(RWidgetStore.getMapping(app, 7));
        assertEquals("e2", RWidgetStore.getMapping(app, 17));

        writeIndex(app, INDEX);
        // A pending pin for e1 is a file named e1.pin in the widget folder.
        File pin = new File(RWidgetStore.folder(app), "e1.pin");
        assertTrue(pin.createNewFile());
        int id = widgets.createWidget(RFileWidgetProvider.class, R.layout.rlib_widget_file);
        // The mapping is cleared so that the mapping checked after the broadcast can only come
        // from ACTION_PINNED.
        RWidgetStore.removeMapping(app, id);
        // The pin broadcast maps the widget to the given entry, deletes the pin file and renders
        // the widget.
        provider.onReceive(app, new Intent(RFileWidgetProvider.ACTION_PINNED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(RFileWidgetProvider.EXTRA_ENTRY_ID, "e1"));
        assertEquals("e1", RWidgetStore.getMapping(app, id));
        assertFalse(pin.exists());
        assertEquals("Plan", text(id, R.id.rlib_widget_title));

        // "../e1" is not a valid entry id, so the broadcast stores nothing for widget 40.
        provider.onReceive(app, new Intent(RFileWidgetProvider.ACTION_PINNED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 40).putExtra(RFileWidgetProvider.EXTRA_ENTRY_ID, "../e1"));
        assertNull(RWidgetStore.getMapping(app, 40));
    }
}
