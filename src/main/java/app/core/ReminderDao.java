package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

/**
 * Access to the reminder table (R.string.tbl_reminder): one row per reminder
 * (parent appointment or to-do task, type, time, time it fired; 0 = not fired yet).
 */
public class ReminderDao {

    /** Reminders due now or earlier that have not fired yet. */
    public static final int STATE_SHOULD_FIRE = 0;
    /** Reminders in the future, waiting for their alarm. */
    public static final int STATE_WAIT_ALARM = 1;

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    // delete the reminders that have fired, and the ones missed for more than a day
    public static int clearReminders(Context ctx, DatabaseHelper dbHelper) {
        String tableName = ctx.getString(R.string.tbl_reminder);
        String lastFired = ctx.getString(R.string.tc_rmd_lastfired_ts);
        String ts = ctx.getString(R.string.tc_rmd_ts);
        long now = System.currentTimeMillis();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete(tableName, lastFired + " <> 0 OR " + ts + " < ?", new String[]{"" + (now - DAY_MS)});
    }

    // delete the rows of the previous build (fired ones and the ones still waiting for
    // their alarm: they are built again from the appointments and tasks); due rows not
    // fired yet are kept for the next run
    public static int deleteOldReminders(Context ctx, DatabaseHelper dbHelper) {
        String tableName = ctx.getString(R.string.tbl_reminder);
        String lastFired = ctx.getString(R.string.tc_rmd_lastfired_ts);
        String ts = ctx.getString(R.string.tc_rmd_ts);
        long now = System.currentTimeMillis();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete(tableName, lastFired + " <> 0 OR " + ts + " > ?", new String[]{"" + now});
    }

    // load reminders in the given state (STATE_SHOULD_FIRE / STATE_WAIT_ALARM), oldest first
    public static ArrayList<PendingRow> getReminders(Context ctx, DatabaseHelper dbHelper, int state) {
        ArrayList<PendingRow> result = new ArrayList<PendingRow>();
        String tableName = ctx.getString(R.string.tbl_reminder);
        String parentId = ctx.getString(R.string.tc_rmd_parent_id);
        String type = ctx.getString(R.string.tc_rmd_type);
        String ts = ctx.getString(R.string.tc_rmd_ts);
        String lastFired = ctx.getString(R.string.tc_rmd_lastfired_ts);
        String[] columns = new String[]{"_id", parentId, type, ts, lastFired};
        String where = lastFired + " = 0 AND " + ts + (state == STATE_SHOULD_FIRE ? " <= ?" : " > ?");
        String[] whereArgs = new String[]{"" + System.currentTimeMillis()};

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(tableName, columns, where, whereArgs, null, null, ts, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                values.put(parentId, cursor.getLong(cursor.getColumnIndex(parentId)));
                values.put(type, cursor.getInt(cursor.getColumnIndex(type)));
                values.put(ts, cursor.getLong(cursor.getColumnIndex(ts)));
                values.put(lastFired, cursor.getLong(cursor.getColumnIndex(lastFired)));
                result.add(new PendingRow(cursor.getLong(cursor.getColumnIndex("_id")), values));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return result;
    }

    public static boolean updateReminder(long id, ContentValues values, Context ctx, DatabaseHelper dbHelper) {
        String tableName = ctx.getString(R.string.tbl_reminder);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.update(tableName, values, "_id = ?", new String[]{"" + id}) == 1;
    }

    public static long insertReminder(ContentValues values, Context ctx, DatabaseHelper dbHelper) {
        String tableName = ctx.getString(R.string.tbl_reminder);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.insert(tableName, null, values);
    }
}
