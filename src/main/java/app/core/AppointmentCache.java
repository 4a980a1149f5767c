/*
 * Reads and maintains rows of the appointment table through a DatabaseHelper, with table and
 * column names taken from string resources. Per-day hour spans are merged across consecutive days,
 * old rows are deleted by a date assembled in SQL, and updates write chosen fields before
 * refreshing notifications and recording a web calendar update time. Rows whose state equals
 * APPOINTMENT_STATE_IN_CACHE are left out of both the span queries and the deletion.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import app.reminder.CacheRefresher;
import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

@SuppressLint("Range")
public class AppointmentCache {

	/**
	 * Returns {first start hour, last end hour} over the day's matching rows, or {-1, -1} when
	 * none match; the end is rounded up, so hour 9, minute 30, duration 45 gives 75 minutes, 9 + 1
	 * = 10, plus one for the 15 leftover minutes, ending at 11.
	 */
	private static int[] queryDayHourRange(Context context, DatabaseHelper mDbHelper, int year, int month, int day, int daysBefore) {
		long now = System.currentTimeMillis();
		int[] dayHourRangeArray = { -1, -1 };
		String tableName = context.getResources().getString(R.string.db_tbl_appointment);
		String[] cols = { context.getString(R.string.tc_rsv_hour), context.getString(R.string.tc_rsv_minute), context.getString(R.string.tc_rsv_duration) };
		String selection = context.getString(R.string.tc_rsv_state) + " <> ? AND " + context.getString(R.string.tc_rsv_year);
		selection += " = ? AND " + context.getString(R.string.tc_rsv_month) + " = ? AND " + context.getString(R.string.tc_rsv_day) + " = ?";
		String[] selectionArgs = { "" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), "" + year, "" + month, "" + day };
		Cursor cur = mDbHelper.getWritableDatabase().query(tableName, cols, selection, selectionArgs, null, null, null, null);
		if (cur != null && cur.moveToFirst()) {
			do {
				int hour = cur.getInt(cur.getColumnIndex(context.getString(R.string.tc_rsv_hour)));
				int minuteDuration = cur.getInt(cur.getColumnIndex(context.getString(R.string.tc_rsv_minute)));
				minuteDuration += cur.getInt(cur.getColumnIndex(context.getString(R.string.tc_rsv_duration)));
				int hourEnd = hour + minuteDuration / 60;
				if (minuteDuration % 60 > 0)
					hourEnd++;
				if (dayHourRangeArray[0] == -1 || hour < dayHourRangeArray[0])
					dayHourRangeArray[0] = hour;
				if (dayHourRangeArray[1] == -1 || hourEnd > dayHourRangeArray[1])
					dayHourRangeArray[1] = hourEnd;
			} while (cur.moveToNext());
		}
		if (cur != null) cur.close();
		return dayHourRangeArray;
	}

	/**
	 * Walks daysBefore consecutive days forward from the given date, widening the result by each
	 * day's span; with daysBefore zero or less the loop never runs and {-1, -1} is returned.
	 */
	public static int[] queryHourRangeForDays(Context context, DatabaseHelper mDbHelper, int year, int month, int day, int daysBefore) {
		int[] hourRangeArray = { -1, -1 };
		long lpStartTimestamp = System.currentTimeMillis();
		long lpDuration = System.currentTimeMillis();
		// loop days
		Calendar mInstance = Calendar.getInstance();
		mInstance.set(Calendar.YEAR, year);
		// The month goes straight into Calendar.MONTH, so it is zero-based, matching the stored
		// month column that the delete query shifts by one.
		mInstance.set(Calendar.MONTH, month);
		mInstance.set(Calendar.DAY_OF_MONTH, day);
		mInstance.set(Calendar.HOUR_OF_DAY, 1);

		for (int i = 0; i < daysBefore; i++) {
			int[] dayHourRangeArray = queryDayHourRange(context, mDbHelper, mInstance.get(Calendar.YEAR), mInstance.get(Calendar.MONTH), mInstance.get(Calendar.DAY_OF_MONTH), daysBefore);
			if (hourRangeArray[0] == -1 || (dayHourRangeArray[0] != -1 && dayHourRangeArray[0] < hourRangeArray[0]))
				hourRangeArray[0] = dayHourRangeArray[0];
			if (hourRangeArray[0] == -1 || (dayHourRangeArray[0] != -1 && dayHourRangeArray[1] > hourRangeArray[1]))
				hourRangeArray[1] = dayHourRangeArray[1];
			// Calendar.add rolls over month and year ends, so each pass queries the next real
			// date.
			mInstance.add(Calendar.DAY_OF_MONTH, 1);
		}
		return hourRangeArray;
	}

	public static boolean checkAvailability(Context context, DatabaseHelper mDbHelper, int year, int month, int day, int hour, int minute, int durationMins, long timeStamp, long lp_old_row_id,
			ContentValues mContentValues) {
		return false;
	}

	public static void deleteExpiredEntries(Context context, DatabaseHelper dbHelper, int daysBefore) {
		// A zero or negative window deletes nothing and leaves the helper open.
		if (daysBefore <= 0)
			return;
		Resources res = context.getResources();
		Calendar currCalendar = Calendar.getInstance();

		String table = context.getResources().getString(R.string.db_tbl_appointment);
		String selection = res.getString(R.string.tc_rsv_state) + " <> ? ";
		// Builds YYYY-MM-DD from the columns, adding 1 to the zero-based month and left-padding
		// month and day with substr('0' || x, -2), so month 0 and day 5 become '01' and '05'; rows
		// dated on or before SQLite's UTC today minus daysBefore days are deleted.
		selection += " " + " AND" + " (" + " strftime('%Y-%m-%d', " + res.getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" + res.getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || ("
				+ res.getString(R.string.tc_rsv_day) + "), -2),  '-0 day' ) <=  DATE('now', '-" + daysBefore + " day')  )";
		String[] selectionArgs = { "" + res.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) };
		dbHelper.getWritableDatabase().delete(table, selection, selectionArgs);
		dbHelper.close();
	}

	/**
	 * State is always written, while each date and time field is written only when in range (year
	 * and day above 0, month 0 or more, hour 0 to 24, minute 0 to 59), so passing -1 leaves that
	 * column as it is; always returns true.
	 */
	public static boolean updateAppointment(Context context, DatabaseHelper mDbHelper, long id, Integer state, int year, int month, int day, int hour, int minute) {
		String table = context.getResources().getString(R.string.db_tbl_appointment);
		String[] idvals = { "" + id };
		ContentValues updateRow = new ContentValues();
		updateRow.put(context.getResources().getString(R.string.tc_rsv_state), state);
		if (year > 0)
			updateRow.put(context.getResources().getString(R.string.tc_rsv_year), year);
		if (month >= 0)
			updateRow.put(context.getResources().getString(R.string.tc_rsv_month), month);
		if (day > 0)
			updateRow.put(context.getResources().getString(R.string.tc_rsv_day), day);
		if (hour >= 0 && hour < 25)
			updateRow.put(context.getResources().getString(R.string.tc_rsv_hour), hour);
		if (minute >= 0 && minute < 60)
			updateRow.put(context.getResources().getString(R.string.tc_rsv_minute), minute);

		mDbHelper.getWritableDatabase().update(table, updateRow, "_id = ?", idvals);
		new CacheRefresher().refreshNotifications(context, mDbHelper);
		(new WebCalUpdateHelper()).saveWebCalUpdateTime(context, System.currentTimeMillis(), 2);
		return true;
	}

}
