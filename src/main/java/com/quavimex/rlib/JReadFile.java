/*
 * Reads a file as a forward-only byte stream through ContentResolver, opened either from a path
 * converted by FileUtils or directly from a URI, and counts the bytes delivered so far as the
 * offset.
 */
package com.quavimex.rlib;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;

public class JReadFile {
    private static String TAG = "JReadFile";

    private InputStream inputStream = null;
    private int offset = 0;

    public boolean open(String path)
    {
        Uri url = FileUtils._GetUriFromPath(path);
        return open(url);
    }

    public boolean open(Uri url)
    {
        // Any open stream is closed first; the offset restarts at zero again after a successful
        // open.
        close();
        try {
            ContentResolver contentResolver = FileUtils.getContext().getContentResolver();
            if(url == null) return false;
            inputStream = contentResolver.openInputStream(url);
        } catch (Exception e) {
            Log.w(TAG, "Unable to open the input stream: " + e.getMessage());
            inputStream = null;
            return false;
        }
        offset = 0;
        return true;
    }

    public void close()
    {
        if(inputStream == null) return;
        try {
            inputStream.close();
        } catch (Exception e) {
            Log.w(TAG, "Unable to close the input stream: " + e.getMessage());
        }
        finally
        {
            inputStream = null;
            offset = 0;
        }
    }

    public boolean is_open()
    {
        return inputStream != null;
    }

    public int read(byte[] buf, int len)
    {
        int ret = 0;
        try {
            // InputStream.read returns -1 at end of stream, and that value is passed through with
            // offset unchanged. A failure, including a read with no stream open, is logged and
            // returns 0.
            ret = inputStream.read(buf, 0, len);
            if (ret > 0) offset += ret;
        } catch (Exception e) {
            Log.w(TAG, "Unable to read the input stream: " + e.getMessage());
        }
        return ret;
    }

    public void seek(int pos)
    {
        offset = pos;
    }

    public int tell()
    {
        return offset;
    }

    public boolean eof()
    {
        int avail = -1;
        try {
            avail = inputStream.available();
        } catch (Exception e) {
            Log.w(TAG, "Unable to read the available input stream: " + e.getMessage());
        }
        // With no stream open, the NullPointerException is caught, avail stays -1, and this
        // reports end of file.
        return avail <= 0;
    }

}
