/*
 * Stores and reads the servant table of the app's SQLite database, with every table and column
 * name taken from string resources. Single rows come back as ContentValues, and lists come back as
 * PendingRow objects that pair a row id with its values. exportServants turns each row into a
 * tagged text record whose fields are Base64-encoded, and importServant parses such tags back and
 * inserts the row. The tag digits 0 to 9 must stay matched between exportServants and
 * importServant. setDefaultServant keeps the is_default flag on at most the one row it selects.
 */
package app.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ServantDao {

	/**
	 * Public, mutable static array of sixteen ints; any caller can overwrite its entries, and
	 * every reader then sees the change.
	 */
	public static int[] indexTable = {
		 -1,  6,  0,  11,
		  8,  4, 14,  13,
		  7,  3,  9,   1,
		  2,  5, 12,  10
	};

	/**
	 * Deletes every servant row and reports whether the delete call returned.
	 */
	public static boolean deleteAll(Activity a, DatabaseHelper db) {
		SQLiteDatabase sdb;
		String table;
		int affectedRows;
		boolean success;
		
		table = a.getResources().getString(R.string.db_tbl_servant);
		sdb = db.getWritableDatabase();
		// A null where clause makes SQLiteDatabase.delete remove all rows and return how many it
		// removed.
		affectedRows = sdb.delete(table, null, null);
		// A row count is never negative, so this is true whenever delete returns; a database
		// failure surfaces as an exception instead.
		success = (affectedRows >= 0);
		
		return success;
	}
	
	/**
	 * Returns one export string per servant row, or null (not an empty list) when the table has no
	 * rows or the query gives no cursor.
	 */
	public static ArrayList<String> exportServants(Activity a, DatabaseHelper db) {
		ArrayList<String> servantExport;
		PendingRow photo;
		SQLiteDatabase sdb;
		Cursor c;
		Long idL;
		String table;
		String[] columns;
		String s, sql, lt, nlt, gt, ltt, nltt, dr, ndr;
		String a2f;
		int i;
		
		servantExport = new ArrayList<String>();
		table = a.getResources().getString(R.string.db_tbl_servant);
		a2f = a.getResources().getString(R.string.a2f);
		columns = new String[]{a.getResources().getString(R.string.tc_id)};
		sdb = db.getWritableDatabase();
		// Only ids are queried here; the full row is fetched again per id through getServant, so
		// each exported row costs one extra query.
		c = sdb.query(table, columns, null, null, null, null, null, null);
		
		lt = a.getResources().getString(R.string.lt);
		nlt = a.getResources().getString(R.string.nlt);
		gt = a.getResources().getString(R.string.gt);
		ltt = a.getResources().getString(R.string.ltt);
		nltt = a.getResources().getString(R.string.nltt);
		dr = a.getResources().getString(R.string.dr);
		ndr = a.getResources().getString(R.string.ndr);
		
		i = 0;
		// The header ltt + a2f + nltt is put in front of the first record only, because sql is
		// reset to "" after each row.
		sql = ltt + a2f + nltt;
		
		if (c != null && c.moveToFirst()) {
			do {
				idL = new Long(c.getLong(c.getColumnIndex(a.getResources().getString(R.string.tc_id))));
				// Each record opens with dr + id + gt, so for id 5 it starts dr + "5" + gt.
				sql += dr + idL + gt;
				photo = new PendingRow(idL, getServant(idL, a, db));
				// "" + null yields the text "null", so a missing or non-numeric value is exported
				// as the Base64 of "null", and importServant later fails to parse it.
				s = "" + photo.getValues().getAsInteger(a.getResources().getString(R.string.tc_servant_phonebook_id));
				s = BackupRestorer.encodeBase64(s);
				// Each field is wrapped as lt + tag + gt + Base64 + nlt + tag + gt; tag 0 here is
				// the phonebook id, and importServant maps the same digit back to the same column.
				sql += lt + "0" + gt + s + nlt + "0" + gt;
				s = "" + photo.getValues().getAsString(a.getResources().getString(R.string.tc_servant_surname));
				s = BackupRestorer.encodeBase64(s);
				sql += lt + "1" + gt + s + nlt + "1" + gt;
				s = "" + photo.getValues().getAsString(a.getResources().getString(R.string.tc_servant_name));
				s = BackupRestorer.encodeBase64(s);
				sql += lt + "2" + gt + s + nlt + "2" + gt;
				s = "" + photo.getValues().getAsString(a.getResources().getString(R.string.tc_servant_tel_no));
				s = BackupRestorer.encodeBase64(s);
				sql += lt + "3" + gt + s + nlt + "3" + gt;
				s = "" + photo.getValues().getAsString(a.getResources().getString(R.string.tc_servant_email));
				s = BackupRestorer.encodeBase64(s);
				sql += lt + "4" + gt + s + nlt + "4" + gt;
				s = "" + photo.getValues().getAsString(a.getResources().getString(R.string.tc_servant_note));
				s = BackupRestorer.encodeBase64(s);
				sql += lt + "5" + gt + s + nlt + "5" + gt;
				s = "" + photo.getValues().getAsInteger(a.getResources().getString(R.string.tc_servant_is_default));
				s = BackupRestorer.encodeBase64(s);
				sql += lt + "6" + gt + s + nlt + "6" + gt;
				s = "" + photo.getValues().getAsInteger(a.getResources().getString(R.string.tc_servant_available));
				s = BackupRestorer.encodeBase64(s);
				sql += lt + "7" + gt + s + nlt + "7" + gt;
				s = "" + photo.getValues().getAsInteger(a.getResources().getString(R.string.tc_servant_const_id));
				s = BackupRestorer.encodeBase64(s);
				sql += lt + "8" + gt + s + nlt + "8" + gt;
				s = "" + photo.getValues().getAsInteger(a.getResources().getString(R.string.tc_grp_list_position));
				s = BackupRestorer.encodeBase64(s);
				sql += lt + "9" + gt + s + nlt + "9" + gt;
				// ndr closes the record; one complete record is then added to the list per row.
				sql += ndr;
				// i equals the list size at this point, so add(i, …) appends.
				servantExport.add(i, sql);
				i++;
				sql = "";
			} while(c.moveToNext());
		} else {
			servantExport = null;
		}
		
		if (c != null) {
			c.close();
		}
		
		return servantExport;
	}

	/**
	 * Returns the first row whose is_default column equals 1, or an empty ContentValues (never
	 * null) when no row matches.
	 */
	public static ContentValues getDefaultServant(Context c, DatabaseHelper db) {
		ContentValues cv = new ContentValues();
		String table;
		SQLiteDatabase sdb;
		String[] columns;
		String where;
		String[] args;
		Cursor crs;

		table = c.getResources().getString(R.string.db_tbl_servant);
		sdb = db.getWritableDatabase();
		// All columns are selected, but only id, surname, name, is_default, available and const_id
		// are copied out; unlike getServant, the id is included.
		columns = new String[]{"*"};
		where = c.getResources().getString(R.string.tc_servant_is_default) + " = ?";
		args = new String[]{"1"};
		crs = sdb.query(table, columns, where, args, null, null, null, null);

		if (crs != null && crs.moveToFirst()) {
			cv.put(c.getResources().getString(R.string.tc_id), crs.getLong(crs.getColumnIndex(
				c.getResources().getString(R.string.tc_id))));
			cv.put(c.getResources().getString(R.string.tc_servant_surname), crs.getString(crs.getColumnIndex(
				c.getResources().getString(R.string.tc_servant_surname))));
			cv.put(c.getResources().getString(R.string.tc_servant_name), crs.getString(crs.getColumnIndex(
					c.getResources().getString(R.string.tc_servant_name))));
			cv.put(c.getResources().getString(R.string.tc_servant_is_default), crs.getInt(crs.getColumnIndex(
					c.getResources().getString(R.string.tc_servant_is_default))));
			cv.put(c.getResources().getString(R.string.tc_servant_available), crs.getInt(crs.getColumnIndex(
					c.getResources().getString(R.string.tc_servant_available))));
			cv.put(c.getResources().getString(R.string.tc_servant_const_id), crs.getInt(crs.getColumnIndex(
					c.getResources().getString(R.string.tc_servant_const_id))));
		}
		
		if (crs != null) {
			crs.close();
		}

		return cv;
	}

	/**
	 * Maps a const id to a drawable by comparing it with the integer resources SERVANT1 to
	 * SERVANT15 in order; the first match wins.
	 */
	public static int getServiceIcon(Context c, int const_id) {
		int icon;
		// Any const_id that matches none of the fifteen resources falls back to the service1 icon.
		icon = R.drawable.service1_selector;

		if (const_id == c.getResources().getInteger(R.integer.SERVANT1_CONST_ID)) {
			icon = R.drawable.service1_selector;
		} else if (const_id == c.getResources().getInteger(R.integer.SERVANT2_CONST_ID)) {
			icon = R.drawable.service2_selector;
		} else if (const_id == c.getResources().getInteger(R.integer.SERVANT3_CONST_ID)) {
			icon = R.drawable.service3_selector;
		} else if (const_id == c.getResources().getInteger(R.integer.SERVANT4_CONST_ID)) {
			icon = R.drawable.service4_selector;
		} else if (const_id == c.getResources().getInteger(R.integer.SERVANT5_CONST_ID)) {
			icon = R.drawable.service5_selector;
		} else if (const_id == c.getResources().getInteger(R.integer.SERVANT6_CONST_ID)) {
			icon = R.drawable.service6_selector;
		} else if (const_id == c.getResources().getInteger(R.integer.SERVANT7_CONST_ID)) {
			icon = R.drawable.service7_selector;
		} else if (const_id == c.getResources().getInteger(R.integer.SERVANT8_CONST_ID)) {
			icon = R.drawable.service8_selector;
		} else if (const_id == c.getResources().getInteger(R.integer.SERVANT9_CONST_ID)) {
			icon = R.drawable.service9_selector;
		} else if (const_id == c.getResources().getInteger(R.integer.SERVANT10_CONST_ID)) {
			icon = R.drawable.service10_selector;
		} else if (const_id == c.getResources().getInteger(R.integer.SERVANT11_CONST_ID)) {
			icon = R.drawable.service11_selector;
		} else if (const_id == c.getResources().getInteger(R.integer.SERVANT12_CONST_ID)) {
			icon = R.drawable.service12_selector;
		} else if (const_id == c.getResources().getInteger(R.integer.SERVANT13_CONST_ID)) {
			icon = R.drawable.service13_selector;
		} else if (const_id == c.getResources().getInteger(R.integer.SERVANT14_CONST_ID)) {
			icon = R.drawable.service14_selector;
		} else if (const_id == c.getResources().getInteger(R.integer.SERVANT15_CONST_ID)) {
			icon = R.drawable.service15_selector;
		}

		return icon;
	}

	/**
	 * Builds a map from row id to icon drawable, using getServiceIcon on each row's const_id.
	 */
	public static HashMap<Long, Integer> getIconsByConstId(Context c, DatabaseHelper db) {
		HashMap<Long, Integer> iconMap;
		ArrayList<PendingRow> servants;
		PendingRow record;
		int const_id;

		iconMap = new HashMap<Long, Integer>();
		// loadServants returns an empty list rather than null, so the loop simply runs zero times
		// on an empty table.
		servants = loadServants(c, db);

		for (int i = 0; i < servants.size();i++) {
			record = servants.get(i);

			// const_id is read with Cursor.getInt in loadServants, so it is always present and
			// unboxing cannot hit null.
			const_id = record.getValues().getAsInteger(c.getResources().getString(
				R.string.tc_servant_const_id));
			iconMap.put(record.getId(), new Integer(getServiceIcon(c, const_id)));
		}

		return iconMap;
	}

	/**
	 * Same walk as getIconsByConstId, but the map keeps the raw const_id for each row id.
	 */
	public static HashMap<Long, Integer> getConstIdsById(Context c, DatabaseHelper db) {
		HashMap<Long, Integer> constMap;
		ArrayList<PendingRow> servants;
		PendingRow record;
		int const_id;

		constMap = new HashMap<Long, Integer>();
		servants = loadServants(c, db);

		for (int i = 0; i < servants.size();i++) {
			record = servants.get(i);

			const_id = record.getValues().getAsInteger(c.getResources().getString(
				R.string.tc_servant_const_id));
			constMap.put(record.getId(), new Integer(const_id));
		}

		return constMap;
	}

	/**
	 * Maps each row id to surname followed directly by name with no separator, e.g. "Ab" and "Cd"
	 * give "AbCd".
	 */
	public static HashMap<Long, String> getFullNames(Context c, DatabaseHelper db) {
		HashMap<Long, String> nameMap;
		ArrayList<PendingRow> servants;
		PendingRow record;

		nameMap = new HashMap<Long, String>();
		servants = loadServants(c, db);

		for (int i = 0; i < servants.size();i++) {
			record = servants.get(i);
			// A null surname or name is concatenated as the text "null".
			nameMap.put(record.getId(), record.getValues().getAsString(c.getResources().getString(
				R.string.tc_servant_surname)) + record.getValues().getAsString(
				c.getResources().getString(R.string.tc_servant_name)));
		}

		return nameMap;
	}

	/**
	 * Loads one row by id into ContentValues, or returns null when no row has that id.
	 */
	public static ContentValues getServant(long id, Context c, DatabaseHelper db) {
		ContentValues cv;
		String table;
		SQLiteDatabase sdb;
		String[] columns;
		String where;
		String[] args;
		Cursor crs;

		table = c.getResources().getString(R.string.db_tbl_servant);
		sdb = db.getWritableDatabase();
		columns = new String[]{"*"};
		where = c.getResources().getString(R.string.tc_id) + " = ?";
		// The id is bound as a text argument, which SQLite compares against the integer id column
		// by numeric affinity.
		args = new String[]{"" + id};
		crs = sdb.query(table, columns, where, args, null, null, null, null);
		cv = null;

		if (crs != null && crs.moveToFirst()) {
			// The id itself is not stored in the result; callers already hold it, as
			// exportServants does when it wraps the result in a PendingRow.
			cv = new ContentValues();
			cv.put(c.getResources().getString(R.string.tc_servant_phonebook_id), crs.getInt(
				crs.getColumnIndex(c.getResources().getString(
				R.string.tc_servant_phonebook_id))));
			cv.put(c.getResources().getString(R.string.tc_servant_surname), crs.getString(
				crs.getColumnIndex(c.getResources().getString(
				R.string.tc_servant_surname))));
			cv.put(c.getResources().getString(R.string.tc_servant_name), crs.getString(
				crs.getColumnIndex(c.getResources().getString(
				R.string.tc_servant_name))));
			cv.put(c.getResources().getString(R.string.tc_servant_tel_no), crs.getString(
				crs.getColumnIndex(c.getResources().getString(
				R.string.tc_servant_tel_no))));
			cv.put(c.getResources().getString(R.string.tc_servant_email), crs.getString(
				crs.getColumnIndex(c.getResources().getString(
				R.string.tc_servant_email))));
			cv.put(c.getResources().getString(R.string.tc_servant_note), crs.getString(
				crs.getColumnIndex(c.getResources().getString(
				R.string.tc_servant_note))));
			cv.put(c.getResources().getString(R.string.tc_servant_is_default), crs.getInt(
					crs.getColumnIndex(c.getResources().getString(
					R.string.tc_servant_is_default))));
			cv.put(c.getResources().getString(R.string.tc_servant_available), crs.getInt(
					crs.getColumnIndex(c.getResources().getString(
					R.string.tc_servant_available))));
			cv.put(c.getResources().getString(R.string.tc_servant_const_id), crs.getInt(
					crs.getColumnIndex(c.getResources().getString(
					R.string.tc_servant_const_id))));
			// tc_grp_list_position is included here and is written out by exportServants as tag 9.
			cv.put(c.getResources().getString(R.string.tc_grp_list_position), crs.getInt(
					crs.getColumnIndex(c.getResources().getString(
					R.string.tc_grp_list_position))));
		}
		
		if (crs != null) {
			crs.close();
		}
		
		return cv;
	}

	/**
	 * Returns every row as a PendingRow, sorted, or null when the table is empty; the values cover
	 * all servant columns except the list position.
	 */
	public static ArrayList<PendingRow> listServants(Activity a, DatabaseHelper db) {
		ArrayList<PendingRow> list;
		ContentValues cv;
		PendingRow prcrd;
		SQLiteDatabase sdb;
		Cursor c;
		Long idL;
		String table;
		String[] columns;
		String order;
		int i;
		
		list = new ArrayList<PendingRow>();
		table = a.getResources().getString(R.string.db_tbl_servant);
		columns = new String[]{"*"};
		// COLLATE NOCASE binds only to the last term, so list position, const id and surname sort
		// with the default collation and only name ignores case.
		order = a.getResources().getString(R.string.tc_grp_list_position) + "," +
			a.getResources().getString(R.string.tc_servant_const_id) + "," +
			a.getResources().getString(R.string.tc_servant_surname) + "," +
			a.getResources().getString(R.string.tc_servant_name) + " COLLATE NOCASE";
		sdb = db.getWritableDatabase();
		c = sdb.query(table, columns, null, null, null, null, order, null);
		
		i = 0;
		
		if (c != null && c.moveToFirst()) {
			do {
				idL = new Long(c.getLong(c.getColumnIndex(a.getResources().getString(R.string.tc_id))));
				
				cv = new ContentValues();
				cv.put(a.getResources().getString(R.string.tc_servant_phonebook_id), c.getInt(
					c.getColumnIndex(a.getResources().getString(
					R.string.tc_servant_phonebook_id))));
				cv.put(a.getResources().getString(R.string.tc_servant_surname), c.getString(
					c.getColumnIndex(a.getResources().getString(
					R.string.tc_servant_surname))));
				cv.put(a.getResources().getString(R.string.tc_servant_name), c.getString(
					c.getColumnIndex(a.getResources().getString(
					R.string.tc_servant_name))));
				cv.put(a.getResources().getString(R.string.tc_servant_tel_no), c.getString(
					c.getColumnIndex(a.getResources().getString(
					R.string.tc_servant_tel_no))));
				cv.put(a.getResources().getString(R.string.tc_servant_email), c.getString(
					c.getColumnIndex(a.getResources().getString(
					R.string.tc_servant_email))));
				cv.put(a.getResources().getString(R.string.tc_servant_note), c.getString(
					c.getColumnIndex(a.getResources().getString(
					R.string.tc_servant_note))));
				cv.put(a.getResources().getString(R.string.tc_servant_is_default), c.getInt(
						c.getColumnIndex(a.getResources().getString(
						R.string.tc_servant_is_default))));
				cv.put(a.getResources().getString(R.string.tc_servant_available), c.getInt(
					c.getColumnIndex(a.getResources().getString(
					R.string.tc_servant_available))));
				cv.put(a.getResources().getString(R.string.tc_servant_const_id), c.getInt(
					c.getColumnIndex(a.getResources().getString(
					R.string.tc_servant_const_id))));
				
				// The id comes from the cursor and is kept outside the ContentValues, in the
				// PendingRow.
				prcrd = new PendingRow(idL, cv);
				list.add(i, prcrd);
				i++;
			} while(c.moveToNext());
		} else {
			list = null;
		}
		
		if (c != null) {
			c.close();
		}
		
		return list;
	}

	/**
	 * Like listServants but lighter: only six columns are read, the list position is kept, and an
	 * empty table gives an empty list instead of null.
	 */
	public static ArrayList<PendingRow> loadServants(Context c, DatabaseHelper db) {
		ArrayList<PendingRow> list;
		ContentValues cv;
		PendingRow prcrd;
		SQLiteDatabase sdb;
		Cursor crsPrsn;
		Long idL;
		String table;
		String[] columns;
		String order;
		int i;

		list = new ArrayList<PendingRow>();
		table = c.getResources().getString(R.string.db_tbl_servant);
		columns = new String[] {
			c.getResources().getString(R.string.tc_id),
			c.getResources().getString(R.string.tc_servant_surname),
			c.getResources().getString(R.string.tc_servant_name),
			c.getResources().getString(R.string.tc_servant_const_id),
			c.getResources().getString(R.string.tc_servant_available),
			c.getResources().getString(R.string.tc_grp_list_position)
		};
		// This order matches listServants exactly, so both lists present rows in the same
		// sequence.
		order = c.getResources().getString(R.string.tc_grp_list_position) + "," +
			c.getResources().getString(R.string.tc_servant_const_id) + "," +
			c.getResources().getString(R.string.tc_servant_surname) + "," +
			c.getResources().getString(R.string.tc_servant_name) + " COLLATE NOCASE";
		sdb = db.getWritableDatabase();
		crsPrsn = sdb.query(table, columns, null, null, null, null, order, null);

		i = 0;

		if (crsPrsn != null && crsPrsn.moveToFirst()) {

			do {
				idL = new Long(crsPrsn.getLong(crsPrsn.getColumnIndex(c.getResources().getString(R.string.tc_id))));

				cv = new ContentValues();
				cv.put(c.getResources().getString(R.string.tc_servant_surname), crsPrsn.getString(
					crsPrsn.getColumnIndex(c.getResources().getString(
					R.string.tc_servant_surname))));
				cv.put(c.getResources().getString(R.string.tc_servant_name), crsPrsn.getString(
					crsPrsn.getColumnIndex(c.getResources().getString(
					R.string.tc_servant_name))));
				cv.put(c.getResources().getString(R.string.tc_servant_const_id), crsPrsn.getInt(
					crsPrsn.getColumnIndex(c.getResources().getString(
					R.string.tc_servant_const_id))));
				cv.put(c.getResources().getString(R.string.tc_servant_available), crsPrsn.getInt(
					crsPrsn.getColumnIndex(c.getResources().getString(
					R.string.tc_servant_available))));
				cv.put(c.getResources().getString(R.string.tc_grp_list_position), crsPrsn.getInt(
					crsPrsn.getColumnIndex(c.getResources().getString(
					R.string.tc_grp_list_position))));

				prcrd = new PendingRow(idL, cv);
				list.add(i, prcrd);
				i++;

			} while (crsPrsn.moveToNext());
		}

		if (crsPrsn != null) {
			crsPrsn.close();
		}

		return list;
	}

	/**
	 * Inserts one row and returns its new row id; insertOrThrow raises SQLException on a
	 * constraint or database failure instead of returning -1.
	 */
	public static long insertServant(ContentValues cv, Activity a, DatabaseHelper db) {
		SQLiteDatabase sdb;
		long id;
		String table;

		table = a.getResources().getString(R.string.db_tbl_servant);
		sdb = db.getWritableDatabase();			
		// When cv already carries tc_id, as importServant sets, that value becomes the row id, and
		// an id already in use makes the insert throw.
		id = sdb.insertOrThrow(table, null, cv);

		return id;
	}

	/**
	 * Rebuilds one row from tagged fields and inserts it with the given id; tags 0 to 9 map to the
	 * same columns that exportServants writes.
	 */
	public static void importServant(Activity a, DatabaseHelper db, long id, String[] departImport, boolean preserveIds) {
		ContentValues values;
		String s, t, lt, gt;
		Integer u;

		values = new ContentValues();
		values.clear();
		lt = a.getResources().getString(R.string.lt);
		gt = a.getResources().getString(R.string.gt);

		try {
			// The id is set before parsing, so the inserted row takes this id rather than a new
			// one.
			values.put(a.getResources().getString(R.string.tc_id), id);

			// Each element is matched on its lt + digit + gt prefix; elements with no known tag
			// are ignored, and a repeated tag overwrites the earlier value.
			for (String importString : departImport) {
				if (importString.startsWith(lt + "0" + gt)) {
					s = a.getResources().getString(R.string.tc_servant_phonebook_id);
					// The value is everything after the first '>' character in the element; it is
					// then Base64-decoded, and for numeric fields parsed as an Integer.
					t = importString.substring(importString.indexOf(">") + 1, importString.length());
					t = BackupRestorer.decodeBase64(t);
					// A decoded "null" or any non-numeric text throws NumberFormatException here,
					// which the catch below turns into a skipped row.
					u = new Integer(t);
					values.put(s, u);
				} else if (importString.startsWith(lt + "1" + gt)) {
					s = a.getResources().getString(R.string.tc_servant_surname);
					t = importString.substring(importString.indexOf(">") + 1, importString.length());
					t = BackupRestorer.decodeBase64(t);
					values.put(s, t);
				} else if (importString.startsWith(lt + "2" + gt)) {
					s = a.getResources().getString(R.string.tc_servant_name);
					t = importString.substring(importString.indexOf(">") + 1, importString.length());
					t = BackupRestorer.decodeBase64(t);
					values.put(s, t);
				} else if (importString.startsWith(lt + "3" + gt)) {
					s = a.getResources().getString(R.string.tc_servant_tel_no);
					t = importString.substring(importString.indexOf(">") + 1, importString.length());
					t = BackupRestorer.decodeBase64(t);
					values.put(s, t);
				} else if (importString.startsWith(lt + "4" + gt)) {
					s = a.getResources().getString(R.string.tc_servant_email);
					t = importString.substring(importString.indexOf(">") + 1, importString.length());
					t = BackupRestorer.decodeBase64(t);
					values.put(s, t);
				} else if (importString.startsWith(lt + "5" + gt)) {
					s = a.getResources().getString(R.string.tc_servant_note);
					t = importString.substring(importString.indexOf(">") + 1, importString.length());
					t = BackupRestorer.decodeBase64(t);
					values.put(s, t);
				} else if (importString.startsWith(lt + "6" + gt)) {
					s = a.getResources().getString(R.string.tc_servant_is_default);
					t = importString.substring(importString.indexOf(">") + 1, importString.length());
					t = BackupRestorer.decodeBase64(t);
					u = new Integer(t);
					values.put(s, u);
				} else if (importString.startsWith(lt + "7" + gt)) {
					s = a.getResources().getString(R.string.tc_servant_available);
					t = importString.substring(importString.indexOf(">") + 1, importString.length());
					t = BackupRestorer.decodeBase64(t);
					u = new Integer(t);
					values.put(s, u);
				} else if (importString.startsWith(lt + "8" + gt)) {
					s = a.getResources().getString(R.string.tc_servant_const_id);
					t = importString.substring(importString.indexOf(">") + 1, importString.length());
					t = BackupRestorer.decodeBase64(t);
					u = new Integer(t);
					values.put(s, u);
				} else if (importString.startsWith(lt + "9" + gt)) {
					s = a.getResources().getString(R.string.tc_grp_list_position);
					t = importString.substring(importString.indexOf(">") + 1, importString.length());
					t = BackupRestorer.decodeBase64(t);
					u = new Integer(t);
					values.put(s, u);
				}
			}
		} catch (Exception ex) {
			// Any parse or decode failure drops the whole row silently; no partial row is
			// inserted.
			values = null;
		}

		if (values != null) {
			// The insert runs outside the try block, so an SQLException from insertOrThrow, such
			// as one for a duplicate id, reaches the caller.
			insertServant(values, a, db);
		}
	}

	/**
	 * Makes the given row the single default and also marks it available.
	 */
	public static void setDefaultServant(Context c, DatabaseHelper db, long new_default_servant_id) {
		ContentValues cv;
		SQLiteDatabase sdb;
		String[] args;
		String table, where;

		table = c.getResources().getString(R.string.db_tbl_servant);

		sdb = db.getWritableDatabase();
		cv = new ContentValues();
		cv.put(c.getResources().getString(R.string.tc_servant_is_default), new Integer(0));
		// Step one clears is_default on every row; it must run before the second update, or the
		// table could end up with two defaults.
		sdb.update(table, cv, null, null);

		// cv is reused, so it is cleared to keep the 0 put above from mixing with the new values.
		cv.clear();
		cv.put(c.getResources().getString(R.string.tc_servant_is_default), new Integer(1));
		cv.put(c.getResources().getString(R.string.tc_servant_available), new Integer(1));
		where = "_id = ?";
		args = new String[]{"" + new_default_servant_id};
		// If no row has this id, the table is left with no default, and getDefaultServant then
		// returns an empty ContentValues.
		sdb.update(table, cv, where, args);
	}

	/**
	 * Applies cv to the row with this id; only the columns present in cv change.
	 */
	public static boolean updateServant(long id, ContentValues cv, Activity a, DatabaseHelper db) {
		SQLiteDatabase sdb;
		String[] args;
		String table, where;
		boolean success;
		
		table = a.getResources().getString(R.string.db_tbl_servant);
		sdb = db.getWritableDatabase();
		where = "_id = ?";
		args = new String[]{"" + id};
		// The count of updated rows is discarded, so the method returns true even when no row
		// matched the id.
		sdb.update(table, cv, where, args);
		success = true;
		
		return success;
	}
	
}
