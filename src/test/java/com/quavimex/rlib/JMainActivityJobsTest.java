/*
 * Exercises the calls that the engine makes on JMainActivity and its helper classes (surface and
 * touch, keyboard, clipboard, sounds, calendar, alarms, files, incoming intents, web views, native
 * views, the recording service, sign-in and device information) and checks each result or the
 * JEngine callbacks recorded in EngineCalls. Each test launches the activity with
 * JMainActivityStartTest.launch and then clears the recorded calls, so callbacks made during
 * launch do not count. The calendar and document-tree content providers are registered only inside
 * the tests that use them. Results that arrive from other threads or from posted tasks are read
 * with EngineCalls.await or after idling the main looper.
 */
package com.quavimex.rlib;

import static com.quavimex.rlib.JMainActivityStartTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quavimex.rlib.JNativeViewHost.PageBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/** The jobs that the engine calls on JMainActivity and the rlib classes, driven as the engine does. */
@RunWith(RobolectricTestRunner.class)
public class JMainActivityJobsTest {
    private JMainActivity activity;

    @Before
    public void start() {
        activity = launch();
        EngineCalls.clear();
    }

    /**
     * Depth-first search that returns the first view of the type, the root itself included, or
     * null when none is found.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The permissions are granted on the application, so the activity's later checks see both
     * calendar permissions granted.
     */
    private void grantCalendar() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    @Test
    public void surfaceAndTouchesReachTheEngine() {
        // The Renderer is built without a GL surface; onSurfaceChanged and onDrawFrame never use
        // their GL10, so null is enough.
        JView.Renderer renderer = new JView.Renderer();
        renderer.onSurfaceChanged(null, 320, 480);
        renderer.onDrawFrame(null);
        // Only the size change reaches init; the frame goes to step, which this check does not
        // look at.
        assertEquals(List.of("init 320 480 false"), EngineCalls.of("init"));

        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12f, 34f, 0);
        // For one pointer, JView builds a 2-value array of its x and y, which matches the 2 in the
        // recorded line; action 0 is ACTION_DOWN.
        assertTrue(activity.getWindow().getDecorView().dispatchTouchEvent(down)); // past the native-view host
        assertEquals(List.of("onTouch 0 2"), EngineCalls.of("onTouch"));
    }

    @Test
    public void keyboardTextAndKeysReachTheEngineWithTheirModifiers() {
        JEditText edit = find(activity.getWindow().getDecorView(), JEditText.class);
        // ShowKeyboard sets the text and selection without any text-change report; only edits made
        // after it are reported.
        assertTrue(activity.ShowKeyboard("hello", 1, 3, false, 0, 0));
        assertEquals("hello", edit.getText().toString());
        assertEquals(1, edit.getSelectionStart());
        assertEquals(3, edit.getSelectionEnd());
        assertTrue(EngineCalls.of("onTextChanged2").isEmpty());

        edit.getText().insert(5, "!");
        // One edit gives exactly one before, one text and one after report; the line holds the old
        // and the new text.
        assertEquals(List.of("onTextChanged2 hello hello! 1 3"), EngineCalls.of("onTextChanged2"));
        assertEquals(1, EngineCalls.of("onBeforeTextChanged").size());
        assertEquals(1, EngineCalls.of("onAfterTextChanged").size());

        activity.SetEditText("abc");
        assertEquals("abc", edit.getText().toString());
        // SetEditText replaces the text without a report, so the count stays at 1.
        assertEquals(1, EngineCalls.of("onTextChanged2").size());
        // On the 3-character text, SetSelection(5, -1) gives 0 to 3, the whole text.
        activity.SetSelection(5, -1);
        assertEquals(0, edit.getSelectionStart());
        assertEquals(3, edit.getSelectionEnd());

        assertTrue(activity.HideKeyboard());
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0,
            KeyEvent.META_SHIFT_ON | KeyEvent.META_CTRL_ON));
        // Shift and ctrl give 1 | 2 = 3 in RUtilities' modifier bits.
        assertTrue(EngineCalls.of("dispatchKeyEvent").get(0).startsWith("dispatchKeyEvent 0 3 "));
        edit.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, KeyEvent.META_ALT_ON));
        // Alt alone gives the bit 4, and 67 is KEYCODE_DEL.
        assertEquals(List.of("onKeyDown 0 4 67"), EngineCalls.of("onKeyDown"));
    }

    @Test
    public void clipboardTextGoesBackToTheEngine() {
        assertTrue(activity.SetTextInClipboard("copied"));
        assertEquals("copied", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
            .getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(1, activity.GetTextItemCountClipboard());
        activity.GetTextFromClipboard(0, 7);
        activity.GetTextFromClipboard(5, 8); // past the last item: the last one
        // The second argument comes back unchanged at the end of each report.
        assertEquals(List.of("onGetClipboardText copied 7", "onGetClipboardText copied 8"), EngineCalls.of("onGetClipboardText"));
    }

    /**
     * An empty file is enough, because ShadowMediaPlayer is told that its media lasts 3000 ms with
     * no preparation delay.
     */
    private String toneFile() throws Exception {
        File file = new File(activity.getCacheDir(), "tone.ogg");
        new FileOutputStream(file).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(file)),
            new ShadowMediaPlayer.MediaInfo(3000, 0));
        return file.getPath();
    }

    @Test
    public void soundsLoadPlaySeekAndStop() throws Exception {
        int handle = activity.LoadSound(toneFile());
        assertTrue(handle > 0);
        assertTrue(activity.PlaySound(handle, true, true));
        assertTrue(activity.IsPlaying(handle));
        assertTrue(activity.IsLooping(handle));
        activity.SetSoundPosition(handle, 1500);
        shadowOf(Looper.getMainLooper()).idle();
        // The seek completes on the main looper, so the looper is idled before the position is
        // read.
        assertEquals(1500, activity.GetSoundPosition(handle));
        assertEquals(3000, activity.GetSoundTotalDuration(handle));
        assertTrue(activity.SetVolume(handle, 0.5f));
        assertEquals(0.5f, activity.GetVolume(handle), 0.1f);
        assertTrue(activity.StopSound(handle));
        assertFalse(activity.IsPlaying(handle));
        assertTrue(activity.UnloadSound(handle));
        // After unloading, the handle names no sound, so playing it fails.
        assertFalse(activity.PlaySound(handle, false, false));
    }

    @Test
    public void theUsersVolumeComesBackWhenSetBeforePlaying() throws Exception {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // 3 is the user's level; it must survive playing a sound whose own volume was set before
        // PlaySound.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        int handle = activity.LoadSound(toneFile());
        assertTrue(activity.SetVolume(handle, 1f));
        assertTrue(activity.PlaySound(handle, false, true));
        assertFalse(activity.StopSound(0)); // no such sound: the user's volume is handed back
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** The device's calendar: an events table as the calendar provider keeps it. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * An in-memory SQLite database for each provider instance, with columns named as in
         * CalendarContract.Events.
         */
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
                + " dtstart INTEGER, dtend INTEGER, allDay INTEGER, hasAlarm INTEGER, eventTimezone TEXT,"
                + " eventLocation TEXT, deleted INTEGER DEFAULT 0)");
            return true;
        }

        /**
         * Adds _id=n when the URI ends in a number, ANDed with any given selection: events/7 with
         * title=? gives (title=?) AND _id=7.
         */
        private static String byId(Uri uri, String selection) {
            String id = uri.getLastPathSegment().matches("[0-9]+") ? "_id=" + ContentUris.parseId(uri) : null;
            return id == null ? selection : selection == null ? id : "(" + selection + ") AND " + id;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A calendars query gets an empty cursor that has only an _id column.
            if ("calendars".equals(uri.getLastPathSegment())) return new MatrixCursor(new String[] { "_id" });
            return db.query("events", projection, byId(uri, selection), args, null, null, order);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns the new row id, which is appended to the URI as the event's id.
            return ContentUris.withAppendedId(uri, db.insert("events", null, values));
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return db.delete("events", byId(uri, selection), args);
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("events", values, byId(uri, selection), args);
        }

        @Override public String getType(Uri uri) {
            return null;
        }
    }

    /** A device with no calendar that takes the event. */
    public static class NoCalendarProvider extends CalendarProvider {
        /**
         * Returning null from insert makes every add through this provider fail.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
    }

    @Test
    public void calendarEventsAreAddedFoundAndRemoved() {
        Robolectric.setupContentProvider(NoCalendarProvider.class, "com.android.calendar");
        assertEquals("", activity.AddCalendarEvent("Review", 1000, 2000)); // no permission yet
        grantCalendar();
        assertEquals("", activity.AddCalendarEvent("Review", 1000, 2000)); // no calendar took it
        // Registered under the same authority after the refusing provider, so the next add gets a
        // real row.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        String id = activity.AddCalendarEvent("Review", 1000, 2000);
        assertTrue(activity.DoesCalendarEventIDExist(id));
        assertTrue(activity.DoesCalendarEventTitleExist("Review"));
        // An empty id names no event.
        assertFalse(activity.DoesCalendarEventIDExist(""));
        assertTrue(activity.RemoveCalendarEvent(id));
        assertFalse(activity.DoesCalendarEventIDExist(id));
        // The second remove finds no row and reports false.
        assertFalse(activity.RemoveCalendarEvent(id));
    }

    @Test
    public void calendarPermissionAnswerReachesTheEngine() {
        // Without the permission the check returns false and asks for both calendar permissions;
        // the 5 passed in comes back in the later reports.
        assertFalse(activity.DoesCalendarPermissionExist(5));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);
        // A grant of both permissions reports success, and the denial that follows reports
        // failure, each exactly once.
        activity.onRequestPermissionsResult(102, asked, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        activity.onRequestPermissionsResult(102, asked, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        assertEquals(List.of("onCalendarPermissionSuccess 5"), EngineCalls.of("onCalendarPermissionSuccess"));
        assertEquals(List.of("onCalendarPermissionFailure 5"), EngineCalls.of("onCalendarPermissionFailure"));
    }

    @Test
    public void calendarAppResultsReportTheEventOrTheCancel() {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        grantCalendar();
        ShadowActivity shadow = shadowOf(activity);
        activity.LaunchCreateCalendarEventIntent("Talk", 100, 200, 9);
        Intent insert = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // The onCalendarSet line carries this id, so the saved row is what the activity reports
        // after RESULT_OK.
        String id = activity.AddCalendarEvent("Talk", 100, 200); // what the calendar app saves
        shadow.receiveResult(insert, Activity.RESULT_OK, null);
        assertEquals(List.of("onCalendarSet " + id + " Talk 100 200 9"), EngineCalls.of("onCalendarSet"));

        activity.LaunchCreateCalendarEventIntent("Other", 100, 200, 10);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // A canceled insert reports only its request number.
        assertEquals(List.of("onCalendarCanceled 10"), EngineCalls.of("onCalendarCanceled"));

        activity.LaunchEditCalendarEventIntent(id, "Talk", 100, 200, 11);
        Intent edit = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        shadow.receiveResult(edit, Activity.RESULT_CANCELED, null);
        // An edit reports onCalendarSet even when canceled, with the event's id and the new number
        // 11.
        assertEquals("onCalendarSet " + id + " Talk 100 200 11", EngineCalls.of("onCalendarSet").get(1));
    }

    @Test
    public void alarmAppResultReachesTheEngine() {
        ShadowActivity shadow = shadowOf(activity);
        activity.LaunchAlarmIntent("Wake", 0, 4);
        Intent alarm = shadow.getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals("Wake", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        shadow.receiveResult(alarm, Activity.RESULT_OK, null);
        activity.LaunchAlarmIntent("Wake", 0, 5);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // Only the RESULT_OK launch reports onAlarmSet; the double space is an empty value
        // recorded after the call name.
        assertEquals(List.of("onAlarmSet  0 4"), EngineCalls.of("onAlarmSet"));
        assertEquals(List.of("onAlarmCanceled 5"), EngineCalls.of("onAlarmCanceled"));
    }

    /** A document tree over one folder, as a documents provider lists it. */
    public static class FolderProvider extends ContentProvider {
        /**
         * Static so that the test can point the provider at a folder before Robolectric creates
         * the provider.
         */
        static File folder;

        @Override public boolean onCreate() {
            return true;
        }

        /**
         * Lists every file of the folder for any URI and ignores the selection; the values go in
         * the projection's column order, so the projection must be document id, display name, MIME
         * type, last modified and size.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (File f : folder.listFiles()) {
                c.addRow(new Object[] { f.getName(), f.getName(),
                    f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "text/plain", f.lastModified(), f.length() });
            }
            return c;
        }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    @Test
    public void filesAreReadAndFoldersListedThroughFileUtils() throws Exception {
        File file = new File(activity.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("abcdef".getBytes(StandardCharsets.UTF_8));
        }
        JReadFile read = new JReadFile();
        assertTrue(read.open(file.getPath()));
        byte[] buf = new byte[4];
        assertEquals(4, read.read(buf, 4));
        assertEquals("abcd", new String(buf, StandardCharsets.UTF_8));
        // Reading 4 of the 6 bytes leaves the position at 4.
        assertEquals(4, read.tell());
        read.close();
        // A missing file makes open return false rather than throw.
        assertFalse(new JReadFile().open(file.getPath() + ".missing"));

        FolderProvider.folder = activity.getCacheDir();
        Robolectric.setupContentProvider(FolderProvider.class, "com.quavimex.test.documents");
        JFileCursor cursor = new JFileCursor();
        // A tree URI, which FileUtils._GetChildrenUri turns into the tree's children URI, answered
        // here by FolderProvider.
        assertTrue(cursor.open("content://com.quavimex.test.documents/tree/cache"));
        // The count matches the folder listing, so each file gives one row.
        assertEquals(FolderProvider.folder.listFiles().length, cursor.count_files());
        boolean seen = false;
        do {
            if (cursor.get_name().equals("notes.txt")) {
                // A child's path is the opened URI with the child's name appended.
                seen = cursor.is_file() && cursor.get_file_size() == 6
                    && cursor.get_path().equals("content://com.quavimex.test.documents/tree/cache/notes.txt");
            }
        } while (cursor.next());
        assertTrue(seen);
        assertFalse(new JFileCursor().open(file.getPath())); // a plain file path has no children URI
    }

    @Test
    public void incomingViewAndSendIntentsReachTheEngine() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Plan.mind"));
        Robolectric.buildActivity(JMainActivity.class, view).setup();
        // The launch intent is handled during setup; a file URI reaches the engine together with
        // its plain path.
        assertEquals(List.of("onFileOpen file:///sdcard/Plan.mind /sdcard/Plan.mind 0"), EngineCalls.of("onFileOpen"));

        Uri shared = Uri.parse("content://com.other.app/files/7");
        activity.onNewIntent(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, shared));
        // The URI is read from EXTRA_STREAM; a content URI is passed as both URI and path, because
        // only file URIs become paths.
        assertEquals(List.of("onFileReceived " + shared + " " + shared + " 0"), EngineCalls.of("onFileReceived"));
    }

    @Test
    public void webViewOverlayShowsEvaluatesAndHidesOnBack() {
        activity.ShowWebViewHTMLInRect("<p>x</p>", "https://example.org/", 10, 20, 110, 220);
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        // The overlay is the WebView's parent, and its layout params hold the rect's size: from
        // (10,20) to (110,220) is 100 x 200.
        View overlay = (View) web.getParent();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(100, overlay.getLayoutParams().width);
        assertEquals(200, overlay.getLayoutParams().height);
        assertEquals("<p>x</p>", ((ShadowWebView) Shadow.extract(web)).getLastLoadDataWithBaseURL().data);

        activity.EvaluateWebViewJavaScript("go()");
        assertEquals("go()", ((ShadowWebView) Shadow.extract(web)).getLastEvaluatedJavascript());

        // Without a rect, the overlay fills its parent.
        activity.ShowWebViewHTML("<p>y</p>", null);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().width);
        pressBack();
        assertEquals(View.GONE, overlay.getVisibility());
        // The first back press closes the overlay and reports close as a web view message instead
        // of onBackButton.
        assertEquals(List.of("onWebViewMessage close"), EngineCalls.of("onWebViewMessage"));
        assertTrue(EngineCalls.of("onBackButton").isEmpty());
        pressBack(); // nothing left to close: the engine decides
        assertEquals(1, EngineCalls.of("onBackButton").size());
    }

    /**
     * Both the down and the up are sent, as a full key press gives.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void nativeViewsFollowTheActivitysPauseAndResume() {
        ShadowChoreographer.setPaused(true); // frames run as the clock advances, not all at once
        // A second activity is built from the test activity's intent, so that its pause and resume
        // can be driven through the controller.
        ActivityController<JMainActivity> controller = Robolectric.buildActivity(JMainActivity.class, activity.getIntent()).setup();
        JNativeViewHost host = controller.get().mNativeViewHost;
        assertSame(host, find(controller.get().getWindow().getDecorView(), JNativeViewHost.class));
        host.createView(1);
        host.loadHTML(1, "<b>hi</b>", "https://example.org/");
        WebView web = find(host, WebView.class);
        ShadowWebView shadow = Shadow.extract(web);
        assertEquals("<b>hi</b>", shadow.getLastLoadDataWithBaseURL().data);
        host.evaluate(1, "tick()");
        assertEquals("tick()", shadow.getLastEvaluatedJavascript());
        ((PageBridge) shadow.getJavascriptInterface("miMindPlayer")).onMessage("ready");
        assertEquals(List.of("onNativeViewMessage ready"), EngineCalls.of("onNativeViewMessage"));
        // While the activity is resumed, advancing the clock by 100 ms of frames lets the host
        // poll the engine.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(EngineCalls.of("pollNativeViews").isEmpty());

        host.setLifecycleScript(1, "pause()");
        // Pausing runs the view's lifecycle script and pauses the WebView; no polling happens
        // until resume.
        controller.pause();
        assertEquals("pause()", shadow.getLastEvaluatedJavascript());
        assertTrue(shadow.wasOnPauseCalled());
        EngineCalls.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(EngineCalls.of("pollNativeViews").isEmpty());
        controller.resume();
        assertTrue(shadow.wasOnResumeCalled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(EngineCalls.of("pollNativeViews").isEmpty());

        // View 1 is still alive, so of views 2 to 5 the last one finds no room and is reported as
        // gone.
        for (int id = 2; id <= 5; id++) host.createView(id); // room for four
        assertEquals(List.of("onNativeViewGone 5"), EngineCalls.of("onNativeViewGone"));
        host.destroyView(1);
        // Destroying a view detaches its WebView and loads about:blank into it.
        assertNull(web.getParent());
        assertEquals("about:blank", shadow.getLastLoadedUrl());
    }

    @Test
    public void recordingServiceStartsInTheForegroundAndStops() {
        assertTrue(FileUtils.IsRecordingServiceDeclared());
        Application app = RuntimeEnvironment.getApplication();
        RRecordingService.start(activity, "Memo");
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RRecordingService.class.getName(), started.getComponent().getClassName());

        // The service is created from the captured intent; the title of its foreground
        // notification is the name given to start.
        ServiceController<RRecordingService> service = Robolectric.buildService(RRecordingService.class, started).create().startCommand(0, 1);
        assertEquals("Memo", shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));
        // stop is static; after the looper runs, the service must have ended itself with stopSelf.
        RRecordingService.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void signInWithoutGoogleServicesEndsInTheErrorReports() throws Exception {
        // Robolectric's system credential service never answers: the device here has none.
        Context base = activity.getBaseContext();
        while (base instanceof ContextWrapper) base = ((ContextWrapper) base).getBaseContext();
        ((ShadowContextImpl) Shadow.extract(base)).removeSystemService(Context.CREDENTIAL_SERVICE);
        // With no credential service, the sign-in fails, and the error report ends with the
        // request number 11.
        GoogleSignIn.Authenticate(activity, "client.apps.googleusercontent.com", 11);
        assertTrue(EngineCalls.await("onAuthenticationError").get(0).endsWith(" 11"));

        Method authorize = GoogleSignIn.class.getDeclaredMethod("Authorize", Activity.class, String.class, String.class,
            String.class, String.class, String.class, int.class);
        authorize.setAccessible(true); // the engine calls it through JNI
        // This authorization fails as well and is reported with 12.
        authorize.invoke(null, activity, "client", "secret", "someone@example.org", "", "https://www.googleapis.com/auth/drive.file", 12);
        assertTrue(EngineCalls.await("onAuthorizationError").get(0).endsWith(" 12"));

        EngineCalls.clear();
        // The activity result goes to the pending authorization, which again reports under 12.
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent()); // the consent screen's answer
        assertTrue(EngineCalls.await("onAuthorizationError").get(0).endsWith(" 12"));
    }

    @Test
    public void deviceInfoAndMiscJobs() {
        String id = activity.GetInstallationID();
        // 36 characters is the length of a UUID's text form, and the id stays the same across
        // calls.
        assertEquals(36, id.length());
        assertEquals(id, activity.GetInstallationID());
        assertFalse(JMainActivity.getDeviceName().isEmpty());
        assertEquals("VANILLA_ICE_CREAM", JMainActivity.getSystemName());
        assertTrue(activity.GetScreenDpiX() > 0 && activity.GetScreenDpiY() > 0);
        Rect visible = activity.GetVisibleScreenRect();
        assertTrue(visible.right > 0 && visible.bottom > 0);
        assertTrue(activity.GetAvailableMemory() >= 0);
        assertTrue(activity.VibrateDevice(50));

        activity.StartNewThread(42);
        // The thread's start is reported from another thread, hence await.
        assertEquals(List.of("onThreadStart 42"), EngineCalls.await("onThreadStart"));

        ShadowActivity shadow = shadowOf(activity);
        activity.BringAppToFront();
        assertEquals(JMainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.LaunchAppUpdate();
        // The store link is built from the app's package name.
        assertEquals("market://details?id=com.quavimex.mimind", shadow.getNextStartedActivity().getDataString());
        activity.OpenSubscriptionSettings();
        assertEquals("https://play.google.com/store/account/subscriptions", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void subscriptionCheckWithoutAKeyReportsAnError() {
        activity.IAPVerifyProductActiveInStore("miMind", "play-key.json", "pro", "token-1", 3);
        List<String> result = EngineCalls.await("onProductVerificationResult");
        assertEquals(1, result.size());
        // With no key file the check fails with an IOException; the line carries 2, the product,
        // the token and the error text, and it ends with the 3 passed in.
        assertTrue(result.get(0), result.get(0).startsWith("onProductVerificationResult 2 pro token-1 IOException: "));
        assertTrue(result.get(0).endsWith(" 3"));
    }
}
