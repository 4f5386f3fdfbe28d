/*
 * Declares the JNI bridge from the Java layer into the native library cuiapp. Each static native
 * method is an entry point implemented in that library, grouped by concern: input, lifecycle,
 * folders and files, alarms and calendar, downloads, audio, sign-in, clipboard and billing. A few
 * return values to Java, such as folder paths or whether a button was handled. The library loads
 * once, when the class is first initialised, so the first use of any member triggers the load. The
 * sign-in code passes an integer callback id with each result so native code can match it to its
 * request.
 */
package com.quavimex.rlib;

import android.app.Activity;
import android.net.Uri;
import android.text.Editable;

import com.quavimex.rlib.billing.Inventory;

public class JEngine {

    static {
        // If the library is missing or fails to load, class initialisation throws
        // UnsatisfiedLinkError and no member can be used. Native symbols are bound by class name,
        // method name and signature, so a rename or parameter change here must be matched in
        // native code.
        System.loadLibrary("cuiapp");
    }

    public static native void onTouch(int action, float[] a_xy);
    /**
     * JEditText passes the event action, the modifier flags from RUtilities.getModifiers as what,
     * and the Android key code.
     */
    public static native void onKeyDown(int action, int what, int keyCode);
    public static native void onKeyUp(int action, int what, int keyCode);

    public static native void onBeforeTextChanged(CharSequence str, int i, int j, int k);
    public static native void onAfterTextChanged(Editable e, int arg1, int arg2);
    public static native void onTextChanged(String str1, int arg1, int arg2, int arg3);
    public static native void onTextChanged2(String str1, String str2, int arg1, int arg2);

    public static native void onWebViewMessage(String msg);

    // NATIVE VIEWS (JNativeViewHost)
    public static native void onNativeViewMessage(String msg);
    public static native void onNativeViewGone(int id);
    /**
     * Writes one record per live view into a_records and returns the number of records written.
     */
    public static native int pollNativeViews(float[] a_records);

    public static native boolean isVolumeControlOut();
    public static native void onVolumeButton(boolean up);

    public static native void onHomeButton();
    public static native boolean onBackButton();
    /**
     * JEditText ignores the boolean result and calls this when Done is pressed on an input without
     * the multi-line flag.
     */
    public static native boolean onDoneButton();

    public static native void activityCreated(Activity mainActivity);

    public static native void dispatchKeyEvent(int action, int modifiers, long keyCode);

    public static native void Alert(String message);
    public static native void ActionBar(String operation);
    
    public static native void onThreadStart(long param);

    public static native void init(int w, int h, boolean native_resolution);
    public static native void dispose();
    public static native boolean isInitialized();
    public static native void step();
    public static native String getAppTempFolder();

    public static native String getPersistentFolderPaths();
    public static native String getPersistentFolderURIs();

    public static native void onFolderSelected(String from_intent, String path, int id);
    public static native void onFileOpen(String from_intent, String path, int id);
    public static native void onFileSave(String from_intent, String path, int id);
    public static native void onFileReceived(String from_intent, String path, int id);
    public static native void onPersistentFolderAccessGranted(String from_intent, String path, int id);
    public static native void onFileDownloadStarted(String url, int id);

    public static native String GetMimeTypeFromExtension(String ext1);

    public static native void onAlarmSet(String msg, long utc, int id);
    public static native void onAlarmCanceled(int id);

    public static native void onCalendarSet(String msg, String descr, long start_ts, long end_ts, int id);
    public static native void onCalendarCanceled(int id);
    public static native void onCalendarPermissionFailure(int id);
    public static native void onCalendarPermissionSuccess(int id);

    // FILE DOWNLOADS
    public static native void onDownloadCanceled(long id, String s1, String s2, int ui_id);
    public static native void onDownloadFailure(long id, String s1, String s2, int ui_id);
    public static native void onDownloadSuccess(long id, String s1, String s2, int ui_id);

    // AUDIO RECORDING - MAIN
    public static native void AudioRecorderDone(int ui_id, String _soundfile_name);
    public static native void AudioRecorderCancel(int ui_id);
    public static native void AudioRecorderFailure(int ui_id, String err);
    public static native void AudioRecorderUpdate(int ui_id);
    public static native void AudioRecorderSetFile(int ui_id, String soundfile);
    public static native void AudioRecorderUpdateMeter1(int ui_id, int a, int b);
    public static native void AudioRecorderUpdateMeter2(int ui_id, int a, int b);

    // MEDIA SCAN
    public static native void onScanCompleted(String path, Uri uri);

    // AUDIO RECORDING - RESULTS
    public static native void onAudioRecordingSuccess(String s1, int ui_id);
    public static native void onAudioRecordingCancel(String s1, int ui_id);
    public static native void onAudioRecordingFailure(String s1, int ui_id);

    
    // AUTHENTICATION
    public static native void onAuthenticationResult(String s1, String s2, int ui_id);
    /**
     * Receives only an exception message, which can be null.
     */
    public static native void onAuthenticationError(String s1, int ui_id);
    // AUTHORIZATION
    public static native void onAuthorizationResult(String s1, String s2, long epoch, String id, String token, String scope, int ui_id);
    public static native void onAuthorizationError(String s1, int ui_id);
    
    public static native void onGetClipboardText(String s1, int ui_id);

    // IN-APP PURCHASES
    public static native void onQueryInventoryFinished(boolean s1, Inventory i, String eObj);
    public static native void onQueryPurchaseFinished(String s1, String purchaseToken, boolean ok, String eObj);
    public static native void onQueryConsumeFinished(boolean ok);
    public static native void onProductVerificationResult(int s, String purchase_token, String produc_id, String eObj, int count);
    
}
