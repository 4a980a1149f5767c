/*
 * Answers every query with one row describing a writable folder: id "root", a directory MIME type,
 * the create-children flag and the display name "Backup". Only the columns the caller asks for are
 * filled, and any other requested column stays null. The uri, selection and order are not read, so
 * every document uri under this authority resolves to that same folder. getType always reports a
 * directory, and insert, delete and update change nothing.
 */
package gmin.app.reservations.hr2g.free;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract.Document;

/**
 * Host stand-in for the folder the user picks in the system's folder picker (SAF): a documents
 * provider with one writable folder, "root". Tests register it through Robolectric.
 */
public class ReportFolderProvider extends ContentProvider {
    /**
     * Authority that tests register this provider under; document and tree uris built with it are
     * routed here.
     */
    static final String AUTHORITY = "test.documents";

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The projection must not be null, because its length sizes the row and its names pick
        // each value.
        MatrixCursor c = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (Document.COLUMN_DOCUMENT_ID.equals(projection[i])) row[i] = "root";
            else if (Document.COLUMN_MIME_TYPE.equals(projection[i])) row[i] = Document.MIME_TYPE_DIR;
            else if (Document.COLUMN_FLAGS.equals(projection[i])) row[i] = Document.FLAG_DIR_SUPPORTS_CREATE;
            else if (Document.COLUMN_DISPLAY_NAME.equals(projection[i])) row[i] = "Backup";
        }
        c.addRow(row);
        return c;
    }

    @Override public String getType(Uri uri) { return Document.MIME_TYPE_DIR; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
