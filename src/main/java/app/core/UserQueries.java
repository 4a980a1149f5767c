/*
 * Reads user rows from the app's SQLite user table, with table and column names taken from string
 * resources. loadUserValues opens its own DatabaseHelper, fetches a single row by _id and returns
 * its fields as ContentValues keyed by column name, or null when no row matches. listUserNames
 * uses a helper supplied by the caller and returns every user as one pipe-separated string, sorted
 * by surname followed by name.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import gmin.app.reservations.hr2g.free.R;

public class UserQueries {

  /**
   * Copies eight columns, all except _id, into the result: group and phonebook ids as ints and the
   * rest as strings. The cursor and the helper created here are both closed before returning,
   * including when the result is null.
   */
  public static ContentValues loadUserValues(Context appContext, long userId) {
    ContentValues cvUser = new ContentValues();
    SQLiteOpenHelper oDb = new DatabaseHelper(appContext);
    String tbl = appContext.getResources().getString(R.string.db_tbl_user);

		String group = null;
		String having = null;
		
		// The projection has nine entries, and _id is selected as well as the eight copied
		// columns.
		String[] fields = new String[9];
		fields[0] = "_id";
		fields[1] = appContext.getResources().getString(R.string.tc_user_group_id);
		fields[2] = appContext.getResources().getString(R.string.tc_user_phonebook_id);
		fields[3] = appContext.getResources().getString(R.string.tc_user_name);
		fields[4] = appContext.getResources().getString(R.string.tc_user_surname);
		fields[5] = appContext.getResources().getString(R.string.tc_user_tel_no);
		fields[6] = appContext.getResources().getString(R.string.tc_user_email);
		fields[7] = appContext.getResources().getString(R.string.tc_user_address);
		fields[8] = appContext.getResources().getString(R.string.tc_user_note);

		String where = "_id = ?";
		// userId is passed as a bind argument for the "?" placeholder, not concatenated into the
		// SQL.
		String[] selArgs = {String.valueOf(userId)};
		Cursor cursor = oDb.getReadableDatabase().query(tbl, fields, where, selArgs, group, having, null, null);
		if (cursor != null  &&  cursor.moveToFirst()) {
			cvUser.put(appContext.getResources().getString(R.string.tc_user_group_id), 			cursor.getInt(cursor.getColumnIndex(appContext.getResources().getString(R.string.tc_user_group_id))));
			cvUser.put(appContext.getResources().getString(R.string.tc_user_phonebook_id), 			cursor.getInt(cursor.getColumnIndex(appContext.getResources().getString(R.string.tc_user_phonebook_id))));
			cvUser.put(appContext.getResources().getString(R.string.tc_user_name), 					cursor.getString(cursor.getColumnIndex(appContext.getResources().getString(R.string.tc_user_name))));
			cvUser.put(appContext.getResources().getString(R.string.tc_user_surname), 				cursor.getString(cursor.getColumnIndex(appContext.getResources().getString(R.string.tc_user_surname))));
			cvUser.put(appContext.getResources().getString(R.string.tc_user_tel_no),	 			cursor.getString(cursor.getColumnIndex(appContext.getResources().getString(R.string.tc_user_tel_no))));
			cvUser.put(appContext.getResources().getString(R.string.tc_user_email), 				cursor.getString(cursor.getColumnIndex(appContext.getResources().getString(R.string.tc_user_email))));
			cvUser.put(appContext.getResources().getString(R.string.tc_user_address), 				cursor.getString(cursor.getColumnIndex(appContext.getResources().getString(R.string.tc_user_address))));
			cvUser.put(appContext.getResources().getString(R.string.tc_user_note), 					cursor.getString(cursor.getColumnIndex(appContext.getResources().getString(R.string.tc_user_note))));
		} else cvUser = null;
		// close the cursor and db to release resources
		if (cursor != null) {
			cursor.close();
		}
		oDb.close();
    
		return cvUser;
	}

  /**
   * Returns one string per user in the form "id|surname|name|tel|groupId " with a trailing space,
   * e.g. id 7, surname "B", name "A", tel "12", group 3 → "7|B|A|12|3 ". Returns null when the
   * table is empty. The helper is not closed here; the caller keeps ownership.
   */
  public static String[] listUserNames(Context appContext, DatabaseHelper oDb) {

		String table = appContext.getResources().getString(R.string.db_tbl_user);
		String alias = "_id";
		String surnameTCN = appContext.getResources().getString(R.string.tc_user_surname);
		String nameTCN = appContext.getResources().getString(R.string.tc_user_name);
		String tel1TCN = appContext.getResources().getString(R.string.tc_user_tel_no);
		String orderBy = appContext.getResources().getString(R.string.tc_user_name) + "," + appContext.getResources().getString(R.string.tc_user_surname);
		
		// name_s is surname concatenated directly with name. In SQLite, || with a NULL operand
		// yields NULL, so a user missing either part gets a NULL key and sorts first.
		String query = "select  " +
				alias + "," + appContext.getResources().getString(R.string.tc_user_group_id) +","+
						nameTCN + "," + surnameTCN + "," + tel1TCN + ","+
						"("+ surnameTCN + "||" + nameTCN + ") as name_s" +
				" from " + table +
				" order by name_s";

		SQLiteDatabase db = oDb.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		String[] ua = null;
		if (cursor != null  &&  cursor.moveToFirst()) {
			Long IdVal = new Long(0);
			// The array is sized to the row count and filled by cursor position 0..count-1, so its
			// order matches the query's order.
			ua = new String[cursor.getCount()];
			do {
				// A NULL column comes back from getString as null, which Java string concatenation
				// writes as the text "null".
				ua[cursor.getPosition()] = cursor.getLong(cursor.getColumnIndex(alias)) 
						+ "|" 
						+ cursor.getString(cursor.getColumnIndex(appContext.getResources().getString(R.string.tc_user_surname)))
						+ "|" 
						+ cursor.getString(cursor.getColumnIndex(appContext.getResources().getString(R.string.tc_user_name))) 
						+ "|" 
						+ cursor.getString(cursor.getColumnIndex(appContext.getResources().getString(R.string.tc_user_tel_no)))
						+ "|" 
						+ cursor.getString(cursor.getColumnIndex(appContext.getResources().getString(R.string.tc_user_group_id)))
						+ " "
						;
			} while (cursor.moveToNext());
		}
		// close the cursor to release resources
		if (cursor != null) {
			cursor.close();
		}
		
		return ua;
	}
}
