/*
 * Reads and writes rows of the service table through a DatabaseHelper's writable database, taking
 * the table and column names from string resources. listServices and getServiceValues copy rows
 * into ContentValues. exportServices turns each row into a tagged text record whose field bodies
 * are Base64-encoded, and saveServiceFromStrings decodes such field bodies and inserts the row
 * again. Every method is static and keeps no state, so callers pass the Activity or Context and
 * the helper on each call.
 */
package app.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

public class ServiceStore {

	/**
	 * Deletes every row, since there is no where clause; SQLite's delete returns a count of zero
	 * or more, so the result is true whenever the call returns, not only when rows existed.
	 */
	public static boolean deleteAllServices(Activity activity, DatabaseHelper mDbHelper) {
		String table = activity.getResources().getString(R.string.db_tbl_service);
		int cnt = mDbHelper.getWritableDatabase().delete(table, null, null);
		return (cnt >= 0);
	}

	/**
	 * Deletes the row whose _id equals ref_id; the affected count is not read, so true comes back
	 * even when no row had that id.
	 */
	public static boolean deleteService(long ref_id, Activity activity, DatabaseHelper mDbHelper) {
		String table = activity.getResources().getString(R.string.db_tbl_service);
		String[] idvals = { "" + ref_id };
		mDbHelper.getWritableDatabase().delete(table, "_id = ?", idvals);
		return true;
	}

	/**
	 * Builds one string per service row in cursor order, or returns null when the table is empty
	 * or the query gives no cursor. Each string is dr, the id and gt, then six fields tagged 0 to
	 * 5, each written as lt, tag, gt, Base64 body, nlt, tag, gt, and finally ndr. The text built
	 * from ltt, a21f and nltt prefixes only the first string.
	 */
	public static ArrayList<String> exportServices(Activity activity, DatabaseHelper mDbHelper) {

		ArrayList<String> rList = new ArrayList<>();
		String table = activity.getResources().getString(R.string.db_tbl_service);
		String a21f = activity.getResources().getString(R.string.a21f);
		// Only ids are selected here; the field values come from a separate query per row.
		String selectionCols[] = { activity.getResources().getString(R.string.tc_id) };
		Cursor cur = mDbHelper.getWritableDatabase().query(table, selectionCols, null, null, null, null, null, null);
		
		String lt = activity.getResources().getString(R.string.lt);
		String nlt = activity.getResources().getString(R.string.nlt);
		String gt = activity.getResources().getString(R.string.gt);
		String dr = activity.getResources().getString(R.string.dr);
		String ndr = activity.getResources().getString(R.string.ndr);

		String header = activity.getResources().getString(R.string.ltt) + a21f + activity.getResources().getString(R.string.nltt);
		if (cur != null && cur.moveToFirst()) {
			int idx = 0;
			do {
				String strDump = header;
				// Get Row Index
				int rwi = cur.getColumnIndex(activity.getResources().getString(R.string.tc_id));
				long rowIds = Long.valueOf(cur.getLong(rwi));
				strDump += dr + rowIds + gt;
				
				// getServiceValues runs a second query for this id, so an export makes one extra
				// query for each row.
				ContentValues values = ServiceStore.getServiceValues(rowIds, activity, mDbHelper);
				PendingRow prow = new PendingRow(rowIds, values);

				// 0 name
				strDump += lt + 0 + gt + BackupRestorer.encodeBase64("" + prow.getValues().getAsString(activity.getResources().getString(R.string.tc_srvc_name))) + nlt + 0 + gt;
				// 1 note
				strDump += lt + 1 + gt + BackupRestorer.encodeBase64("" + prow.getValues().getAsString(activity.getResources().getString(R.string.tc_srvc_note))) + nlt + 1 + gt;
				// 2 is default
				strDump += lt + 2 + gt + BackupRestorer.encodeBase64(prow.getValues().getAsInteger(activity.getResources().getString(R.string.tc_srvc_is_default)) + "") + nlt + 2 + gt;
				// 3 enabled
				strDump += lt + 3 + gt + BackupRestorer.encodeBase64(prow.getValues().getAsInteger(activity.getResources().getString(R.string.tc_srvc_enabled)) + "") + nlt + 3 + gt;
				// 4 default duration
				strDump += lt + 4 + gt + BackupRestorer.encodeBase64(prow.getValues().getAsInteger(activity.getResources().getString(R.string.tc_srvc_def_dur_mins)) + "") + nlt + 4 + gt;
				// 5 price
				strDump += lt + 5 + gt + BackupRestorer.encodeBase64(prow.getValues().getAsDouble(activity.getResources().getString(R.string.tc_srvc_price)) + "") + nlt + 5 + gt;
				strDump += ndr;
				
				// idx counts up from 0, so adding at idx appends in cursor order.
				rList.add(idx++, strDump);
				// the header only precedes the first row
				header = "";
			} while (cur.moveToNext());
		} else {
			// Callers must handle null here, unlike listServices, which returns an empty list.
			rList = null;
		}
		if (cur != null)
			cur.close();
		return rList;
	}

	/**
	 * Reads all columns of the row with this id and copies the name, note, is-default, enabled,
	 * default duration and price into a new ContentValues; the id itself is not copied. When no
	 * row matches, the result is empty rather than null.
	 */
	public static ContentValues getServiceValues(long id, Context context, DatabaseHelper mDbHelper) {
		ContentValues cv = new ContentValues();
		String table = context.getResources().getString(R.string.db_tbl_service);
		String selectionCols[] = { "*" };
		String selection = context.getResources().getString(R.string.tc_id) + " = ?";
		String[] selectionArgs = { id + "" };
		Cursor cur = mDbHelper.getWritableDatabase().query(table, selectionCols, selection, selectionArgs, null, null, null, null);
		if (cur != null && cur.moveToFirst()) {
			int namei = cur.getColumnIndex(context.getResources().getString(R.string.tc_srvc_name));
			cv.put(context.getResources().getString(R.string.tc_srvc_name), cur.getString(namei));
			namei = cur.getColumnIndex(context.getResources().getString(R.string.tc_srvc_note));
			cv.put(context.getResources().getString(R.string.tc_srvc_note), cur.getString(namei));
			namei = cur.getColumnIndex(context.getResources().getString(R.string.tc_srvc_is_default));
			cv.put(context.getResources().getString(R.string.tc_srvc_is_default), Integer.valueOf(cur.getInt(namei)));
			namei = cur.getColumnIndex(context.getResources().getString(R.string.tc_srvc_enabled));
			cv.put(context.getResources().getString(R.string.tc_srvc_enabled), Integer.valueOf(cur.getInt(namei)));
			namei = cur.getColumnIndex(context.getResources().getString(R.string.tc_srvc_def_dur_mins));
			cv.put(context.getResources().getString(R.string.tc_srvc_def_dur_mins), Integer.valueOf(cur.getInt(namei)));
			namei = cur.getColumnIndex(context.getResources().getString(R.string.tc_srvc_price));
			cv.put(context.getResources().getString(R.string.tc_srvc_price), Double.valueOf(cur.getDouble(namei)));
		}
		if (cur != null)
			cur.close();
		return cv;
	}

	/**
	 * Returns every service as a PendingRow of id plus name, is-default, enabled, price and
	 * default duration, ordered by name; the note column is not selected. An empty table gives an
	 * empty list, never null.
	 */
	public static ArrayList<PendingRow> listServices(Activity activity, DatabaseHelper mDbHelper) {
		ArrayList<PendingRow> rList = new ArrayList<>();
		String table = activity.getResources().getString(R.string.db_tbl_service);
		String selectionCols[] = { activity.getResources().getString(R.string.tc_id), activity.getResources().getString(R.string.tc_srvc_name), activity.getResources().getString(R.string.tc_srvc_is_default),
				activity.getResources().getString(R.string.tc_srvc_enabled), activity.getResources().getString(R.string.tc_srvc_price), activity.getResources().getString(R.string.tc_srvc_def_dur_mins) };
		// COLLATE NOCASE makes SQLite compare ASCII letters without regard to case, so "apple" and
		// "Apple" sort together.
		String orderBy = activity.getResources().getString(R.string.tc_srvc_name) + " COLLATE NOCASE";
		Cursor cur = mDbHelper.getWritableDatabase().query(table, selectionCols, null, null, null, null, orderBy, null);
		if (cur != null && cur.moveToFirst()) {
			int idx = 0;
			do {
				// Get Row Index rid
				int idi = cur.getColumnIndex(activity.getResources().getString(R.string.tc_id));
				Long rid = new Long(cur.getLong(idi));

				ContentValues values = new ContentValues();
				int namei = cur.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_name));
				values.put(activity.getResources().getString(R.string.tc_srvc_name), cur.getString(namei));
				namei = cur.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_is_default));
				values.put(activity.getResources().getString(R.string.tc_srvc_is_default), Integer.valueOf(cur.getInt(namei)));
				namei = cur.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_enabled));
				values.put(activity.getResources().getString(R.string.tc_srvc_enabled), Integer.valueOf(cur.getInt(namei)));
				namei = cur.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_price));
				values.put(activity.getResources().getString(R.string.tc_srvc_price), Double.valueOf(cur.getDouble(namei)));
				namei = cur.getColumnIndex(activity.getResources().getString(R.string.tc_srvc_def_dur_mins));
				values.put(activity.getResources().getString(R.string.tc_srvc_def_dur_mins), Integer.valueOf(cur.getInt(namei)));

				PendingRow prow = new PendingRow(rid, values);
				rList.add(idx++, prow);
			} while (cur.moveToNext());
		}
		if (cur != null)
			cur.close();
		return rList;
	}

	/**
	 * Returns the new row id; insertOrThrow throws an SQLException on failure instead of returning
	 * -1, so the starting value is never returned and errors reach the caller.
	 */
	public static long insertService(ContentValues contentValues, Activity activity, DatabaseHelper mDbHelper) {
		long new_row = -1;
		String table = activity.getResources().getString(R.string.db_tbl_service);
		new_row = mDbHelper.getWritableDatabase().insertOrThrow(table, null, contentValues);
		return new_row;
	}

	/**
	 * Rebuilds one service from its field strings and inserts it under the given id. Each entry is
	 * matched by its lt, tag, gt prefix for tags 0 to 5. Entries with any other prefix are
	 * ignored, and a later entry with the same tag overwrites an earlier one.
	 */
	public static void saveServiceFromStrings(Activity activity, DatabaseHelper mDbHelper, long id, String strValues[], boolean fromBackup) {

		ContentValues values = new ContentValues();
		values.clear();
		String lt = activity.getResources().getString(R.string.lt);
		String gt = activity.getResources().getString(R.string.gt);
		try {
			// The id is stored explicitly, so the inserted row keeps it instead of receiving a
			// newly generated one.
			values.put(activity.getResources().getString(R.string.tc_id), Long.valueOf(id));
			for (String strVal : strValues) {
				if (strVal.startsWith(lt + "0" + gt)) {
					// The text from just after the first '>' to the end of the entry is decoded,
					// so each entry must hold only its opening tag and its encoded body.
					values.put(activity.getResources().getString(R.string.tc_srvc_name), BackupRestorer.decodeBase64(strVal.substring(strVal.indexOf(">") + 1, strVal.length())));
				} else if (strVal.startsWith(lt + "1" + gt)) {
					values.put(activity.getResources().getString(R.string.tc_srvc_note), BackupRestorer.decodeBase64(strVal.substring(strVal.indexOf(">") + 1, strVal.length())));
				} else if (strVal.startsWith(lt + "2" + gt)) {
					// new Integer throws NumberFormatException when the decoded text is not a
					// whole number, for example "1.5", and that sends control to the catch below.
					values.put(activity.getResources().getString(R.string.tc_srvc_is_default), new Integer(BackupRestorer.decodeBase64(strVal.substring(strVal.indexOf(">") + 1, strVal.length()))));
				} else if (strVal.startsWith(lt + "3" + gt)) {
					values.put(activity.getResources().getString(R.string.tc_srvc_enabled), new Integer(BackupRestorer.decodeBase64(strVal.substring(strVal.indexOf(">") + 1, strVal.length()))));
				} else if (strVal.startsWith(lt + "4" + gt)) {
					values.put(activity.getResources().getString(R.string.tc_srvc_def_dur_mins), new Integer(BackupRestorer.decodeBase64(strVal.substring(strVal.indexOf(">") + 1, strVal.length()))));
				} else if (strVal.startsWith(lt + "5" + gt)) {
					values.put(activity.getResources().getString(R.string.tc_srvc_price), new Double(BackupRestorer.decodeBase64(strVal.substring(strVal.indexOf(">") + 1, strVal.length()))));
				}
			}
		} catch (Exception e) {
			// Any failure while decoding or parsing drops the whole service rather than inserting
			// a partial row.
			values = null;
		}
		if (values != null) {
			// The insert is outside the try, so insert errors, such as an id already in the table,
			// reach the caller.
			insertService(values, activity, mDbHelper);
		}
	}

	/**
	 * Writes contentValues onto the row with that _id; the changed-row count is not checked, so
	 * true is returned even when no row matched.
	 */
	public static boolean updateService(long ref_id, ContentValues contentValues, Activity activity, DatabaseHelper mDbHelper) {
		String table = activity.getResources().getString(R.string.db_tbl_service);
		String[] idvals = { "" + ref_id };
		mDbHelper.getWritableDatabase().update(table, contentValues, "_id = ?", idvals);
		return true;
	}
}
