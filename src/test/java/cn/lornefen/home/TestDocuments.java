/*
 * A content provider that serves files from the static folder, found by the URI's last path
 * segment, so tests can give the app content URIs to pick from or save to. query returns one row
 * with the name and size, or no rows when the file is missing. openFile opens the file in the
 * requested mode, and insert, update and delete change nothing. folder must be set before any URI
 * is resolved.
 */
package cn.lornefen.home;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** The documents a person picks or saves to in the tests: files in one folder, by name. */
public final class TestDocuments extends ContentProvider {
    static final String AUTHORITY = "cn.lornefen.home.test.documents";
    static File folder;

    static Uri uri(String name) { return Uri.parse("content://" + AUTHORITY + "/" + name); }
    static File file(String name) { return new File(folder, name); }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = file(uri.getLastPathSegment());
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // An empty cursor rather than null tells the caller that the document does not exist.
        if (file.exists()) cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns a mode string such as "r" or "w" into flags. Opening a missing file for
        // reading throws FileNotFoundException.
        return ParcelFileDescriptor.open(file(uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
