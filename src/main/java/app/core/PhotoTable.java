/*
 * Reads and writes the customer photo table, whose table and column names come from string
 * resources. Deletions by customer or by id go through PhotoHelper to remove the photo files as
 * well as the rows. loadRecords and exportAll first query only ids, then call loadValues for each
 * id to get the customer id, file name, title and description. exportAll turns each record into a
 * tagged string with every field passed through BackupRestorer.encodeBase64, and importRow reads
 * such lines back and inserts a row with the given id.
 */
package app.core;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

public class PhotoTable {
    /**
     * The primary-key column, used literally here and in the queries below.
     */
    static String idColumn = "_id";

    // delete items
    public static void deleteForCustomer(long cuID, final Activity activity, final DatabaseHelper dbHelper)
    {
        // delete all photo files
        PhotoHelper.deleteAllPhotoFiles(cuID, activity, dbHelper);

        // fields to clear
        String tableName = activity.getResources().getString( R.string.db_tbl_cuphoto );
        // Matches every row whose customer id column equals cuID, after PhotoHelper has removed
        // the files for that customer.
        String whereCluase = activity.getResources().getString( R.string.tc_cuphoto_cuId ) + " = ?";
        String[] whereArgs = new String[] {""+cuID};

        // delete
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result = db.delete(tableName, whereCluase, whereArgs);
    }
    /**
     * The file for the id is removed before the row, and true is returned whatever the delete
     * reports.
     */
    public static boolean deleteById(long iD, final Activity activity, final DatabaseHelper dbHelper)
    {
        // delete customer photo table entry
        String tableName = activity.getResources().getString( R.string.db_tbl_cuphoto );
        String whereCluase = "_id = ?";
        String[] whereArgs = new String[] {""+iD};
        PhotoHelper.deletePhotoFile(iD, activity, dbHelper  );
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result = db.delete(tableName, whereCluase, whereArgs);
        return true;
    }
    /**
     * A null where clause deletes every row; SQLiteDatabase.delete returns the number removed, so
     * result>=0 holds whenever it does not throw.
     */
    public static boolean deleteAll(Activity activity, final DatabaseHelper dbHelper)
    {
        String tableName = activity.getResources().getString( R.string.db_tbl_cuphoto );
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // delete whole table
        int result = db.delete(tableName, null, null);
        return result>=0;
    }

    // update items
    public static boolean update3(long iD, ContentValues contentValues, final Activity activity, final DatabaseHelper dbHelper)
    {
        // get table name
        String tableName = activity.getResources().getString( R.string.db_tbl_cuphoto );

        // Returns true even when no row has this id and nothing changes.
        String whereCluase = "_id = ?";
        String[] whereArgs = new String[] {""+iD};

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result = db.update(tableName, contentValues, whereCluase, whereArgs);
        return true;
    }

    // assign photos without customer (-1) to the given customer
    public static void unlinkCustomer(long iD, final Activity activity, final DatabaseHelper dbHelper)
    {
        // get table name
        String tableName = activity.getResources().getString( R.string.db_tbl_cuphoto );
        // Matches rows whose customer id is the text -1 and sets that column to iD, so all such
        // photos become linked to this customer.
        String whereCluase = activity.getResources().getString( R.string.tc_cuphoto_cuId ) + " = ?";
        String[] whereArgs = new String[] {"-1"};

        ContentValues newCV = new ContentValues();
        newCV.clear();
        newCV.put(activity.getResources().getString(R.string.tc_cuphoto_cuId), new Long(iD));

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result = db.update(tableName, newCV, whereCluase, whereArgs);
    }

    // insert new item
    public static long insert(ContentValues contentValues, final Activity activity, final DatabaseHelper dbHelper)
    {
        // insert row
        String tableName = activity.getResources().getString( R.string.db_tbl_cuphoto );
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // insertOrThrow throws an SQLException on failure rather than returning -1, so callers get
        // a valid row id or an exception.
        long id = db.insertOrThrow(tableName, null, contentValues);

        return id; // return item id
    }

    // load items
    public static ContentValues loadValues(long iD, final Activity activity, final DatabaseHelper dbHelper)
    {
        ContentValues recvals = new ContentValues();
        String tableName = activity.getResources().getString( R.string.db_tbl_cuphoto );
        String[] tableColumns = new String[] {
                "*"
        };
        String whereCluase = "_id = ?";
        String[] whereArgs = new String[] {""+iD};
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cuCursor = db.query(
                tableName, tableColumns, whereCluase, whereArgs, null, null, null, null);
        // Any unknown id leaves the cursor empty and the method returns null instead of an empty
        // ContentValues.
        if( cuCursor != null && cuCursor.moveToFirst() ){

            // Copies only these four columns, keyed by their resource names; the _id itself is not
            // included.
            recvals.put(activity.getResources().getString(R.string.tc_cuphoto_cuId), new Long(cuCursor.getLong(cuCursor.getColumnIndex(activity.getResources().getString( R.string.tc_cuphoto_cuId)) )));
            recvals.put(activity.getResources().getString(R.string.tc_cuphoto_fname), cuCursor.getString(cuCursor.getColumnIndex(activity.getResources().getString( R.string.tc_cuphoto_fname)) ));
            recvals.put(activity.getResources().getString(R.string.tc_cuphoto_title), cuCursor.getString(cuCursor.getColumnIndex(activity.getResources().getString( R.string.tc_cuphoto_title)) ));
            recvals.put(activity.getResources().getString(R.string.tc_cuphoto_descr), cuCursor.getString(cuCursor.getColumnIndex(activity.getResources().getString( R.string.tc_cuphoto_descr)) ));
        }
        else{
            recvals = null;
        }
        if( cuCursor != null ) cuCursor.close();
        return recvals;
    }
    /**
     * Returns one entry per matching row, each built from a separate loadValues query, or null
     * when nothing matches.
     */
    public static ArrayList<PendingRow> loadRecords(long cuId, final Activity activity, final DatabaseHelper dbHelper)
    {
        ArrayList<PendingRow> result = new ArrayList<PendingRow>();

        // table name
        String tableName = activity.getResources().getString( R.string.db_tbl_cuphoto );

        // id column
        String[] tableColumns = new String[] {
                idColumn,
                activity.getResources().getString(R.string.tc_cuphoto_cuId)
        };

        // query
        String whereCluase = activity.getResources().getString(R.string.tc_cuphoto_cuId)+" = ?";
        // The customer id is passed as a bound string argument.
        String[] whereArgs = new String[] {cuId+""};
        // -9999 selects the photos of all customers
        if( cuId==-9999L ) {
            // Dropping both the clause and its arguments queries the whole table.
            whereCluase = null;
            whereArgs = null;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cuCursor = db.query(
                tableName, tableColumns, whereCluase, whereArgs, null, null, null, null);
        if( cuCursor != null && cuCursor.moveToFirst() ){
            int index = 0;
            do {
                // The cursor holds only id and customer id, so the full values come from a second
                // query per row.
                Long id = new Long(cuCursor.getLong(cuCursor.getColumnIndex(idColumn)));
                ContentValues recVals = PhotoTable.loadValues(id.longValue(), activity, dbHelper);
                PendingRow pr = new PendingRow(id, recVals);
                result.add(index++, pr);
            }
            while (cuCursor.moveToNext());
        }
        else{
            // No rows gives null rather than an empty list, so callers must check for null.
            result = null;
        }
        if( cuCursor != null ) cuCursor.close();
        return result;
    }

    // import/export items
    public static ArrayList<String> exportAll(Activity activity, DatabaseHelper dbHelper)
    {
        ArrayList<String> exportRows = new ArrayList<String>();
        String tableName = activity.getResources().getString( R.string.db_tbl_cuphoto);
        // Table tag placed in the header that opens the first exported row.
        String exportRowTagCity = activity.getResources().getString(R.string.a16f);
        String[] tableColumns = new String[] {
                PhotoTable.idColumn
        };
        String whereCluase = null;
        String[] whereArgs = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                tableName, tableColumns, whereCluase, whereArgs, null, null, null, null);

        // build export string
        String lt = activity.getResources().getString(R.string.lt);
        String nlt = activity.getResources().getString(R.string.nlt);
        String gt = activity.getResources().getString(R.string.gt);
        String dr = activity.getResources().getString(R.string.dr);
        String ndr = activity.getResources().getString(R.string.ndr);
        // Header opened with ltt and closed with nltt; it is cleared after the first row, so only
        // that row carries it.
        String str = ""+ activity.getResources().getString(R.string.ltt)+ exportRowTagCity + activity.getResources().getString(R.string.nltt);
        if( cursor != null && cursor.moveToFirst() ){
            int index = 0;
            do {
                // get record id
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(PhotoTable.idColumn)));

                // write record start tag
                String str0 = str + dr + id + gt;

                // read record values
                ContentValues recVals = PhotoTable.loadValues(id.longValue(), activity, dbHelper);
                PendingRow pr = new PendingRow(id, recVals);
                // Each field is wrapped as lt, index, gt, encoded value, nlt, index, gt, with
                // indexes 0 to 3. A null column becomes the text "null" before encoding.
                String str1=str0 +
                        lt+"0"+gt + BackupRestorer.encodeBase64(""+pr.getValues().getAsLong(activity.getResources().getString(R.string.tc_cuphoto_cuId)))+nlt+"0"+gt;
                String str2=str1 +
                        lt+"1"+gt + BackupRestorer.encodeBase64(""+pr.getValues().getAsString (activity.getResources().getString(R.string.tc_cuphoto_fname)))+nlt+"1"+gt;
                String str3=str2 +
                        lt+"2"+gt + BackupRestorer.encodeBase64(""+pr.getValues().getAsString (activity.getResources().getString(R.string.tc_cuphoto_title)))+nlt+"2"+gt;
                String str4=str3 +
                        lt+"3"+gt + BackupRestorer.encodeBase64(""+pr.getValues().getAsString (activity.getResources().getString(R.string.tc_cuphoto_descr)))+nlt+"3"+gt;

                // write record end tag
                str4 += ndr;

                // Rows keep cursor order, one string per record, each closed with ndr.
                exportRows.add(index++, str4);

                // table header only precedes the first row
                str = "";
            }
            while (cursor.moveToNext());
        }
        else{
            // An empty table yields null instead of an empty list.
            exportRows = null;
        }
        if( cursor != null ) cursor.close();
        return exportRows;
    }
    /**
     * Each line is matched by its lt-index-gt prefix; the payload is everything after the first
     * '>' and is decoded before being stored.
     */
    public static void importRow(Activity activity, DatabaseHelper dbHelper, long rowId, String[] lines, boolean ignoreOfId)
    {
        String lt = activity.getResources().getString(R.string.lt);
        String gt = activity.getResources().getString(R.string.gt);

        // make recvals from backup
        ContentValues recVals = new ContentValues();
        try {
            // The backup's row id becomes the new row's _id.
            recVals.put(idColumn, new Long(rowId));
            {
                for (String line : lines) {
                    if (line.startsWith(lt+"0"+gt)) {
                        // A decoded customer id that does not parse as a long, such as "null",
                        // throws here; the catch sets recVals to null and nothing is inserted.
                        recVals.put( ( activity.getResources().getString(R.string.tc_cuphoto_cuId) ), new Long(BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
                    } else if (line.startsWith(lt+"1"+gt)) {
                        recVals.put( ( activity.getResources().getString(R.string.tc_cuphoto_fname) ), BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));
                    } else if (line.startsWith(lt+"2"+gt)) {
                        recVals.put( ( activity.getResources().getString(R.string.tc_cuphoto_title) ), BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));
                    } else if (line.startsWith(lt+"3"+gt)) {
                        // Lines with no known prefix are ignored. Exceptions from the insert that
                        // follows, such as a duplicate _id, are thrown to the caller.
                        recVals.put( ( activity.getResources().getString(R.string.tc_cuphoto_descr) ), BackupRestorer.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));
                    }
                }
            }
        }catch(Exception e) { recVals = null; }

        // create record
        if(recVals!=null) PhotoTable.insert(recVals, activity, dbHelper);
    }
}
