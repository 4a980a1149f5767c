/*
 * Builds display strings for dates, times, weekdays and durations in the default locale, and
 * styles dialog titles. Clock output follows the system 12/24-hour setting, which formatClock
 * reads through is24HourFormat on every call. Both formatDateTime and formatTime end in
 * formatClock.
 */
package app.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;
import java.util.Locale;

public class DateTimeFormats {

	public static void applyTitleStyle(Dialog dialog) {
		if (dialog.findViewById(android.R.id.title) == null) return;
		
		// setTextAppearance without a Context exists only from API 23, so older devices take the
		// Context overload.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			((TextView)dialog.findViewById(android.R.id.title)).setTextAppearance(dialog.getContext(), R.style.dialog_menu_item_style);
		else
			((TextView)dialog.findViewById(android.R.id.title)).setTextAppearance(R.style.dialog_menu_item_style);
	}

	public static String formatDayMonth(Context context, Calendar calendar) {
		// %te gives the day of month without padding and %tb the short month, e.g. "5 Mar".
		return String.format(Locale.getDefault(), "%te %tb", calendar, calendar);
	}

	public static String formatDayMonthYear(Context context, Calendar calendar) {
		return String.format(Locale.getDefault(), "%te %tb %tY", calendar, calendar, calendar);
	}

	public static String formatDateTime(Context context, Calendar calendar) {
		String dateFormat = "";
		if (is24HourFormat(context)) {
			dateFormat = String.format(Locale.getDefault(), "%te %tb %tY  ", calendar, calendar, calendar);
		} else {
			int amPmIndicator = calendar.get(Calendar.AM_PM);
			if (amPmIndicator == Calendar.AM)
				dateFormat = String.format(Locale.getDefault(), "%te %tb %tY  ", calendar, calendar, calendar);
			else
				dateFormat = String.format(Locale.getDefault(), "%te %tb %tY  ", calendar, calendar, calendar);
		}

		// The date part is day, short month and four-digit year followed by two spaces, and the
		// clock is appended after it, so a 24-hour device ends the string with something like
		// "9:05".
		dateFormat += formatClock(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

		return dateFormat;
	}

	public static String formatTime(Context context, Calendar calendar) {
		return formatClock(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
	}

	public static String formatWeekdayShort(Context context, Calendar calendar) {
		// Keeps the first two letters of the short weekday name, the first upper-cased and the
		// second lower-cased, e.g. "Mon" gives "Mo"; a one-letter name stays one letter.
		String secondLetter = String.format(Locale.getDefault(), "%ta", calendar, calendar).substring(0, 1).toUpperCase();
		if (String.format(Locale.getDefault(), "%ta", calendar, calendar).length() > 1)
			secondLetter += String.format(Locale.getDefault(), "%ta", calendar, calendar).substring(1, 2).toLowerCase();
		return secondLetter;
	}

	/**
	 * Example: 90 gives "1", the hours unit, "30" and the minutes unit; 120 gives only "2" and the
	 * hours unit; 45 gives " 45" and the minutes unit, keeping the leading space; 0 gives a single
	 * space.
	 */
	public static String formatDuration(Context context, int minutes) {
		String reportUnits = " ";
		if (minutes >= 60) {
			reportUnits = (minutes / 60) + " " + context.getString(R.string.text_unit_hours);
		}
		if (minutes % 60 > 0) {
			if (minutes > 60)
				reportUnits += " ";
			reportUnits += (minutes % 60) + " " + context.getString(R.string.text_unit_minutes);
		}

		return reportUnits;
	}

public static String formatMonthShort(Calendar calendar) {
	String monthShortName = (String)DateFormat.format("MMM", calendar);
	// Only the first letter is upper-cased, e.g. "mar" becomes "Mar".
	if (monthShortName.length() > 1) {
		monthShortName = monthShortName.substring(0, 1).toUpperCase(Locale.getDefault()) +
				monthShortName.substring(1);
	}
	return monthShortName;
}

	public static boolean is24HourFormat(Context context) {
		boolean mIs24HourFormat = true;

		try	{
			// Only a stored value of 12 selects 12-hour output; any other value, or a missing
			// setting, keeps the default of true.
			int timeFormat = Settings.System.getInt(context.getContentResolver(), Settings.System.TIME_12_24);
			mIs24HourFormat = (timeFormat == 12) ?
					false : true;
		} catch (Settings.SettingNotFoundException e) {
		}

		return mIs24HourFormat;
	}

	public static String formatClock(Context context, int hourOfDay, int minute) {
		String formatedTime = "";
		String dispHour = "";
		String dispMinute = "";

		if (is24HourFormat(context)) {
			if (minute < 10)
				dispMinute = "0" + minute;
			else
				dispMinute += minute;
			formatedTime = hourOfDay + ":" + dispMinute;
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);

			// Hour 12 stays 12 and other hours are taken modulo 12, so 15:05 becomes "3:05 p" and
			// 9:05 becomes "9:05" followed by two spaces.
			if (hourOfDay != 12)
				dispHour = calendar.get(Calendar.HOUR_OF_DAY)%12 + ":";
			else
				dispHour = calendar.get(Calendar.HOUR_OF_DAY) + ":";

			if (minute < 10)
				dispMinute = "0" + minute;
			else
				dispMinute += minute;
			if (calendar.get(Calendar.AM_PM) == Calendar.AM)
				formatedTime = dispHour + dispMinute + "  ";
			else
				formatedTime = dispHour + dispMinute + " p";
		}

		return formatedTime;
	}
}
