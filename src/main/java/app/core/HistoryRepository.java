package app.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Static access to the table named by R.string.db_tbl_history. Every column name comes from a
 * string resource, so those values must match the table schema. The synchronized methods share the
 * HistoryRepository class lock. deleteAll, serializeAll and restoreEntry do not take that lock
 * themselves.
 */
public class HistoryRepository {

    /**
     * With a null where clause, delete removes every row and returns the number removed. An
     * already empty table still returns true, since 0 >= 0. This method is not synchronized,
     * unlike deleteById.
     */
    public static boolean deleteAll(Activity activity, DatabaseHelper db){
        // delete
        String table = activity.getResources().getString(R.string.db_tbl_history);
        // delete all rows
        int result = db.getWritableDatabase().delete(table,null,null);

        return result >= 0;
    }

    /**
     * Returns true whether or not a row with this id existed. The where clause names the literal
     * column _id, not the tc_id resource.
     */
    public static synchronized boolean deleteById(long id, Activity activity, DatabaseHelper db){
		// delete
		String table = activity.getResources().getString(R.string.db_tbl_history);
        // where clause
        String where = "_id = ?";
        String[] whereArgs = {""+id};
        // delete row
        db.getWritableDatabase().delete(table, where, whereArgs);

		return true;
	}

    /**
     * Returns one serialized string per history row, in query order. The first string also carries
     * entryStartText. When the table has no rows or the cursor is null, the result is null rather
     * than an empty list. Each row costs a second query through getValuesById.
     */
    public static ArrayList<String> serializeAll(Activity activity, DatabaseHelper db) {
        // result list
        ArrayList<String> pResult = null;

        // get table
        String table = activity.getResources().getString(R.string.db_tbl_history);
        // send query
        String[] cols = {activity.getResources().getString(R.string.tc_id)};

        // Only the id column is fetched here. The other columns are read per row by getValuesById.
        Cursor c = db.getReadableDatabase().query(table, cols, null, null, null, null, null, null);

        String xmlNewLine = activity.getResources().getString(R.string.a40f);
        // init item value separators
        String serialItemStart = activity.getResources().getString(R.string.lt);
        String serialItemEnd = activity.getResources().getString(R.string.nlt);
        String serialItemEnd2 = activity.getResources().getString(R.string.gt);
        // init serial item main separators
        String serialEntryStart = activity.getResources().getString(R.string.dr);
        String serialEntryEnd = activity.getResources().getString(R.string.ndr);
        // init entry start text - include new line
        String entryStartText = activity.getResources().getString(R.string.ltt)+xmlNewLine+activity.getResources().getString(R.string.nltt);

        // holder for entries
        String entries = "";

        // check we have results
        if(c != null && c.moveToFirst()){

            // create list
            pResult = new ArrayList<>();

            int count = 0;
            // iterate through the rows
            do{
                // get entry id
                Long dateCreated = c.getLong(
                        c.getColumnIndex(activity.getResources()
                                .getString(R.string.tc_id)));

                // start entry (append to existing entry text)
                entries += entryStartText;
                // append item id
                entries += serialEntryStart + dateCreated + serialItemEnd2;

                // dateCreated holds the row's tc_id value. It is written after serialEntryStart,
                // comes back to restoreEntry as itemDate, and is reinserted as the id.
                ContentValues v = getValuesById(dateCreated, activity, db);
                PendingRow r = new PendingRow(dateCreated, v);

                // loop through fields
                for (int i=0; i < 23; i++) {
                    // open tag
                    entries += serialItemStart+""+i+serialItemEnd2;
                    // add value
                    switch (i){
                        // Field index i is the tag number restoreEntry matches on, so the
                        // index-to-column mapping must stay identical in both methods. For i = 3
                        // the output is lt+"3"+gt, the encoded value, then nlt+"3"+gt.
                        case 0:
                            // A missing value goes through +"" as the text "null" before encoding.
                            // restoreEntry then fails Long.valueOf, Integer.valueOf or
                            // Double.valueOf on it and drops the whole entry. Text columns restore
                            // the word itself.
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsLong(activity.getResources().getString(R.string.tc_hist_complete_ts))+"");
                            break;
                        case 1:
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsString(activity.getResources().getString(R.string.tc_hist_title))+"");
                            break;
                        case 2:
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsLong(activity.getResources().getString(R.string.tc_hist_td_due_ts))+"");
                            break;
                        case 3:
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsString(activity.getResources().getString(R.string.tc_hist_rsv_grp_name))+"");
                            break;
                        case 4:
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsLong(activity.getResources().getString(R.string.tc_hist_rsv_from_ts))+"");
                            break;
                        case 5:
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsLong(activity.getResources().getString(R.string.tc_hist_rsv_to_ts))+"");
                            break;
                        case 6:
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsString(activity.getResources().getString(R.string.tc_hist_rsv_dur))+"");
                            break;
                        case 7:
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsString(activity.getResources().getString(R.string.tc_hist_desc))+"");
                            break;
                        case 8:
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsString(activity.getResources().getString(R.string.tc_hist_progress))+"");
                            break;
                        case 9:
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsString(activity.getResources().getString(R.string.tc_hist_closing_comment))+"");
                            break;
                        case 10:
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsString(activity.getResources().getString(R.string.tc_hist_rsv_participants_text))+"");
                            break;
                        case 11:
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsString(activity.getResources().getString(R.string.tc_hist_rsv_services_text))+"");
                            break;
                        case 12:
                            // getValuesById holds the payment columns as Double. getAsString gives
                            // the Double's text, for example 12.5 becomes "12.5", which
                            // restoreEntry reads back with Double.valueOf.
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsString(activity.getResources().getString(R.string.tc_hist_rsv_paymentTotal))+"");
                            break;
                        case 13:
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsString(activity.getResources().getString(R.string.tc_hist_rsv_paymentDiscount))+"");
                            break;
                        case 14:
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsString(activity.getResources().getString(R.string.tc_hist_rsv_paymentAdvance))+"");
                            break;
                        case 15:
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsString(activity.getResources().getString(R.string.tc_hist_rsv_paymentDeposit))+"");
                            break;
                        case 16:
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsString(activity.getResources().getString(R.string.tc_hist_rsv_paymentUnit))+"");
                            break;
                        case 17:
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsString(activity.getResources().getString(R.string.tc_hist_rsv_employee_text))+"");
                            break;
                        case 18:
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsString(activity.getResources().getString(R.string.tc_hist_rsv_resource_text))+"");
                            break;
                        case 19:
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsInteger(activity.getResources().getString(R.string.tc_hist_rsv_adults_cnt))+"");
                            break;
                        case 20:
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsInteger(activity.getResources().getString(R.string.tc_hist_rsv_children_cnt))+"");
                            break;
                        case 21:
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsDouble(activity.getResources().getString(R.string.tc_hist_rsv_loc_lat))+"");
                            break;
                        case 22:
                            entries += BackupRestorer.encodeBase64(r.getValues()
                                    .getAsDouble(activity.getResources().getString(R.string.tc_hist_rsv_loc_lon))+"");
                            break;
                    }
                    // close tag
                    entries += serialItemEnd+""+i+serialItemEnd2;
                }

                // end entry
                entries += serialEntryEnd;

                // count always equals the list size, so this appends. The order of the strings
                // follows the cursor.
                pResult.add(count, entries);
                // reset entries
                entries = "";
                // start text only precedes the first entry
                entryStartText = "";

                // increment count
                count++;

            } while (c.moveToNext());
        }

        // close cursor
        if(c != null) {c.close();}
        return pResult;
    }

    /**
     * Returns null rather than empty values when no row matches the id. Only the first matching
     * row is read. Payment and location columns come out as Double, and the two counts as Integer.
     */
    public static synchronized ContentValues getValuesById(long id, Context c, DatabaseHelper db){
		// result values
		ContentValues pResult = new ContentValues();

		// get table
		String table = c.getResources().getString(R.string.db_tbl_history);
		// send query
		String[] cols = {"*"};
		// add selection
		String cancat = c.getResources().getString(R.string.tc_id)+" = ?";
		// params
		String[] params = {""+id};

		Cursor cursor = db.getWritableDatabase().query(table, cols, cancat, params, null, null, null, null);

		// check we have results
		if(cursor != null && cursor.moveToFirst()){
			// add values
            pResult.put(c.getResources().getString(R.string.tc_hist_complete_ts), cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_complete_ts))));
            pResult.put(c.getResources().getString(R.string.tc_hist_title), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_title))));
            pResult.put(c.getResources().getString(R.string.tc_hist_td_due_ts), cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_td_due_ts))));
            pResult.put(c.getResources().getString(R.string.tc_hist_rsv_grp_name), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_grp_name))));
            pResult.put(c.getResources().getString(R.string.tc_hist_rsv_from_ts), cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_from_ts))));
            pResult.put(c.getResources().getString(R.string.tc_hist_rsv_to_ts), cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_to_ts))));
            pResult.put(c.getResources().getString(R.string.tc_hist_rsv_dur), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_dur))));
            pResult.put(c.getResources().getString(R.string.tc_hist_desc), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_desc))));
            pResult.put(c.getResources().getString(R.string.tc_hist_progress), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_progress))));
            pResult.put(c.getResources().getString(R.string.tc_hist_closing_comment), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_closing_comment))));
            pResult.put(c.getResources().getString(R.string.tc_hist_rsv_participants_text), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_participants_text))));
            pResult.put(c.getResources().getString(R.string.tc_hist_rsv_services_text), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_services_text))));
            pResult.put(c.getResources().getString(R.string.tc_hist_rsv_paymentTotal), cursor.getDouble(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_paymentTotal))));
            pResult.put(c.getResources().getString(R.string.tc_hist_rsv_paymentDiscount), cursor.getDouble(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_paymentDiscount))));
            pResult.put(c.getResources().getString(R.string.tc_hist_rsv_paymentAdvance), cursor.getDouble(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_paymentAdvance))));
            pResult.put(c.getResources().getString(R.string.tc_hist_rsv_paymentDeposit), cursor.getDouble(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_paymentDeposit))));
            pResult.put(c.getResources().getString(R.string.tc_hist_rsv_paymentUnit), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_paymentUnit))));
            pResult.put(c.getResources().getString(R.string.tc_hist_rsv_employee_text), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_employee_text))));
            pResult.put(c.getResources().getString(R.string.tc_hist_rsv_resource_text), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_resource_text))));
            pResult.put(c.getResources().getString(R.string.tc_hist_rsv_adults_cnt), cursor.getInt(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_adults_cnt))));
            pResult.put(c.getResources().getString(R.string.tc_hist_rsv_children_cnt), cursor.getInt(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_children_cnt))));
            pResult.put(c.getResources().getString(R.string.tc_hist_rsv_loc_lat), cursor.getDouble(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_loc_lat))));
            pResult.put(c.getResources().getString(R.string.tc_hist_rsv_loc_lon), cursor.getDouble(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_loc_lon))));
		} else {
			// reset result
			pResult = null;
		}

		// close cursor
		if(cursor != null) {cursor.close();}
		return pResult;
	}

    /**
     * Always returns a list, never null. The list is empty when the cursor is null or no row
     * passes the time window and rsvFilter.
     */
    public static synchronized ArrayList<PendingRow> loadRecent(Context c, DatabaseHelper db, int timeLimit, int rsvFilter) {
        // result list
        ArrayList<PendingRow> pResult = new ArrayList<>();
        // get table
        String table = c.getResources().getString(R.string.db_tbl_history);
        // columns
        String[] cols = {"*"};
        // add selection
        String cancat = "("+c.getResources().getString(R.string.tc_hist_rsv_from_ts)+" > ? )" +
                " |  ( "+c.getResources().getString(R.string.tc_hist_td_due_ts)+" > ? )";

        // calc time
        Calendar cc = Calendar.getInstance();
        // The cutoff is today at 23:59:00. MILLISECOND is not reset, so the cutoff keeps the
        // current time's milliseconds (0 to 999).
        cc.set(Calendar.SECOND, 0);
        cc.set(Calendar.HOUR_OF_DAY, 23);
        cc.set(Calendar.MINUTE, 59);

        // timeLimit 1, 2, 3 and 4 step back 1, 3, 7 and 31 days. For example, 2 on a Friday gives
        // Tuesday 23:59:00, so rows from Wednesday on pass. Any other value keeps today at
        // 23:59:00, so only rows later than tonight pass.
        switch (timeLimit){
            case 1:cc.add(Calendar.DAY_OF_YEAR, -1);break;
            case 2:cc.add(Calendar.DAY_OF_YEAR, -3);break;
            case 3:cc.add(Calendar.DAY_OF_YEAR, -7);break;
            case 4:cc.add(Calendar.DAY_OF_YEAR, -31);break;
            // Calendar months are zero-based, so this is 1 February 1970, keeping the 23:59:00 set
            // above. Any timestamp after that passes.
            case 5:cc.set(1970,1,1);break;
        }

        // params
        String[] params = {""+cc.getTimeInMillis(), ""+cc.getTimeInMillis()};

        // sort by sum of from and due time, descending
        String sort = c.getResources().getString(R.string.tc_hist_rsv_from_ts)+" + "
                +c.getResources().getString(R.string.tc_hist_td_due_ts)+" DESC";

        // SQLite comparisons yield 0 or 1, so the bitwise | in the selection is nonzero exactly
        // when either comparison holds. A row passes if its from time or its due time is after the
        // cutoff. Rows sort by from plus due, descending, so a row with from = -1 sorts by its due
        // time minus one.
        Cursor cursor = db.getWritableDatabase().query(table, cols, cancat, params, null, null, sort, null);

        // check we have results
        if(cursor != null && cursor.moveToFirst()){
            int count = 0;
            // iterate through the rows
            do {

                // A from time of -1 marks a row with no reservation. rsvFilter 1 keeps only rows
                // with a reservation, 2 keeps only rows without one, and any other value keeps
                // all.
                long fromTs = cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_from_ts)));

                // filter 1 skips entries without rsv
                if(!(rsvFilter == 1 && fromTs == -1)){
                    // filter 2 skips entries with rsv
                    if(!(rsvFilter == 2 && fromTs != -1)){
                        // get id for this entry
                        Long id = new Long(cursor.getLong(cursor.getColumnIndex(c
                                .getResources()
                                .getString(R.string.tc_id))));

                        // This copies the same 23 columns, with the same types, as getValuesById.
                        // When adding a column, keep both lists and the field indexes in
                        // serializeAll and restoreEntry in step.
                        ContentValues cv = new ContentValues();
                        // fill values from cursor
                        cv.put(c.getResources().getString(R.string.tc_hist_complete_ts), cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_complete_ts))));
                        cv.put(c.getResources().getString(R.string.tc_hist_title), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_title))));
                        cv.put(c.getResources().getString(R.string.tc_hist_td_due_ts), cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_td_due_ts))));
                        cv.put(c.getResources().getString(R.string.tc_hist_rsv_grp_name), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_grp_name))));
                        cv.put(c.getResources().getString(R.string.tc_hist_rsv_from_ts), cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_from_ts))));
                        cv.put(c.getResources().getString(R.string.tc_hist_rsv_to_ts), cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_to_ts))));
                        cv.put(c.getResources().getString(R.string.tc_hist_rsv_dur), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_dur))));
                        cv.put(c.getResources().getString(R.string.tc_hist_desc), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_desc))));
                        cv.put(c.getResources().getString(R.string.tc_hist_progress), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_progress))));
                        cv.put(c.getResources().getString(R.string.tc_hist_closing_comment), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_closing_comment))));
                        cv.put(c.getResources().getString(R.string.tc_hist_rsv_participants_text), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_participants_text))));
                        cv.put(c.getResources().getString(R.string.tc_hist_rsv_services_text), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_services_text))));
                        cv.put(c.getResources().getString(R.string.tc_hist_rsv_paymentTotal), cursor.getDouble(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_paymentTotal))));
                        cv.put(c.getResources().getString(R.string.tc_hist_rsv_paymentDiscount), cursor.getDouble(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_paymentDiscount))));
                        cv.put(c.getResources().getString(R.string.tc_hist_rsv_paymentAdvance), cursor.getDouble(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_paymentAdvance))));
                        cv.put(c.getResources().getString(R.string.tc_hist_rsv_paymentDeposit), cursor.getDouble(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_paymentDeposit))));
                        cv.put(c.getResources().getString(R.string.tc_hist_rsv_paymentUnit), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_paymentUnit))));
                        cv.put(c.getResources().getString(R.string.tc_hist_rsv_employee_text), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_employee_text))));
                        cv.put(c.getResources().getString(R.string.tc_hist_rsv_resource_text), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_resource_text))));
                        cv.put(c.getResources().getString(R.string.tc_hist_rsv_adults_cnt), cursor.getInt(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_adults_cnt))));
                        cv.put(c.getResources().getString(R.string.tc_hist_rsv_children_cnt), cursor.getInt(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_children_cnt))));
                        cv.put(c.getResources().getString(R.string.tc_hist_rsv_loc_lat), cursor.getDouble(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_loc_lat))));
                        cv.put(c.getResources().getString(R.string.tc_hist_rsv_loc_lon), cursor.getDouble(cursor.getColumnIndex(c.getResources().getString(R.string.tc_hist_rsv_loc_lon))));

                        PendingRow pr = new PendingRow(id, cv);

                        // count always equals the list size here, so add(count, pr) appends in
                        // cursor order.
                        pResult.add(count, pr);

                        // increment count
                        count++;
                    }
                }

            } while (cursor.moveToNext());
        }

        // close cursor
        if(cursor != null) {cursor.close();}
        return pResult;
    }


    /**
     *
     * @param values entry values
     *
     * @param c context
     * @return row id of the inserted entry
     */
    public static synchronized long insert(ContentValues values, Context c, DatabaseHelper db){
		// get table
		String table = c.getResources().getString(R.string.db_tbl_history);
		/* insert */
		return db.getWritableDatabase().insertOrThrow(table,null,values);
	}

    /**
     * s holds the lines of one entry. A line whose prefix is lineOpen, a field index from 0 to 22
     * and lineClose sets that column. Lines matching no tag are ignored, and a tag that never
     * appears leaves its column unset. itemDate is stored as tc_id, so the restored row keeps the
     * serialized id.
     */
    public static void restoreEntry(Activity a, DatabaseHelper db, long itemDate, String[] s){
        // entry values
        ContentValues cv = new ContentValues();

        String lineOpen = a.getResources().getString(R.string.lt);
        String lineClose = a.getResources().getString(R.string.gt);

        // any parse error drops the whole entry
        try {

            // The id is put first so every restored row carries it, whichever field lines follow.
            cv.put(a.getResources().getString(R.string.tc_id),itemDate);

            // The value is everything after the first '>' in the line. It is base64-decoded, then
            // parsed as Long, Integer or Double for the numeric columns and kept as text for the
            // rest. When a tag repeats, the later line wins.
            for(String line : s){

                // case - completion time
                if(line.startsWith(lineOpen+"0"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_complete_ts), Long.valueOf(BackupRestorer.decodeBase64(line.substring(line.indexOf(">")+1, line.length()))));
                }
                // title
                else if(line.startsWith(lineOpen+"1"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_title), BackupRestorer.decodeBase64(line.substring(line.indexOf(">")+1, line.length())));
                }
                // due date
                else if(line.startsWith(lineOpen+"2"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_td_due_ts), Long.valueOf(BackupRestorer.decodeBase64(line.substring(line.indexOf(">")+1, line.length()))));
                }
                // group name
                else if(line.startsWith(lineOpen+"3"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_rsv_grp_name), BackupRestorer.decodeBase64(line.substring(line.indexOf(">")+1, line.length())));
                }
                // from date
                else if(line.startsWith(lineOpen+"4"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_rsv_from_ts), Long.valueOf(BackupRestorer.decodeBase64(line.substring(line.indexOf(">")+1, line.length()))));
                }
                // to date
                else if(line.startsWith(lineOpen+"5"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_rsv_to_ts), Long.valueOf(BackupRestorer.decodeBase64(line.substring(line.indexOf(">")+1, line.length()))));
                }
                // duration
                else if(line.startsWith(lineOpen+"6"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_rsv_dur), BackupRestorer.decodeBase64(line.substring(line.indexOf(">")+1, line.length())));
                }
                // description
                else if(line.startsWith(lineOpen+"7"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_desc), BackupRestorer.decodeBase64(line.substring(line.indexOf(">")+1, line.length())));
                }
                // progress
                else if(line.startsWith(lineOpen+"8"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_progress), BackupRestorer.decodeBase64(line.substring(line.indexOf(">")+1, line.length())));
                }
                // closing comment
                else if(line.startsWith(lineOpen+"9"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_closing_comment), BackupRestorer.decodeBase64(line.substring(line.indexOf(">")+1, line.length())));
                }
                // participants
                else if(line.startsWith(lineOpen+"10"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_rsv_participants_text), BackupRestorer.decodeBase64(line.substring(line.indexOf(">")+1, line.length())));
                }
                // services
                else if(line.startsWith(lineOpen+"11"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_rsv_services_text), BackupRestorer.decodeBase64(line.substring(line.indexOf(">")+1, line.length())));
                }
                // payment total
                else if(line.startsWith(lineOpen+"12"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_rsv_paymentTotal), Double.valueOf(BackupRestorer.decodeBase64(line.substring(line.indexOf(">")+1, line.length()))));
                }
                // payment discount
                else if(line.startsWith(lineOpen+"13"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_rsv_paymentDiscount), Double.valueOf(BackupRestorer.decodeBase64(line.substring(line.indexOf(">")+1, line.length()))));
                }
                // payment advance
                else if(line.startsWith(lineOpen+"14"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_rsv_paymentAdvance), Double.valueOf(BackupRestorer.decodeBase64(line.substring(line.indexOf(">")+1, line.length()))));
                }
                // payment deposit
                else if(line.startsWith(lineOpen+"15"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_rsv_paymentDeposit), Double.valueOf(BackupRestorer.decodeBase64(line.substring(line.indexOf(">")+1, line.length()))));
                }
                // payment unit
                else if(line.startsWith(lineOpen+"16"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_rsv_paymentUnit), BackupRestorer.decodeBase64(line.substring(line.indexOf(">")+1, line.length())));
                }
                // employee
                else if(line.startsWith(lineOpen+"17"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_rsv_employee_text), BackupRestorer.decodeBase64(line.substring(line.indexOf(">")+1, line.length())));
                }
                // resource
                else if(line.startsWith(lineOpen+"18"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_rsv_resource_text), BackupRestorer.decodeBase64(line.substring(line.indexOf(">")+1, line.length())));
                }
                // adults count
                else if(line.startsWith(lineOpen+"19"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_rsv_adults_cnt), Integer.valueOf(BackupRestorer
                            .decodeBase64(line.substring(line.indexOf(">")+1, line.length()))));
                }
                // children count
                else if(line.startsWith(lineOpen+"20"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_rsv_children_cnt), Integer.valueOf(BackupRestorer
                            .decodeBase64(line.substring(line.indexOf(">")+1, line.length()))));

                }
                // latitude
                else if(line.startsWith(lineOpen+"21"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_rsv_loc_lat), Double.valueOf(BackupRestorer
                            .decodeBase64(line.substring(line.indexOf(">")+1, line.length()))));

                }
                // longitude
                else if(line.startsWith(lineOpen+"22"+lineClose)){
                    // save
                    cv.put(a.getResources().getString(R.string.tc_hist_rsv_loc_lon), Double.valueOf(BackupRestorer
                            .decodeBase64(line.substring(line.indexOf(">")+1, line.length()))));

                }

            }

        } catch(Exception e){cv = null;}

        // The insert sits outside the try. A failing insertOrThrow therefore reaches the caller as
        // an exception, while a parse failure only skips this entry without notice.
        if(cv != null) {
            // insert entry
            HistoryRepository.insert(cv, a, db);
        }
    }


    /**
     * Returns true whether or not a row matched. Only the columns present in values are changed.
     */
    public static synchronized boolean update2(long id, ContentValues values, Activity a, DatabaseHelper db){
		// update table
		String table = a.getResources().getString(R.string.db_tbl_history);
        // where clause
        String where = "_id = ?";
        String[] whereArgs = {""+id};
        // update row
        db.getWritableDatabase().update(table, values, where, whereArgs);

		return true;
	}
}
