package com.quavimex.rlib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.util.List;

/**
 * File access for the engine: turns the engine's paths into URIs (content URIs as they are, plain
 * paths as file URIs) and hands the files that other apps send to JMainActivity on to the engine.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
    /**
     * The intent already handed to the engine, kept across a re-created activity so that its
     * launch intent is not opened twice.
     */
    private static final String STATE_HANDLED_INTENT = "rlib.fileutils.handled_intent";

    private static Context sContext = null;
    private static String sHandledIntent = null;
    private static String sSkipIntent = null;

    public static void initialize(Activity activity, Context applicationContext, Bundle saved) {
        sContext = applicationContext;
        sSkipIntent = saved != null ? saved.getString(STATE_HANDLED_INTENT) : null;
    }

    public static void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_HANDLED_INTENT, sHandledIntent);
    }

    public static void dispose() {
        sContext = null;
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * A VIEW intent opens its file or URL in the engine (onFileOpen), a SEND intent hands over its
     * stream (onFileReceived); both with the URI as received and the path the engine reads it by.
     */
    public static void onNewIntent(Intent intent) {
        if (intent == null) return;
        String key = intent.toUri(0);
        String skip = sSkipIntent;
        sSkipIntent = null;
        if (key.equals(skip)) return;
        Uri uri = null;
        boolean send = false;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            uri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            send = true;
        }
        if (uri == null) return;
        sHandledIntent = key;
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
        Log.i(TAG, "incoming " + intent.getAction() + ": " + uri);
        if (send) {
            JEngine.onFileReceived(uri.toString(), path, 0);
        } else {
            JEngine.onFileOpen(uri.toString(), path, 0);
        }
    }

    /**
     * FileUtils starts no activity for a result, so every result is left to the caller.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * FileUtils requests no permission, so every result is left to the caller.
     */
    public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    /**
     * A path with a scheme (content://, file://) is parsed as it is; any other path is a file.
     */
    public static Uri _GetUriFromPath(String path) {
        if (path == null || path.isEmpty()) return null;
        if (path.contains("://")) return Uri.parse(path);
        return Uri.fromFile(new File(path));
    }

    /**
     * The Storage Access Framework URI that lists the children of a tree, of a document within a
     * tree, or of a document; null for any other URI.
     */
    public static Uri _GetChildrenUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (DocumentsContract.isTreeUri(uri)) {
            String documentId = segments.size() >= 4 && "document".equals(segments.get(2))
                    ? DocumentsContract.getDocumentId(uri)
                    : DocumentsContract.getTreeDocumentId(uri);
            return DocumentsContract.buildChildDocumentsUriUsingTree(uri, documentId);
        }
        if (segments.size() == 2 && "document".equals(segments.get(0))) {
            return DocumentsContract.buildChildDocumentsUri(uri.getAuthority(), segments.get(1));
        }
        return null;
    }

    /**
     * Whether the manifest declares RRecordingService.
     */
    public static boolean IsRecordingServiceDeclared() {
        if (sContext == null) return false;
        try {
            sContext.getPackageManager().getServiceInfo(
                    new ComponentName(sContext, RRecordingService.class), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
