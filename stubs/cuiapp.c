/*
 * STAND-IN for the native engine library "cuiapp" (the editor and renderer, written in C++, which is
 * not part of this project and is not rebuilt here). It exports every native method that
 * com.quavimex.rlib.JEngine and com.quavimex.rlib.reminder.RReminderBridge declare, under JNI's
 * standard names, so that JEngine's System.loadLibrary("cuiapp") finds it and the Java side runs.
 *
 * It draws nothing and edits nothing. It keeps the state that init/activityCreated give it, answers
 * from that state, and records each call it receives: when the Java system property
 * "cuiapp.calls" names a file, one line per call ("name arg arg ...") is appended to it.
 *
 * Built by .ci/android-build with gcc and the JDK's JNI headers into target/native/libcuiapp.so,
 * which the tests and the start command find through java.library.path.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static struct {
    jboolean initialized;
    jint width, height;
    jboolean native_resolution;
    jlong frames;
    char temp_folder[1024];
    char folder_paths[4096];
    char folder_uris[4096];
} engine;

static void copy_utf(JNIEnv *env, jstring s, char *out, size_t size)
{
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return;
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Text of any object through its toString(), "null" for null. */
static void object_text(JNIEnv *env, jobject o, char *out, size_t size)
{
    if (o == NULL) { snprintf(out, size, "null"); return; }
    jclass cls = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;");
    jstring s = (jstring)(*env)->CallObjectMethod(env, o, m);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); snprintf(out, size, "?"); return; }
    copy_utf(env, s, out, size);
}

/* Appends "name args" to the file named by the system property cuiapp.calls, if it is set.
 * fmt: o object (its text), i int, j long, z boolean, a float array (its length). */
static void record(JNIEnv *env, const char *name, const char *fmt, ...)
{
    char path[1024];
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "cuiapp.calls");
    jstring value = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return; }
    copy_utf(env, value, path, sizeof path);
    if (path[0] == 0) return;

    FILE *f = fopen(path, "a");
    if (f == NULL) return;
    fputs(name, f);
    va_list ap;
    va_start(ap, fmt);
    for (const char *p = fmt; *p; p++) {
        char text[2048];
        switch (*p) {
        case 'o': object_text(env, va_arg(ap, jobject), text, sizeof text); fprintf(f, " %s", text); break;
        case 'i': fprintf(f, " %d", (int)va_arg(ap, jint)); break;
        case 'j': fprintf(f, " %lld", (long long)va_arg(ap, jlong)); break;
        case 'z': fprintf(f, " %s", va_arg(ap, int) ? "true" : "false"); break;
        case 'a': {
            jfloatArray a = va_arg(ap, jfloatArray);
            fprintf(f, " %d", a == NULL ? 0 : (int)(*env)->GetArrayLength(env, a));
            break;
        }
        }
    }
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

static void append_folder(char *list, size_t size, const char *item)
{
    size_t n = strlen(list);
    snprintf(list + n, size - n, "%s%s", n ? "|" : "", item);
}

#define J(name) Java_com_quavimex_rlib_JEngine_##name
#define R(name) Java_com_quavimex_rlib_reminder_RReminderBridge_##name

JNIEXPORT void JNICALL J(onTouch)(JNIEnv *e, jclass c, jint action, jfloatArray xy) { record(e, "onTouch", "ia", action, xy); }
JNIEXPORT void JNICALL J(onKeyDown)(JNIEnv *e, jclass c, jint action, jint what, jint key) { record(e, "onKeyDown", "iii", action, what, key); }
JNIEXPORT void JNICALL J(onKeyUp)(JNIEnv *e, jclass c, jint action, jint what, jint key) { record(e, "onKeyUp", "iii", action, what, key); }
JNIEXPORT void JNICALL J(onBeforeTextChanged)(JNIEnv *e, jclass c, jobject s, jint i, jint j, jint k) { record(e, "onBeforeTextChanged", "oiii", s, i, j, k); }
JNIEXPORT void JNICALL J(onAfterTextChanged)(JNIEnv *e, jclass c, jobject s, jint a, jint b) { record(e, "onAfterTextChanged", "oii", s, a, b); }
JNIEXPORT void JNICALL J(onTextChanged)(JNIEnv *e, jclass c, jstring s, jint a, jint b, jint d) { record(e, "onTextChanged", "oiii", s, a, b, d); }
JNIEXPORT void JNICALL J(onTextChanged2)(JNIEnv *e, jclass c, jstring s1, jstring s2, jint a, jint b) { record(e, "onTextChanged2", "ooii", s1, s2, a, b); }
JNIEXPORT void JNICALL J(onWebViewMessage)(JNIEnv *e, jclass c, jstring m) { record(e, "onWebViewMessage", "o", m); }
JNIEXPORT void JNICALL J(onNativeViewMessage)(JNIEnv *e, jclass c, jstring m) { record(e, "onNativeViewMessage", "o", m); }
JNIEXPORT void JNICALL J(onNativeViewGone)(JNIEnv *e, jclass c, jint id) { record(e, "onNativeViewGone", "i", id); }
/* The stand-in shows no native views, so it fills in no view records; the poll itself is recorded like any call. */
JNIEXPORT jint JNICALL J(pollNativeViews)(JNIEnv *e, jclass c, jfloatArray a) { record(e, "pollNativeViews", "a", a); return 0; }
JNIEXPORT jboolean JNICALL J(isVolumeControlOut)(JNIEnv *e, jclass c) { return JNI_FALSE; }
JNIEXPORT void JNICALL J(onVolumeButton)(JNIEnv *e, jclass c, jboolean up) { record(e, "onVolumeButton", "z", up); }
JNIEXPORT void JNICALL J(onHomeButton)(JNIEnv *e, jclass c) { record(e, "onHomeButton", ""); }
/* No screen of its own to leave, so back never asks the activity to finish. */
JNIEXPORT jboolean JNICALL J(onBackButton)(JNIEnv *e, jclass c) { record(e, "onBackButton", ""); return JNI_FALSE; }
JNIEXPORT jboolean JNICALL J(onDoneButton)(JNIEnv *e, jclass c) { record(e, "onDoneButton", ""); return JNI_FALSE; }

JNIEXPORT void JNICALL J(activityCreated)(JNIEnv *e, jclass c, jobject activity)
{
    /* The temporary folder is the activity's cache dir, which Android creates. */
    jclass cls = (*e)->GetObjectClass(e, activity);
    jobject dir = (*e)->CallObjectMethod(e, activity,
            (*e)->GetMethodID(e, cls, "getCacheDir", "()Ljava/io/File;"));
    if ((*e)->ExceptionCheck(e) || dir == NULL) { (*e)->ExceptionClear(e); engine.temp_folder[0] = 0; }
    else {
        jstring path = (jstring)(*e)->CallObjectMethod(e, dir,
                (*e)->GetMethodID(e, (*e)->GetObjectClass(e, dir), "getAbsolutePath", "()Ljava/lang/String;"));
        copy_utf(e, path, engine.temp_folder, sizeof engine.temp_folder);
    }
    record(e, "activityCreated", "");
}

JNIEXPORT void JNICALL J(dispatchKeyEvent)(JNIEnv *e, jclass c, jint action, jint mods, jlong key) { record(e, "dispatchKeyEvent", "iij", action, mods, key); }
JNIEXPORT void JNICALL J(Alert)(JNIEnv *e, jclass c, jstring m) { record(e, "Alert", "o", m); }
JNIEXPORT void JNICALL J(ActionBar)(JNIEnv *e, jclass c, jstring op) { record(e, "ActionBar", "o", op); }
JNIEXPORT void JNICALL J(onThreadStart)(JNIEnv *e, jclass c, jlong p) { record(e, "onThreadStart", "j", p); }

JNIEXPORT void JNICALL J(init)(JNIEnv *e, jclass c, jint w, jint h, jboolean native_res)
{
    engine.initialized = JNI_TRUE;
    engine.width = w;
    engine.height = h;
    engine.native_resolution = native_res;
    record(e, "init", "iiz", w, h, native_res);
}

JNIEXPORT void JNICALL J(dispose)(JNIEnv *e, jclass c)
{
    memset(&engine, 0, sizeof engine);
    record(e, "dispose", "");
}

JNIEXPORT jboolean JNICALL J(isInitialized)(JNIEnv *e, jclass c) { return engine.initialized; }
JNIEXPORT void JNICALL J(step)(JNIEnv *e, jclass c) { if (engine.initialized) engine.frames++; }
JNIEXPORT jstring JNICALL J(getAppTempFolder)(JNIEnv *e, jclass c) { return (*e)->NewStringUTF(e, engine.temp_folder); }
JNIEXPORT jstring JNICALL J(getPersistentFolderPaths)(JNIEnv *e, jclass c) { return (*e)->NewStringUTF(e, engine.folder_paths); }
JNIEXPORT jstring JNICALL J(getPersistentFolderURIs)(JNIEnv *e, jclass c) { return (*e)->NewStringUTF(e, engine.folder_uris); }

JNIEXPORT void JNICALL J(onFolderSelected)(JNIEnv *e, jclass c, jstring from, jstring path, jint id) { record(e, "onFolderSelected", "ooi", from, path, id); }
JNIEXPORT void JNICALL J(onFileOpen)(JNIEnv *e, jclass c, jstring from, jstring path, jint id) { record(e, "onFileOpen", "ooi", from, path, id); }
JNIEXPORT void JNICALL J(onFileSave)(JNIEnv *e, jclass c, jstring from, jstring path, jint id) { record(e, "onFileSave", "ooi", from, path, id); }
JNIEXPORT void JNICALL J(onFileReceived)(JNIEnv *e, jclass c, jstring from, jstring path, jint id) { record(e, "onFileReceived", "ooi", from, path, id); }

JNIEXPORT void JNICALL J(onPersistentFolderAccessGranted)(JNIEnv *e, jclass c, jstring from, jstring path, jint id)
{
    char text[1024];
    copy_utf(e, path, text, sizeof text);
    append_folder(engine.folder_paths, sizeof engine.folder_paths, text);
    copy_utf(e, from, text, sizeof text);
    append_folder(engine.folder_uris, sizeof engine.folder_uris, text);
    record(e, "onPersistentFolderAccessGranted", "ooi", from, path, id);
}

JNIEXPORT void JNICALL J(onFileDownloadStarted)(JNIEnv *e, jclass c, jstring url, jint id) { record(e, "onFileDownloadStarted", "oi", url, id); }
/* The stand-in knows no file types of its own. */
JNIEXPORT jstring JNICALL J(GetMimeTypeFromExtension)(JNIEnv *e, jclass c, jstring ext) { return (*e)->NewStringUTF(e, ""); }

JNIEXPORT void JNICALL J(onAlarmSet)(JNIEnv *e, jclass c, jstring m, jlong utc, jint id) { record(e, "onAlarmSet", "oji", m, utc, id); }
JNIEXPORT void JNICALL J(onAlarmCanceled)(JNIEnv *e, jclass c, jint id) { record(e, "onAlarmCanceled", "i", id); }
JNIEXPORT void JNICALL J(onCalendarSet)(JNIEnv *e, jclass c, jstring m, jstring d, jlong s, jlong t, jint id) { record(e, "onCalendarSet", "oojji", m, d, s, t, id); }
JNIEXPORT void JNICALL J(onCalendarCanceled)(JNIEnv *e, jclass c, jint id) { record(e, "onCalendarCanceled", "i", id); }
JNIEXPORT void JNICALL J(onCalendarPermissionFailure)(JNIEnv *e, jclass c, jint id) { record(e, "onCalendarPermissionFailure", "i", id); }
JNIEXPORT void JNICALL J(onCalendarPermissionSuccess)(JNIEnv *e, jclass c, jint id) { record(e, "onCalendarPermissionSuccess", "i", id); }

JNIEXPORT void JNICALL J(onDownloadCanceled)(JNIEnv *e, jclass c, jlong id, jstring a, jstring b, jint ui) { record(e, "onDownloadCanceled", "jooi", id, a, b, ui); }
JNIEXPORT void JNICALL J(onDownloadFailure)(JNIEnv *e, jclass c, jlong id, jstring a, jstring b, jint ui) { record(e, "onDownloadFailure", "jooi", id, a, b, ui); }
JNIEXPORT void JNICALL J(onDownloadSuccess)(JNIEnv *e, jclass c, jlong id, jstring a, jstring b, jint ui) { record(e, "onDownloadSuccess", "jooi", id, a, b, ui); }

JNIEXPORT void JNICALL J(AudioRecorderDone)(JNIEnv *e, jclass c, jint ui, jstring f) { record(e, "AudioRecorderDone", "io", ui, f); }
JNIEXPORT void JNICALL J(AudioRecorderCancel)(JNIEnv *e, jclass c, jint ui) { record(e, "AudioRecorderCancel", "i", ui); }
JNIEXPORT void JNICALL J(AudioRecorderFailure)(JNIEnv *e, jclass c, jint ui, jstring err) { record(e, "AudioRecorderFailure", "io", ui, err); }
JNIEXPORT void JNICALL J(AudioRecorderUpdate)(JNIEnv *e, jclass c, jint ui) { record(e, "AudioRecorderUpdate", "i", ui); }
JNIEXPORT void JNICALL J(AudioRecorderSetFile)(JNIEnv *e, jclass c, jint ui, jstring f) { record(e, "AudioRecorderSetFile", "io", ui, f); }
JNIEXPORT void JNICALL J(AudioRecorderUpdateMeter1)(JNIEnv *e, jclass c, jint ui, jint a, jint b) { record(e, "AudioRecorderUpdateMeter1", "iii", ui, a, b); }
JNIEXPORT void JNICALL J(AudioRecorderUpdateMeter2)(JNIEnv *e, jclass c, jint ui, jint a, jint b) { record(e, "AudioRecorderUpdateMeter2", "iii", ui, a, b); }

JNIEXPORT void JNICALL J(onScanCompleted)(JNIEnv *e, jclass c, jstring path, jobject uri) { record(e, "onScanCompleted", "oo", path, uri); }
JNIEXPORT void JNICALL J(onAudioRecordingSuccess)(JNIEnv *e, jclass c, jstring s, jint ui) { record(e, "onAudioRecordingSuccess", "oi", s, ui); }
JNIEXPORT void JNICALL J(onAudioRecordingCancel)(JNIEnv *e, jclass c, jstring s, jint ui) { record(e, "onAudioRecordingCancel", "oi", s, ui); }
JNIEXPORT void JNICALL J(onAudioRecordingFailure)(JNIEnv *e, jclass c, jstring s, jint ui) { record(e, "onAudioRecordingFailure", "oi", s, ui); }

JNIEXPORT void JNICALL J(onAuthenticationResult)(JNIEnv *e, jclass c, jstring a, jstring b, jint ui) { record(e, "onAuthenticationResult", "ooi", a, b, ui); }
JNIEXPORT void JNICALL J(onAuthenticationError)(JNIEnv *e, jclass c, jstring a, jint ui) { record(e, "onAuthenticationError", "oi", a, ui); }
JNIEXPORT void JNICALL J(onAuthorizationResult)(JNIEnv *e, jclass c, jstring a, jstring b, jlong epoch, jstring id, jstring token, jstring scope, jint ui) { record(e, "onAuthorizationResult", "oojoooi", a, b, epoch, id, token, scope, ui); }
JNIEXPORT void JNICALL J(onAuthorizationError)(JNIEnv *e, jclass c, jstring a, jint ui) { record(e, "onAuthorizationError", "oi", a, ui); }
JNIEXPORT void JNICALL J(onGetClipboardText)(JNIEnv *e, jclass c, jstring s, jint ui) { record(e, "onGetClipboardText", "oi", s, ui); }

JNIEXPORT void JNICALL J(onQueryInventoryFinished)(JNIEnv *e, jclass c, jboolean ok, jobject inv, jstring err) { record(e, "onQueryInventoryFinished", "zoo", ok, inv, err); }
JNIEXPORT void JNICALL J(onQueryPurchaseFinished)(JNIEnv *e, jclass c, jstring sku, jstring token, jboolean ok, jstring err) { record(e, "onQueryPurchaseFinished", "oozo", sku, token, ok, err); }
JNIEXPORT void JNICALL J(onQueryConsumeFinished)(JNIEnv *e, jclass c, jboolean ok) { record(e, "onQueryConsumeFinished", "z", ok); }
JNIEXPORT void JNICALL J(onProductVerificationResult)(JNIEnv *e, jclass c, jint s, jstring a, jstring b, jstring err, jint n) { record(e, "onProductVerificationResult", "ioooi", s, a, b, err, n); }

/* The stand-in has no reason to hold a reminder back. */
JNIEXPORT jboolean JNICALL R(nativeIsFireWanted)(JNIEnv *e, jclass c, jstring id) { record(e, "nativeIsFireWanted", "o", id); return JNI_TRUE; }
JNIEXPORT void JNICALL R(nativeOnClockChanged)(JNIEnv *e, jclass c) { record(e, "nativeOnClockChanged", ""); }
JNIEXPORT void JNICALL R(nativeOnHealthChanged)(JNIEnv *e, jclass c) { record(e, "nativeOnHealthChanged", ""); }
JNIEXPORT void JNICALL R(nativeOnForeground)(JNIEnv *e, jclass c) { record(e, "nativeOnForeground", ""); }
JNIEXPORT void JNICALL R(nativeOnBackground)(JNIEnv *e, jclass c) { record(e, "nativeOnBackground", ""); }
JNIEXPORT void JNICALL R(nativeOnJournal)(JNIEnv *e, jclass c) { record(e, "nativeOnJournal", ""); }
