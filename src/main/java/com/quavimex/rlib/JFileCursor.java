/*
 * Walks the children of one storage-framework folder with a ContentResolver cursor, one row at a
 * time. open or get_subcursor places the cursor on the first child, the accessors read that
 * current row, and next advances it; a folder with no children fails to open. Columns are read by
 * position in the query's projection order: document id, display name, MIME type, last modified
 * and size. Paths are rebuilt as text by joining the parent path and the display name with '/'.
 */
package com.quavimex.rlib;

import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

public class JFileCursor {
    private static String TAG = "JFileCursor";

    private String dir_path = null; // valid if dir valid; to get absolute file path
    private Uri directory = null; // valid if dir valid
    private Uri childrenUri = null; // valid if dir valid
    private Cursor cursor = null; // valid if dir valid
    private int idx = 0; // valid if dir valid

    public boolean open(String path)
    {
        dir_path = path;
        Uri url = FileUtils._GetUriFromPath(dir_path);
        return _open(url);
    }

    private boolean _open(Uri url)
    {
        // Reopening releases any earlier cursor first, so one instance can be reused.
        close();

        directory = url;

        if(directory == null)
        {
            close();
            return false;
        }

        // get a cursor, it may be null due to internal errors of Content Provider!
        try {
            childrenUri = FileUtils._GetChildrenUri(directory);
            if (childrenUri == null) {
                close();
                return false;
            }

            // If the query returns null, the moveToNext call below throws and the catch turns that
            // into false.
            cursor = FileUtils.getContext().getContentResolver().query(childrenUri,
                    new String[]{
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                            DocumentsContract.Document.COLUMN_SIZE},
                    null, null, null);

            // Opening consumes the first row, so after success the accessors already refer to the
            // first child and next moves to the second.
            if (!cursor.moveToNext()) {
                close();
                return false;
            }
        } catch(Exception e)
        {
            close();
            return false;
        }

        idx = 0;

        return true;
    }

    public boolean close()
    {
        idx = 0;
        childrenUri = null;
        directory = null;

        if (cursor != null) {
            cursor.close();
        }
        cursor = null;

        // is closed always true
        return true;
    }

    public boolean is_valid()
    {
        return (directory != null && cursor != null);
    }

    public boolean is_file()
    {
        return (cursor != null && !cursor.getString(2).equals(DocumentsContract.Document.MIME_TYPE_DIR));
    }

    public boolean is_folder()
    {
        return (cursor != null && cursor.getString(2).equals(DocumentsContract.Document.MIME_TYPE_DIR));
    }

    public boolean is_link()
    {
        return false;
    }

    public String get_name()
    {
        return cursor == null? "": cursor.getString(1);
    }

    public String get_path()
    {
        // Built from dir_path rather than from the document URI; for dir_path a and child b it
        // gives a/b.
        return cursor == null? "": dir_path + "/" + cursor.getString(1);
    }

    public boolean next()
    {
        if(cursor == null || !cursor.moveToNext())
            return false;
        // idx counts successful advances, so it is the zero-based position of the current row.
        ++idx;
        return true;
    }

    public JFileCursor get_subcursor()
    {
        if(!is_folder())
            return null;

        JFileCursor fc = new JFileCursor();
        fc.dir_path = get_path();
        // The child is addressed by combining the parent tree URI with this row's document id. The
        // result of _open is not checked, so an empty or unreadable subfolder still comes back,
        // with is_valid false.
        fc._open(DocumentsContract.buildDocumentUriUsingTree(directory, cursor.getString(0)));

        return fc;
    }

    public int count_files()
    {
        // Counts every row, folders included.
        return cursor != null ? cursor.getCount() : 0;
    }

    public int get_index()
    {
        // -1 means no folder is open.
        return directory == null? -1: idx;
    }

    public long get_modified_time()
    {
        // Milliseconds since the epoch, as DocumentsContract defines this column; 0 when nothing
        // is open.
        return cursor != null ? cursor.getLong(3): 0;
    }

    public long get_file_size()
    {
        return cursor != null ? cursor.getLong(4): 0;
    }
}
