package app.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Suppresses the lint check on getColumnIndex results passed straight into cursor getters, so
 * every lookup here assumes the named column is in the query's projection.
 */
@SuppressLint("Range")
public class TodoTaskRepository {

    /**
     * Calculates the alarm time in milliseconds from the due date and the reminder mode.
     *
     * @param dueDateCal   The Calendar object of the due date; it is modified.
     * @param remindMillis The reminder mode (1 to 10), or -1 for no reminder.
     * @return The calculated alarm time in milliseconds, or 0 if no reminder is set.
     */
    private static long computeAlarmTime(Calendar dueDateCal, int remindMillis) {
        // Returns before touching the calendar, so for mode -1 the caller's calendar keeps the due
        // time unchanged.
        if (remindMillis == -1) return 0L;

        // Truncates to the whole minute before applying offsets, so a due time of 10:00:42 with
        // mode 2 gives 09:45:00.
        dueDateCal.set(Calendar.SECOND, 0);
        dueDateCal.set(Calendar.MILLISECOND, 0);

        // Modes 1 to 6 subtract a fixed span from the due time, and modes 7 to 10 move to the
        // previous day at a fixed hour. Any other value matches no case, so the alarm falls on the
        // due time truncated to the minute.
        switch (remindMillis) {
            case 1:
                dueDateCal.add(Calendar.MINUTE, -5);
                break;

            case 2:
                dueDateCal.add(Calendar.MINUTE, -15);
                break;

            case 3:
                dueDateCal.add(Calendar.MINUTE, -30);
                break;

            case 4:
                // Calendar.add carries across day boundaries, so a due time of 00:30 with mode 4
                // gives 23:30 on the previous day.
                dueDateCal.add(Calendar.HOUR_OF_DAY, -1);
                break;

            case 5:
                dueDateCal.add(Calendar.HOUR_OF_DAY, -2);
                break;

            case 6:
                dueDateCal.add(Calendar.HOUR_OF_DAY, -4);
                break;

            case 7:
                // DAY_OF_YEAR is added rather than set, so a task due on 1 January gets a reminder
                // on 31 December of the year before.
                dueDateCal.add(Calendar.DAY_OF_YEAR, -1);
                // Setting the minute and hour replaces the time of day entirely. Mode 7 on a task
                // due 14:45 therefore fires at 08:00 the day before, whatever the original hour.
                dueDateCal.set(Calendar.MINUTE, 0);
                dueDateCal.set(Calendar.HOUR_OF_DAY, 8);
                break;

            case 8:
                dueDateCal.add(Calendar.DAY_OF_YEAR, -1);
                dueDateCal.set(Calendar.MINUTE, 0);
                dueDateCal.set(Calendar.HOUR_OF_DAY, 11);
                break;

            case 9:
                dueDateCal.add(Calendar.DAY_OF_YEAR, -1);
                dueDateCal.set(Calendar.MINUTE, 0);
                dueDateCal.set(Calendar.HOUR_OF_DAY, 16);
                break;

            case 10:
                dueDateCal.add(Calendar.DAY_OF_YEAR, -1);
                dueDateCal.set(Calendar.MINUTE, 0);
                dueDateCal.set(Calendar.HOUR_OF_DAY, 19);
                break;
        }

        dueDateCal.set(Calendar.SECOND, 0);
        dueDateCal.set(Calendar.MILLISECOND, 0);
        // The calendar passed in is left at the alarm time, not the due time. Callers that reuse
        // it must reset it first, as getPendingReminders does with setTimeInMillis on every row.
        long alarmTime = dueDateCal.getTimeInMillis();
        return alarmTime;
    }

    //Resets the reservation record link of every todo task to -1
    public static void clearReservationLinks(Activity callerActivity, DatabaseHelper db) {
        String tbl_name = callerActivity.getResources()
                .getString(R.string.db_tbl_todotask);

        ContentValues values = new ContentValues();
        // A null where clause updates every row, so all tasks lose their link at once. Combined
        // with the second branch of deleteExpiredTodoTasks, a later cleanup then removes every
        // task that still has a reservation id.
        values.put(callerActivity.getResources().getString(R.string.tc_rdb_id), -1);
        db.getWritableDatabase().update(tbl_name, values, null, null);
    }

    public static boolean deleteAllTodoTasks(Activity callerActivity, DatabaseHelper db) {
         String tbl_name = callerActivity.getResources()
                .getString(R.string.db_tbl_todotask);

        // With a null where clause SQLiteDatabase.delete removes every row and returns the count
        // removed, so an already empty table also yields true.
        int iRet = db.getWritableDatabase().delete(tbl_name, null, null);

        return (iRet >= 0);
    }

    public static boolean deleteTodoTask(long i_todoTask_id, Activity callerActivity, DatabaseHelper db) {

        String tbl_name = callerActivity.getResources()
                .getString(R.string.db_tbl_todotask);

        // The id column is named here as the literal _id rather than through a resource, so this
        // delete only works while the table's key column keeps that name.
        String where_clause = "_id = ?";
        String[] where_clause_values = { i_todoTask_id+"" };

        long iRet = db.getWritableDatabase().delete(tbl_name, where_clause, where_clause_values);

        return true;
    }

    public static boolean deleteExpiredTodoTasks(Activity callerActivity, DatabaseHelper db) {
        boolean bHasBeenDeleted = false;

        String tbl_name = callerActivity.getResources()
                .getString(R.string.db_tbl_todotask);

        //Done tasks that are more than 2 years old need periodic deletion
        Calendar oneyearAgo = Calendar.getInstance();
        // Builds the cutoff as midnight plus five seconds of today's date two years back;
        // milliseconds keep the current value. Run at 15:20, the cutoff is 00:00:05 on the same
        // calendar day two years earlier.
        oneyearAgo.set(Calendar.SECOND, 5);
        oneyearAgo.set(Calendar.HOUR_OF_DAY, 0);
        oneyearAgo.set(Calendar.MINUTE, 0);
        oneyearAgo.add(Calendar.YEAR, -2);

        /*
            Delete all done tasks without a reservation that were due more than two years ago
            and all tasks linked to a reservation whose record link has been reset
        */
        String where_clause =
                "( " + callerActivity.getResources().getString(R.string.tc_todotask_rsv_id) + " == ?" +
                        " AND " + callerActivity.getResources().getString(R.string.tc_todotask_due_ts) + " < ?" +
                        " AND " + callerActivity.getResources().getString(R.string.tc_todotask_done) + " = ? ) " +
                        "OR ( " + callerActivity.getResources().getString(R.string.tc_todotask_rsv_id) + " <> ? " +
                        "AND " + callerActivity.getResources().getString(R.string.tc_rdb_id) + " = ? )";

        // The five placeholders bind in clause order: -1 for the reservation id, the cutoff in
        // milliseconds, 1 for done, -1 for the second reservation-id test and -1 for the record
        // link.
        String[] where_clause_values ={-1+"",oneyearAgo.getTimeInMillis()+"",1+"",-1+"",-1+""};

        long iRet = db.getWritableDatabase().delete(tbl_name, where_clause, where_clause_values);


        // The result is true only when the combined delete removed exactly one row; removing none
        // or several both give false.
        bHasBeenDeleted = (iRet==1);

        return bHasBeenDeleted;
    }

    /**
     * Returns one serialized string per task in cursor order, or null when the query yields no
     * cursor or no rows. This differs from getAllTodoTasks, which returns an empty list.
     */
    public static ArrayList<String> exportTodoTasks(Activity callerActivity, DatabaseHelper db) {
        ArrayList<String> todotasks = new ArrayList<>();
        PendingRow rec;

        String tbl_name = callerActivity.getResources()
                .getString(R.string.db_tbl_todotask);

        // The delimiter joins the two header markers and appears only in the header of the first
        // entry.
        String delimiter = callerActivity.getResources()
                .getString(R.string.a17f);



        // Only ids are queried here; each full row is re-read through getTodoTaskValues, so
        // exporting n tasks runs n + 1 queries.
        String[] projection = { callerActivity.getResources()
                .getString(R.string.tc_id) };

        Cursor public_rsv_c = db.getReadableDatabase().query(
                tbl_name,
                projection,
                null,
                null,
                null,
                null,
                null,
                null
        );

        // These resource markers frame each field and entry, and importTodoTask must use the same
        // lt and gt values to recognize the field tags.
        String lt = callerActivity.getResources().getString(R.string.lt);
        String ltt =  callerActivity.getResources().getString(R.string.ltt);
        String nlt = callerActivity.getResources().getString(R.string.nlt);
        String nltt = callerActivity.getResources().getString(R.string.nltt);
        String gt = callerActivity.getResources().getString(R.string.gt);
        String dr = callerActivity.getResources().getString(R.string.dr);
        String ndr = callerActivity.getResources().getString(R.string.ndr);

        int iIndex = 0;

        // Only the first exported entry carries the header
        String strFolder = ltt+delimiter+nltt;
        // An empty table falls to the else branch and yields null rather than an empty list.
        if (public_rsv_c != null && public_rsv_c.moveToFirst()) {
            while (true)
            {
                Long photo_rec_id = public_rsv_c.getLong(public_rsv_c.getColumnIndex(
                        callerActivity.getResources().getString(R.string.tc_id)));

                // Each entry opens with the dr marker followed by the task id, so the id travels
                // outside the numbered fields.
                strFolder += dr+photo_rec_id+gt;
                ContentValues todotask = getTodoTaskValues(photo_rec_id,callerActivity,db);
                long due_ts = todotask.getAsLong(callerActivity.getResources().getString(R.string.tc_todotask_due_ts));
                if(due_ts == -1) {
                    long rel_rsv_id = todotask.getAsLong(callerActivity.getResources().getString(R.string.tc_todotask_subitem_id));
                }

                rec = new PendingRow(photo_rec_id, todotask);

                // Field numbers 0 to 10 map to due time, reservation id, subitem id, subitem type,
                // done flag, done time, title, description, progress, creation time and reminder
                // mode. importTodoTask relies on this exact numbering.
                strFolder += lt + "0" + gt +
                        BackupRestorer.encodeBase64(rec.getValues().getAsLong(callerActivity.getResources()
                                .getString(R.string.tc_todotask_due_ts))+"") +
                        nlt + "0" + gt;

                strFolder += lt + "1" + gt +
                        BackupRestorer.encodeBase64(rec.getValues().getAsLong(callerActivity.getResources()
                                .getString(R.string.tc_todotask_rsv_id))+"") +
                        nlt + "1" + gt;

                strFolder += lt + "2" + gt +
                        BackupRestorer.encodeBase64(rec.getValues().getAsLong(callerActivity.getResources()
                                .getString(R.string.tc_todotask_subitem_id))+"") +
                        nlt + "2" + gt;

                strFolder += lt + "3" + gt +
                        BackupRestorer.encodeBase64(rec.getValues().getAsInteger(callerActivity.getResources()
                                .getString(R.string.tc_todotask_subitem_type))+"") +
                        nlt + "3" + gt;

                strFolder += lt + "4" + gt +
                        BackupRestorer.encodeBase64(rec.getValues().getAsInteger(callerActivity.getResources()
                                .getString(R.string.tc_todotask_done))+"") +
                        nlt + "4" + gt;

                strFolder += lt + "5" + gt +
                        BackupRestorer.encodeBase64(rec.getValues().getAsLong(callerActivity.getResources()
                        .getString(R.string.tc_todotask_done_ts))+"") +
                        nlt + "5" + gt;

                // String fields go through +"" before encoding, so a SQL NULL title reads as Java
                // null and is exported as the four-letter text null.
                strFolder += lt + "6" + gt +
                        BackupRestorer.encodeBase64(rec.getValues().getAsString(callerActivity.getResources()
                                .getString(R.string.tc_todotask_title))+"") +
                        nlt + "6" + gt;

                strFolder += lt + "7" + gt +
                        BackupRestorer.encodeBase64(rec.getValues().getAsString(callerActivity.getResources()
                                .getString(R.string.tc_todotask_desc))+"") +
                        nlt + "7" + gt;

                strFolder += lt + "8" + gt +
                        BackupRestorer.encodeBase64(rec.getValues().getAsString(callerActivity.getResources()
                                .getString(R.string.tc_todotask_progress))+"") +
                        nlt + "8" + gt;

                strFolder += lt + "9" + gt +
                        BackupRestorer.encodeBase64(rec.getValues().getAsLong(callerActivity.getResources()
                                .getString(R.string.tc_create_ts))+"") +
                        nlt + "9" + gt;

                strFolder += lt + "10" + gt +
                        BackupRestorer.encodeBase64(rec.getValues().getAsInteger(callerActivity.getResources()
                                .getString(R.string.tc_todotask_reminder_mode))+"") +
                        nlt + "10" + gt;

                // ndr closes the entry; a task produces one list element holding all eleven
                // fields.
                strFolder += ndr;

                todotasks.add(iIndex,strFolder);
                iIndex++;
                // After the first task the buffer starts empty, so later entries begin directly
                // with the dr marker and the task id.
                strFolder = "";

                // The loop ends when moveToNext fails after the last row; moveToFirst above
                // guarantees the body runs at least once.
                if(!public_rsv_c.moveToNext())
                {
                    break;
                }

            }
        }
        else
        {
            todotasks = null;
        }

        if(public_rsv_c !=null)
        {
            // The cursor is closed on both the filled and the null-result paths.
            public_rsv_c.close();
            public_rsv_c = null;
        }

        return todotasks;
    }

    /**
     * Looks up a single task by id and returns its columns, including the creation time, keyed by
     * the resource column names. Returns null when no row has that id or the query gives no
     * cursor.
     */
    public static ContentValues getTodoTaskValues(long i_photo_rec_id, Context context, DatabaseHelper db) {

        ContentValues values = new ContentValues();

        String tbl_name = context.getResources()
                .getString(R.string.db_tbl_todotask);

        // Selecting every column lets each value below be read by name, which is why the Range
        // lint check is suppressed.
        String[] projection = { "*" };

        String where_clause =
                context.getResources().getString(R.string.tc_id) + " = ?";

        String[] where_clause_values = { ""+i_photo_rec_id };

        Cursor public_rsv_c = db.getReadableDatabase().query(
                tbl_name,
                projection,
                where_clause,
                where_clause_values,
                null,
                null,
                null,
                null
        );

        if(public_rsv_c !=null)
        {
            if (public_rsv_c.moveToFirst()) {

                    // Numeric columns are read with getLong or getInt to match the getAsLong and
                    // getAsInteger calls that exportTodoTasks uses on the result.
                    values.put(context.getResources()
                                    .getString(R.string.tc_todotask_due_ts),
                            public_rsv_c.getLong(
                                    public_rsv_c.getColumnIndex(
                                            context.getResources().getString(R.string.tc_todotask_due_ts)))
                    );

                    values.put(context.getResources()
                                    .getString(R.string.tc_todotask_reminder_mode),
                            public_rsv_c.getInt(
                                    public_rsv_c.getColumnIndex(
                                            context.getResources().getString(R.string.tc_todotask_reminder_mode)))
                    );

                    values.put(context.getResources()
                                    .getString(R.string.tc_todotask_rsv_id),
                            public_rsv_c.getLong(
                                    public_rsv_c.getColumnIndex(
                                            context.getResources().getString(R.string.tc_todotask_rsv_id)))
                    );


                    values.put(context.getResources()
                                    .getString(R.string.tc_todotask_subitem_id),
                            public_rsv_c.getLong(
                                    public_rsv_c.getColumnIndex(
                                            context.getResources().getString(R.string.tc_todotask_subitem_id)))
                    );


                    values.put(context.getResources()
                                    .getString(R.string.tc_todotask_subitem_type),
                            public_rsv_c.getInt(
                                    public_rsv_c.getColumnIndex(
                                            context.getResources().getString(R.string.tc_todotask_subitem_type)))
                    );


                    values.put(context.getResources()
                                    .getString(R.string.tc_todotask_done),
                            public_rsv_c.getInt(
                                    public_rsv_c.getColumnIndex(
                                            context.getResources().getString(R.string.tc_todotask_done)))
                    );

                    values.put(context.getResources()
                                    .getString(R.string.tc_todotask_done_ts),
                            public_rsv_c.getLong(
                                    public_rsv_c.getColumnIndex(
                                            context.getResources().getString(R.string.tc_todotask_done_ts)))
                    );

                    values.put(context.getResources()
                                    .getString(R.string.tc_todotask_title),
                            public_rsv_c.getString(
                                    public_rsv_c.getColumnIndex(
                                            context.getResources().getString(R.string.tc_todotask_title)))
                    );

                    values.put(context.getResources()
                                    .getString(R.string.tc_todotask_desc),
                            public_rsv_c.getString(
                                    public_rsv_c.getColumnIndex(
                                            context.getResources().getString(R.string.tc_todotask_desc)))
                    );

                // Progress is stored and returned as a string, not a number, and the export path
                // encodes it that way.
                values.put(context.getResources()
                                .getString(R.string.tc_todotask_progress),
                        public_rsv_c.getString(
                                public_rsv_c.getColumnIndex(
                                        context.getResources().getString(R.string.tc_todotask_progress))));


                values.put(context.getResources()
                                .getString(R.string.tc_create_ts),
                        public_rsv_c.getLong(
                                public_rsv_c.getColumnIndex(
                                        context.getResources().getString(R.string.tc_create_ts)))
                );
            } else {
                // No matching row yields null, so callers must check for it before reading keys.
                values = null;
            }
        } else {
            values = null;
        }

        if(public_rsv_c !=null)
        {
            public_rsv_c.close();
            public_rsv_c = null;
        }

        return values;
    }

    /**
     * Builds one reminder entry per open task whose alarm time is still ahead, ordered by due
     * time. Returns an empty list, never null, when nothing qualifies.
     */
    public static ArrayList<android.content.ContentValues> getPendingReminders(Context context, DatabaseHelper db) {

        ArrayList<ContentValues> remindersList = new ArrayList<>();

        String tbl_name = context.getResources()
                .getString(R.string.db_tbl_todotask);

        String[] projection = {
                context.getResources().getString(R.string.tc_id),
                context.getResources().getString(R.string.tc_todotask_due_ts),
                context.getResources().getString(R.string.tc_todotask_done_ts),
                context.getResources().getString(R.string.tc_todotask_reminder_mode)
            };

        // Selects tasks whose done time is still -1, whose reminder mode is not -1, and whose due
        // date is not before the start of the current day.
        String where_clause =
                context.getResources().getString(R.string.tc_todotask_done_ts) + " == ? " +
                " AND ( " + context.getResources().getString(R.string.tc_todotask_reminder_mode) + " <> ? " +
                " ) AND (" +
                "   DATETIME(" + context.getResources().getString(R.string.tc_todotask_due_ts)+"/1000,'unixepoch','localtime')  >= DATETIME('now', 'start of day') " +
                ")";

        // Both placeholders are -1: the first marks a task not yet done and the second excludes
        // tasks with no reminder.
        String[] where_clause_values = {-1+"",-1+""};

        // Sorting by due time without a direction gives ascending order, so the earliest reminders
        // come first in the list.
        String sortOrder = context.getResources().getString(R.string.tc_todotask_due_ts);

        Cursor public_rsv_c = db.getWritableDatabase().query(
                tbl_name,
                projection,
                where_clause,
                where_clause_values,
                null,
                null,
                sortOrder,
                null
        );

        int remindersCounter = 0;
        if(public_rsv_c !=null)
        {
            if(public_rsv_c.moveToFirst()) {
                // One calendar is reused for every row; it is reset each time because
                // computeAlarmTime leaves it moved to the alarm time.
                Calendar newCal = Calendar.getInstance();
                newCal.set(Calendar.SECOND, 0);
                newCal.set(Calendar.MILLISECOND, 0);
                // Now is read once, so every row is compared against the same instant even if the
                // loop runs slowly.
                long currentTs = System.currentTimeMillis();
                do {
                    Long todoTask_id = public_rsv_c.getLong(
                                public_rsv_c.getColumnIndex(
                                        context.getResources().getString(R.string.tc_id))
                            );

                    // Set calendar to due date time
                    newCal.setTimeInMillis(public_rsv_c.getLong(public_rsv_c.getColumnIndex(
                                            context.getResources().getString(R.string.tc_todotask_due_ts)))
                    );
                    // Truncating to the minute here matches the truncation inside
                    // computeAlarmTime, so the alarm lands on a whole minute.
                    newCal.set(Calendar.SECOND, 0);
                    newCal.set(Calendar.MILLISECOND, 0);
                    long dueTs = newCal.getTimeInMillis();

                    // Compute alarm time
                    long alarmTs = computeAlarmTime(newCal, public_rsv_c.getInt(
                            public_rsv_c.getColumnIndex(
                                    context.getResources().getString(R.string.tc_todotask_reminder_mode))
                    ));

                    // Only add if the alarm time is in the future
                    if (alarmTs > currentTs + 1000) { // Add 1 second buffer
                        ContentValues tValues = new ContentValues();
                        tValues.put(context.getString(R.string.tc_rmd_parent_id), todoTask_id);
                        // Every entry built here carries reminder type 3 and a last-fired time of
                        // 0, alongside the task id and alarm time.
                        tValues.put(context.getString(R.string.tc_rmd_type), 3);
                        tValues.put(context.getString(R.string.tc_rmd_ts), alarmTs);
                        tValues.put(context.getString(R.string.tc_rmd_lastfired_ts), 0L);
                        // The counter always equals the list size, so adding at that index appends
                        // and keeps the due-time order.
                        remindersList.add(remindersCounter,tValues);
                        remindersCounter++;
                    }
                } while (public_rsv_c.moveToNext());
            }
        }

        if(public_rsv_c !=null)
        {
            public_rsv_c.close();
            public_rsv_c = null;
        }
        return remindersList;
    }

    /**
     * Returns every task as a PendingRow, in ascending due-time order, with the same keys as
     * getTodoTaskValues. An empty table gives an empty list, not null.
     */
    public static ArrayList<PendingRow> getAllTodoTasks(Activity callerActivity, DatabaseHelper db){


        String tbl_name = callerActivity.getResources()
                .getString(R.string.db_tbl_todotask);

        String[] projection = {"*"};

        // Backticks quote the column name as an identifier, so the sort works even if the resource
        // name were a reserved word.
        String sortOrder = "`" +
                callerActivity.getResources().getString(R.string.tc_todotask_due_ts) +
                "` ASC";

        Cursor public_rsv_c = db.getWritableDatabase().query(
                tbl_name,
                projection,
                null,
                null,
                null,
                null,
                sortOrder,
                null
        );

        ArrayList<PendingRow> photosRecords = new ArrayList<>();
        int i=0;
        if(public_rsv_c !=null )
        {
            if(public_rsv_c.moveToFirst()) {

                do {
                    Long todoTask_id = public_rsv_c.getLong(
                            public_rsv_c.getColumnIndex(
                                    callerActivity.getResources().getString(R.string.tc_id))
                    );


                    // A new ContentValues per row keeps rows independent; reusing one object would
                    // make every PendingRow share the last row's values.
                    ContentValues values = new ContentValues();

                    values.put(callerActivity.getResources()
                                    .getString(R.string.tc_todotask_due_ts),
                            public_rsv_c.getLong(
                                    public_rsv_c.getColumnIndex(
                                            callerActivity.getResources().getString(R.string.tc_todotask_due_ts)))
                    );

                    values.put(callerActivity.getResources()
                                    .getString(R.string.tc_todotask_reminder_mode),
                            public_rsv_c.getInt(
                                    public_rsv_c.getColumnIndex(
                                            callerActivity.getResources().getString(R.string.tc_todotask_reminder_mode)))
                    );

                    values.put(callerActivity.getResources()
                                    .getString(R.string.tc_todotask_rsv_id),
                            public_rsv_c.getLong(
                                    public_rsv_c.getColumnIndex(
                                            callerActivity.getResources().getString(R.string.tc_todotask_rsv_id)))
                    );


                    values.put(callerActivity.getResources()
                                    .getString(R.string.tc_todotask_subitem_id),
                            public_rsv_c.getLong(
                                    public_rsv_c.getColumnIndex(
                                            callerActivity.getResources().getString(R.string.tc_todotask_subitem_id)))
                    );


                    values.put(callerActivity.getResources()
                                    .getString(R.string.tc_todotask_subitem_type),
                            public_rsv_c.getInt(
                                    public_rsv_c.getColumnIndex(
                                            callerActivity.getResources().getString(R.string.tc_todotask_subitem_type)))
                    );


                    values.put(callerActivity.getResources()
                                    .getString(R.string.tc_todotask_done),
                            public_rsv_c.getInt(
                                    public_rsv_c.getColumnIndex(
                                            callerActivity.getResources().getString(R.string.tc_todotask_done)))
                    );

                    values.put(callerActivity.getResources()
                                    .getString(R.string.tc_todotask_done_ts),
                            public_rsv_c.getLong(
                                    public_rsv_c.getColumnIndex(
                                            callerActivity.getResources().getString(R.string.tc_todotask_done_ts)))
                    );

                    values.put(callerActivity.getResources()
                                    .getString(R.string.tc_todotask_title),
                            public_rsv_c.getString(
                                    public_rsv_c.getColumnIndex(
                                            callerActivity.getResources().getString(R.string.tc_todotask_title)))
                    );

                    values.put(callerActivity.getResources()
                                    .getString(R.string.tc_todotask_desc),
                            public_rsv_c.getString(
                                    public_rsv_c.getColumnIndex(
                                            callerActivity.getResources().getString(R.string.tc_todotask_desc)))
                    );

                    values.put(callerActivity.getResources()
                                    .getString(R.string.tc_todotask_progress),
                            public_rsv_c.getString(
                                    public_rsv_c.getColumnIndex(
                                            callerActivity.getResources().getString(R.string.tc_todotask_progress)))
                    );


                    values.put(callerActivity.getResources()
                                    .getString(R.string.tc_create_ts),
                            public_rsv_c.getLong(
                                    public_rsv_c.getColumnIndex(
                                            callerActivity.getResources().getString(R.string.tc_create_ts)))
                    );


                    // PendingRow pairs the row id with its values; the id is not also stored
                    // inside the ContentValues.
                    PendingRow image_item = new PendingRow(todoTask_id,values);
                    photosRecords.add(i, image_item);
                    i++;

                } while (public_rsv_c.moveToNext());
            }

        }

        if(public_rsv_c != null)
        {
            public_rsv_c.close();
            public_rsv_c = null;

        }
        return photosRecords;
    }

    public static long insertTodoTask(ContentValues values, Activity callerActivity, DatabaseHelper db) {
        String tbl_name = callerActivity.getResources()
                .getString(R.string.db_tbl_todotask);

        // insertOrThrow raises SQLException on failure instead of returning -1, so a failed insert
        // propagates to the caller, including importTodoTask. On success it returns the new row
        // id.
        long todoTaskId = db.getWritableDatabase().insertOrThrow(
                tbl_name,
                null,
                values);

        return todoTaskId;

    }

    /**
     * The running import count becomes the task's row id, so restored tasks get ids from the
     * caller's counter rather than their exported ids.
     */
    public static void importTodoTask(Activity callerActivity, DatabaseHelper db, long importedtodotasksCount, String[] todotaskVal, boolean bLog) {

        long todotask_id = importedtodotasksCount;
        ContentValues tValues = new ContentValues();

        String lt = callerActivity.getResources().getString(R.string.lt);
        String gt = callerActivity.getResources().getString(R.string.gt);

        try {
            tValues.put(callerActivity.getResources().getString(R.string.tc_id),todotask_id);

            // Each element holds one tagged field, and elements may come in any order. An element
            // whose tag matches none of the eleven numbers is ignored, and its column is left out
            // of the insert.
            for(String todoTaskValI : todotaskVal) {

                if(todoTaskValI.startsWith(lt+"0"+gt)) {
                    // The value is everything after the first '>' in the element up to its end,
                    // decoded from Base64. The Long constructor then parses it as decimal, so the
                    // exported text null for a numeric field throws here.
                    tValues.put(callerActivity.getResources()
                                    .getString(R.string.tc_todotask_due_ts),
                            new Long(BackupRestorer.decodeBase64(todoTaskValI.substring(todoTaskValI.indexOf(">") + 1, (todoTaskValI.length())))));
                } else if(todoTaskValI.startsWith(lt+"1"+gt)) {
                    tValues.put(callerActivity.getResources()
                                    .getString(R.string.tc_todotask_rsv_id),
                            new Long(BackupRestorer.decodeBase64(todoTaskValI.substring(todoTaskValI.indexOf(">") + 1, (todoTaskValI.length())))));
                } else if(todoTaskValI.startsWith(lt+"2"+gt)) {
                    tValues.put(callerActivity.getResources()
                                    .getString(R.string.tc_todotask_subitem_id),
                            new Long(BackupRestorer.decodeBase64(todoTaskValI.substring(todoTaskValI.indexOf(">") + 1, (todoTaskValI.length())))));
                } else if(todoTaskValI.startsWith(lt+"3"+gt)) {
                    tValues.put(callerActivity.getResources()
                                    .getString(R.string.tc_todotask_subitem_type),
                            new Integer(BackupRestorer.decodeBase64(todoTaskValI.substring(todoTaskValI.indexOf(">") + 1, (todoTaskValI.length())))));
                } else if(todoTaskValI.startsWith(lt+"4"+gt)) {
                    tValues.put(callerActivity.getResources()
                                    .getString(R.string.tc_todotask_done),
                            new Integer(BackupRestorer.decodeBase64(todoTaskValI.substring(todoTaskValI.indexOf(">") + 1, (todoTaskValI.length())))));
                } else if(todoTaskValI.startsWith(lt+"5"+gt)) {
                    tValues.put(callerActivity.getResources()
                                    .getString(R.string.tc_todotask_done_ts),
                            new Long((BackupRestorer.decodeBase64(todoTaskValI.substring(todoTaskValI.indexOf(">") + 1, (todoTaskValI.length()))))));
                } else if(todoTaskValI.startsWith(lt+"6"+gt)) {
                    // Text fields are stored as decoded, so a title exported from SQL NULL comes
                    // back as the literal text null rather than NULL.
                    tValues.put(callerActivity.getResources()
                                    .getString(R.string.tc_todotask_title),
                            BackupRestorer.decodeBase64(todoTaskValI.substring(todoTaskValI.indexOf(">") + 1, (todoTaskValI.length()))));
                } else if(todoTaskValI.startsWith(lt+"7"+gt)) {
                    tValues.put(callerActivity.getResources()
                                    .getString(R.string.tc_todotask_desc),
                            BackupRestorer.decodeBase64(todoTaskValI.substring(todoTaskValI.indexOf(">") + 1, (todoTaskValI.length()))));
                } else if(todoTaskValI.startsWith(lt+"8"+gt)) {
                    tValues.put(callerActivity.getResources()
                                    .getString(R.string.tc_todotask_progress),
                            BackupRestorer.decodeBase64(todoTaskValI.substring(todoTaskValI.indexOf(">") + 1, (todoTaskValI.length()))));
                } else if(todoTaskValI.startsWith(lt+"9"+gt)) {
                    tValues.put(callerActivity.getResources()
                                    .getString(R.string.tc_create_ts),
                            new Long((BackupRestorer.decodeBase64(todoTaskValI.substring(todoTaskValI.indexOf(">") + 1, (todoTaskValI.length()))))));
                } else if(todoTaskValI.startsWith(lt+"10"+gt)) {
                    tValues.put(callerActivity.getResources()
                                    .getString(R.string.tc_todotask_reminder_mode),
                            new Integer(BackupRestorer.decodeBase64(todoTaskValI.substring(todoTaskValI.indexOf(">") + 1, (todoTaskValI.length())))));
                }
            }
        } catch(Exception e) {
            // Any decoding or number-parsing failure drops the whole task, and no partial row is
            // inserted.
            tValues = null;
        }

        if(tValues != null) {
            // The insert runs outside the try block, so database errors from insertOrThrow reach
            // the caller instead of being swallowed.
            insertTodoTask(tValues, callerActivity, db);
        }
    }

    /**
     * Returns {task id, due time} of the first task matching the given reservation and subitem
     * ids, or {-1, -1} when none match.
     */
    public static long[] findTodoTaskIds(long private_rsv_table_id, long public_rsv_table_id, long due_date_ts, Activity callerActivity, DatabaseHelper db) {
        long[] todask_ids = new long[] {-1,-1};

        String tbl_name = callerActivity.getResources()
                .getString(R.string.db_tbl_todotask);

        String[] projection = {"*"};

        String where_clause =
                callerActivity.getResources().getString(R.string.tc_todotask_rsv_id) + " = ? AND " +
                        callerActivity.getResources().getString(R.string.tc_todotask_subitem_id) + " = ?";

        String[] where_clause_values = { ""+private_rsv_table_id , ""+public_rsv_table_id};

        // A subitem id of -1 matches on the two ids alone, ignoring due_date_ts. Any other subitem
        // id also requires an exact due-time match, so reservation 5, subitem 9 and due time 1000
        // only find a row stored with that same due time.
        if(public_rsv_table_id != -1) {
            where_clause =
                    callerActivity.getResources().getString(R.string.tc_todotask_rsv_id) + " = ? AND " +
                            callerActivity.getResources().getString(R.string.tc_todotask_subitem_id) + " = ? AND " +
                            callerActivity.getResources().getString(R.string.tc_todotask_due_ts) + " = ?";

            where_clause_values = new String[] { ""+private_rsv_table_id , ""+public_rsv_table_id, ""+due_date_ts};
        }


        Cursor public_rsv_c = db.getReadableDatabase().query(
                tbl_name,
                projection,
                where_clause,
                where_clause_values,
                null,
                null,
                null,
                null
        );

        if(public_rsv_c !=null)
        {
            // If several rows match, only the first one the query returns is used, and there is no
            // ORDER BY to make that choice predictable.
            if (public_rsv_c.moveToFirst()) {
                todask_ids[0] = public_rsv_c.getLong(
                        public_rsv_c.getColumnIndex(callerActivity.getResources().getString(R.string.tc_id))
                );
                todask_ids[1] = public_rsv_c.getLong(
                        public_rsv_c.getColumnIndex(callerActivity.getResources().getString(R.string.tc_todotask_due_ts))
                );
            }
        }

        if(public_rsv_c != null)
        {
            public_rsv_c.close();
            public_rsv_c = null;
        }

        return todask_ids;
    }

    public static boolean updateTodoTask(long i_todoHead_id, ContentValues values, Activity callerActivity, DatabaseHelper db) {
        String tbl_name = callerActivity.getResources()
                .getString(R.string.db_tbl_todotask);


        // Only the columns present in values are changed; the row is found by the literal _id
        // column, like deleteTodoTask.
        String where_clause = "_id = ?";
        String[] where_clause_values = {""+i_todoHead_id};
        int iRet = db.getWritableDatabase().update(
                tbl_name, values, where_clause, where_clause_values
        );

        return true;
    }
}
