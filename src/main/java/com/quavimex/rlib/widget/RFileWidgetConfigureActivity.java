/*
 * Lets the user choose which saved entry a placed widget instance shows. onCreate takes the widget
 * id from the launching intent and reads the entry index once into a field that the row click
 * handler and the adapter share. When the index has no entries, the sheet offers to launch the app
 * instead. A row tap calls choose, which stores the mapping, redraws that one instance through the
 * provider and returns RESULT_OK with the id. The adapter builds rows from the same index and
 * keeps decoded thumbnails in an LruCache that holds up to 48 bitmaps, since each entry counts as
 * one.
 */
package com.quavimex.rlib.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavimex.mimind.R;

/**
 * Selection sheet shown when a mimind file widget is placed (or re-configured).
 * Lists every saved entry, each with a thumbnail, and lets the user bind the
 * instance to one entry. The binding takes effect immediately and the result is
 * RESULT_OK so the launcher keeps the widget; back/cancel yields RESULT_CANCELED
 * and the bound widget is left untouched.
 */
public class RFileWidgetConfigureActivity extends Activity {

    /**
     * This stays invalid when the intent has no extras or lacks the id extra, which makes onCreate
     * finish at once.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Starts as an empty Index so the field is never null, even when onCreate returns before
     * reading the store.
     */
    private RWidgetStore.Index index = new RWidgetStore.Index();
    // Decoding thumbnails is expensive; cache per entry id for the sheet's lifetime.
    private final LruCache<String, Bitmap> thumbs = new LruCache<>(48);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pre-set failure for every exit path; only a successful bind overrides it to RESULT_OK.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Finishing here leaves the RESULT_CANCELED set above, so the launcher discards the
        // placement.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        setContentView(R.layout.rlib_widget_config);
        // The index is read only once, so the list and the click positions reflect the store as it
        // was when the sheet opened.
        index = RWidgetStore.readIndex(this);

        ListView list = findViewById(R.id.rlib_widget_config_list);
        TextView empty = findViewById(R.id.rlib_widget_config_empty);
        Button openApp = findViewById(R.id.rlib_widget_config_open_app);
        Button cancel = findViewById(R.id.rlib_widget_config_cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (index.entries.isEmpty()) {
            list.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            // The open-app button is only wired and made visible when the package has a launch
            // intent; otherwise the empty message stands alone.
            final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                openApp.setVisibility(View.VISIBLE);
                openApp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(launch);
                        } catch (Exception ignored) {}
                        finish();
                    }
                });
            }
            return;
        }

        list.setAdapter(new EntryAdapter());
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The position indexes index.entries directly, so an out-of-range value is ignored
            // instead of throwing.
            if (position < 0 || position >= index.entries.size()) {
                return;
            }
            choose(index.entries.get(position));
        });
    }

    /** Binds the widget to the chosen entry and completes the configuration. */
    private void choose(RWidgetStore.Entry entry) {
        // The mapping must be written before updateWidgets, because rendering resolves the entry
        // from the stored mapping.
        RWidgetStore.setMapping(this, appWidgetId, entry.id);
        RFileWidgetProvider.updateWidgets(this, AppWidgetManager.getInstance(this),
            new int[] { appWidgetId });
        // The result carries the same widget id the launcher passed in, which lets it keep this
        // instance.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        finish();
    }

    public final class EntryAdapter extends BaseAdapter {
        private EntryAdapter() {}

        @Override public int getCount() { return index.entries.size(); }
        @Override public Object getItem(int position) { return index.entries.get(position); }
        /**
         * Positions double as ids because the list never changes while the sheet is open.
         */
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every view below must be set on each bind and not only
            // when the row is inflated.
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rlib_widget_config_row, parent, false);
            }
            RWidgetStore.Entry entry = index.entries.get(position);

            TextView title = row.findViewById(R.id.rlib_widget_row_title);
            TextView subtitle = row.findViewById(R.id.rlib_widget_row_subtitle);
            ImageView thumb = row.findViewById(R.id.rlib_widget_row_preview);
            ImageView lock = row.findViewById(R.id.rlib_widget_row_lock);

            title.setText(entry.title);
            String secondary = RWidgetStore.kindName(RFileWidgetConfigureActivity.this, entry.kind);
            String stamp = RWidgetStore.formatModified(RFileWidgetConfigureActivity.this, entry.modified);
            // With an empty stamp the subtitle is the kind name alone; kind "K" and stamp "S" give
            // "K · S".
            if (!stamp.isEmpty()) {
                secondary = secondary + " \u00b7 " + stamp;
            }
            subtitle.setText(secondary);

            Bitmap bitmap = thumbs.get(entry.id);
            // Encrypted entries are never decoded and fall back to the placeholder. A failed load
            // is not cached, so it is retried on the next bind.
            if (bitmap == null && !entry.encrypted) {
                bitmap = RWidgetStore.loadPreview(RFileWidgetConfigureActivity.this, entry, 128);
                if (bitmap != null) {
                    thumbs.put(entry.id, bitmap);
                }
            }
            if (bitmap != null) {
                thumb.setImageBitmap(bitmap);
            } else {
                thumb.setImageResource(R.drawable.rlib_widget_placeholder);
            }
            // Both states are set explicitly so a recycled row does not keep the lock of the entry
            // it showed before.
            lock.setVisibility(entry.encrypted ? View.VISIBLE : View.GONE);
            return row;
        }
    }
}
