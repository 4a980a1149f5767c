/*
 * Reads servant rows from the local SQLite database, taking table and column names from string
 * resources. Each method opens its own DatabaseHelper, runs one query and copies the first
 * matching row out of the cursor. It then closes the cursor and the helper, so callers get plain
 * values and hold no database handle.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import gmin.app.reservations.hr2g.free.R;

public class ServantRepo {

    /**
     * Returns the _id of a row whose default flag equals 1, or -1 when no row matches.
     */
    public static long getDefaultServantId(Context context) {
        SQLiteOpenHelper database = new DatabaseHelper(context);

        String tableArtikel;
        String[] colArticles;
        tableArtikel = context.getResources().getString(R.string.db_tbl_servant);
        context.getResources().getString(R.string.tc_servant_is_default);
        colArticles = new String[]{
                BaseColumns._ID,
                context.getResources().getString(R.string.tc_servant_is_default),
                context.getResources().getString(R.string.tc_servant_const_id)
        };

        String selection = context.getResources().getString(R.string.tc_servant_is_default) + " = ?";
        // The flag is compared as the text "1". No ordering is given, so if several rows carry the
        // flag, whichever row the query returns first wins.
        String[] selectionArgs = {"1"};

        Cursor cursor = database.getReadableDatabase().query(tableArtikel, colArticles, selection, selectionArgs, null, null, null, null);
        long rowId = -1L;
        if (cursor != null && cursor.moveToFirst()) {
            int colIndx;
            colIndx = cursor.getColumnIndex(BaseColumns._ID);
            // The _id is read with getInt and widened to long for the return value.
            rowId = cursor.getInt(colIndx);
        }

        if (cursor != null) cursor.close();
        // Datenbank schließen
        database.close();

        return rowId;
    }

    /**
     * Returns the servant with the given _id as a map from column name to value. The map is empty
     * when no row matches, so callers should check for keys rather than for null.
     */
    public static ContentValues getServantById(Context context, long id) {
        ContentValues contentValues = new ContentValues();
        String tableArtikel;
        String[] colArticles;
        tableArtikel = context.getResources().getString(R.string.db_tbl_servant);

        colArticles = new String[]{
                BaseColumns._ID,
                context.getResources().getString(R.string.tc_servant_const_id),
                context.getResources().getString(R.string.tc_servant_surname),
                context.getResources().getString(R.string.tc_servant_name),
                context.getResources().getString(R.string.tc_servant_is_default),
                context.getResources().getString(R.string.tc_servant_note)
        };

        String selection = "_id = ?";
        // The id is bound to the placeholder as the text of the number; for example, 42 becomes
        // "42".
        String[] selectionArgs = { "" + id};

        SQLiteOpenHelper database = new DatabaseHelper(context);

        Cursor cursor = database.getReadableDatabase().query(tableArtikel, colArticles, selection, selectionArgs, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            int colIndx;
            colIndx = cursor.getColumnIndex(BaseColumns._ID);
            // Only _id is stored as an integer. The other five columns, including the default
            // flag, are stored as strings read with getString.
            contentValues.put(BaseColumns._ID, cursor.getInt(colIndx));

            colIndx = cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_const_id));
            contentValues.put(context.getResources().getString(R.string.tc_servant_const_id), cursor.getString(colIndx));

            colIndx = cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_surname));
            contentValues.put(context.getResources().getString(R.string.tc_servant_surname), cursor.getString(colIndx));

            colIndx = cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_name));
            contentValues.put(context.getResources().getString(R.string.tc_servant_name), cursor.getString(colIndx));

            colIndx = cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_is_default));
            contentValues.put(context.getResources().getString(R.string.tc_servant_is_default), cursor.getString(colIndx));

            colIndx = cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_note));
            contentValues.put(context.getResources().getString(R.string.tc_servant_note), cursor.getString(colIndx));
        }

        // The cursor and the helper are closed whether or not a row was found, since the returned
        // ContentValues holds copied values rather than the cursor.
        if (cursor != null) cursor.close();

        // Datenbank schließen
        database.close();

        return contentValues;
    }

}
