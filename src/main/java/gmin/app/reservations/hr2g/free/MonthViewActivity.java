/*
 * Shows a one-month calendar grid where the user picks a day, which is returned to the calling
 * activity as a result. onCreate reads an optional starting y/m/d from the launching intent, opens
 * the database and settings, and wires the arrow and cancel buttons. onStart reloads settings and
 * draws the grid. The arrows move the shared calendar field by one month and redraw through
 * buildMonthGrid. That method colours each day by the enabled weekdays, today's date and its count
 * of OK-state appointments. Tapping a day sets RESULT_OK with the date and a fixed 12:00 time,
 * then finishes; cancel sets RESULT_CANCELED.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

import app.core.DatabaseHelper;
import app.core.ConfigDatabase;
import app.core.UiHelper;
import app.core.IndexedButton;
import app.core.DateTimeFormats;

public class MonthViewActivity extends Activity {

	Activity activity = this;
	/**
	 * Month currently displayed; only its year and month are read when drawing, and only onCreate
	 * and changeMonth move it.
	 */
	Calendar calendar = Calendar.getInstance();

	DatabaseHelper dbHelper;
	ConfigDatabase settingsStore;
	/**
	 * Static, so every instance shares it; it is reloaded in onCreate and again in each onStart,
	 * so changed settings take effect when the screen becomes visible again.
	 */
	static ContentValues settings;
	TableLayout monthDaysTable = null;

	public MonthViewActivity() {
		new Handler();
	}

	/**
	 * Any view other than the left arrow moves forward. The step is tried on a copy first, so
	 * calendar only changes when the result stays within years 1970 to 2100. For example, from
	 * January 1970 the left arrow gives December 1969, which is ignored, and the header and grid
	 * stay untouched. The return value is always false and the listeners ignore it.
	 */
	private boolean changeMonth(View v) {
		int dir = 1;
		if (v.getId() == R.id.date_arr_left)  // move month to left - new date earlier
			dir = -1;

		Calendar t_calendar =  Calendar.getInstance();
		t_calendar.setTimeInMillis(calendar.getTimeInMillis());
		t_calendar.add(Calendar.MONTH, dir);

		if (t_calendar.get(Calendar.YEAR)>= 1970 && t_calendar.get(Calendar.YEAR)<= 2100) {
			calendar.add(java.util.Calendar.MONTH, dir);
			TextView dateTV = (TextView) findViewById(R.id.date_buttonH);
			String year = "" + calendar.get(java.util.Calendar.YEAR);
			dateTV.setText(DateTimeFormats.formatMonthShort(calendar) + " " + year);

			buildMonthGrid();
		}
		return false;
	}

	/**
	 * Rebuilds the table from scratch: a weekday header row, then rows of seven cells. The cells
	 * start at the Sunday on or before the 1st of the shown month and stop after its last day, so
	 * the final row can be partial. For example, a 31-day month starting on a Saturday gets 6
	 * blank leading cells plus 31 days: 37 cells in six rows, the last holding two. The 52-cell
	 * limit is never reached, since at most 37 cells are needed.
	 */
	private void buildMonthGrid() {
		Button btn;
		TextView tv;

		Resources resources = getApplicationContext().getResources();
		int item_margin_start_end_size = resources.getDimensionPixelSize(R.dimen.monthView_panel_btn_margins);

		TableLayout.LayoutParams row_params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		row_params.setMargins(0,0,0,0);

		TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(item_margin_start_end_size, 0, item_margin_start_end_size, 0);
		lp.height = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height);
		lp.width = (getApplicationContext().getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width));

		monthDaysTable.setPadding(2,2,2,2);
		monthDaysTable.removeAllViews();

		// Today's date is captured before c is reused, so the today highlight compares against the
		// real current date rather than the displayed month.
		Calendar c = Calendar.getInstance();
		int calendarYear = c.get(Calendar.YEAR);
		int calendarMonth = c.get(Calendar.MONTH); // NB: it is zero-based.
		int calendarDay = c.get(Calendar.DAY_OF_MONTH);

		c.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		c.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		c.set(Calendar.DATE, 1);
		c.set(Calendar.HOUR_OF_DAY, 1);

		// add days header
		TableRow row = new TableRow(getApplicationContext());
		// Weekday of the 1st, used below to detect when the day cells reach the month's first day.
		int tmp = c.get(Calendar.DAY_OF_WEEK);

		// Moves c to a Sunday so the seven labels run Sunday to Saturday; this changes the date,
		// which is why c is reset to the 1st after the header.
		c.set(Calendar.DAY_OF_WEEK, 1);  // sunday
		for(int dh=0; dh<7 ; dh++) {
			tv = new TextView(getApplicationContext());
			UiHelper.applyTextStyle(this.activity, tv, R.style.dataForm_labelStyle);

			tv.setContentDescription("dy" + dh);
			tv.setPadding(0, 0, 0, 0);
			// Sunday labels use the red theme colour, the others the white one.
			tv.setTextColor(c.get(Calendar.DAY_OF_WEEK) == 1 ? UiHelper.getThemeAttrColor(this.activity, R.attr.textRedColor) : UiHelper.getThemeAttrColor(this.activity, R.attr.textWhiteColor));
			tv.setGravity(Gravity.CENTER);
			switch (c.get(Calendar.DAY_OF_WEEK)) {
				case 1: tv.setText(getApplicationContext().getString(R.string.text_weekday_Sun)); break;
				case 2: tv.setText(getApplicationContext().getString(R.string.text_weekday_Mon)); break;
				case 3: tv.setText(getApplicationContext().getString(R.string.text_weekday_Tue)); break;
				case 4: tv.setText(getApplicationContext().getString(R.string.text_weekday_Wed)); break;
				case 5: tv.setText(getApplicationContext().getString(R.string.text_weekday_Thu)); break;
				case 6: tv.setText(getApplicationContext().getString(R.string.text_weekday_Fri)); break;
				case 7: tv.setText(getApplicationContext().getString(R.string.text_weekday_Sat)); break;
			}
			c.add(Calendar.DATE, 1);
			row.addView(tv, lp);
		}
		monthDaysTable.addView(row, row_params);

		c.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		c.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		c.set(Calendar.DATE, 1);
		c.set(Calendar.HOUR_OF_DAY, 1);

		// Stays false for the leading cells from the previous month; once true, cells get day
		// numbers, styling, appointment counts and click handlers. The next line steps c back one
		// day at a time until it is a Sunday.
		boolean allDaysProcceed = false;
		while (c.get(Calendar.DAY_OF_WEEK) != 1) c.add(java.util.Calendar.DATE, -1);
		// add days buttons
		for(int i=0; i<52 ; i++) {
			// The walk starts at a Sunday at most six days before the 1st, so the first cell
			// matching the 1st's weekday is the 1st itself.
			if (allDaysProcceed == false && c.get(Calendar.DAY_OF_WEEK) == tmp) allDaysProcceed = true; // reached the first day of the month

			// Every seventh cell closes the current row and starts a new one; at i 0 the header
			// row was already added, so it is only replaced.
			if (i % 7==0) {
				if (i>0) monthDaysTable.addView(row, row_params);
				row = new TableRow(getApplicationContext());
				row.setPadding(item_margin_start_end_size, item_margin_start_end_size, item_margin_start_end_size, item_margin_start_end_size);
			}
			btn = new IndexedButton(getApplicationContext(), c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DATE));
			UiHelper.applyButtonStyle(this.activity, btn, R.style.dataForm_labelStyle);

			btn.setTextColor(Color.WHITE);  // default color - changed below for days of the month
			btn.setPadding(0, 0, 0, 0);

			if (allDaysProcceed == false){
				// Leading cells keep this fixed background, get no text and have no click
				// listener, so they cannot be picked.
				btn.setBackgroundColor(0x112233);
			}
			else {
				boolean today = (c.get(Calendar.YEAR) == calendarYear && c.get(java.util.Calendar.MONTH) == calendarMonth && c.get(java.util.Calendar.DATE) == calendarDay);
				// Weekdays not enabled in settings get the disabled drawables but stay selectable;
				// today is bolded and uses its own drawable in both cases.
				if (isWeekdayShown(c.get(Calendar.DAY_OF_WEEK))) {
					if (today == false) {
						btn.setBackgroundResource(UiHelper.getThemeAttrResource(this.activity, R.attr.datePickerDay_drawable));
						btn.setTextColor(UiHelper.getThemeAttrColor(this.activity, R.attr.textWhiteColor));
					} else {
						btn.setBackgroundResource(UiHelper.getThemeAttrResource(this.activity, R.attr.datePickerToday_drawable));
						btn.setTextColor(UiHelper.getThemeAttrColor(this.activity, R.attr.datePickerTDtextColor));
						btn.setTypeface(null, Typeface.BOLD);
					}
				} else {
					if (today == false) {
						btn.setBackgroundResource(UiHelper.getThemeAttrResource(this.activity, R.attr.datePickerDisabledDay_drawable));
						btn.setTextColor(UiHelper.getThemeAttrColor(this.activity, R.attr.textWhiteColor));
					} else {
						btn.setBackgroundResource(UiHelper.getThemeAttrResource(this.activity, R.attr.datePickerDisabledToday_drawable));
						btn.setTextColor(UiHelper.getThemeAttrColor(this.activity, R.attr.datePickerTDtextColor));
						btn.setTypeface(null, Typeface.BOLD);
					}
				}

				// add reservations counter to the day
				int counter = countAppointments(c.get(Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DATE));
				// The appointment count overrides the text colours chosen above: yellow when the
				// day has any OK-state appointment, gray otherwise.
				if (counter>0) btn.setTextColor(0xFFFFFF00);  // yellow text color for reservation day
				else btn.setTextColor(0xFFCCCCCC);  // gray text color for days without reservations

				// return the chosen date to the caller
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The result carries the button's three tags and a fixed 12:00 time; the
						// button was constructed with the zero-based Calendar month.
						Intent resultIntent = new Intent();
						IndexedButton ib = (IndexedButton) view;
						resultIntent.putExtra("to_year", ib.tagA);
						resultIntent.putExtra("to_month", ib.tagB);
						resultIntent.putExtra("to_day", ib.tagC);
						resultIntent.putExtra("to_time", "12:00");

						setResult(Activity.RESULT_OK, resultIntent);
						finishActivity();
					}
				});

			}

			btn.setGravity(Gravity.CENTER);
			if (allDaysProcceed) btn.setText("" + c.get(java.util.Calendar.DATE)); // hide numbers for pre-days
			row.addView(btn, lp);
			// The month is saved before stepping, so once inside the shown month, a month change
			// after the step marks its end and stops the loop before another cell is added.
			int tm = c.get(Calendar.MONTH);
			c.add(java.util.Calendar.DATE, 1);  // next day
			if (allDaysProcceed && c.get(Calendar.MONTH)!=tm) break;
		}
		// Adds the last row, which the loop itself never adds.
		monthDaysTable.addView(row, row_params);
		monthDaysTable.refreshDrawableState();
	}

	/**
	 * Settings hold a comma-separated list of weekday numbers with Monday as 1 and Sunday as 7,
	 * while Calendar uses Sunday 1 to Saturday 7. Sunday is mapped to 8 so that subtracting one
	 * fits the settings scale. For example, with "1,2,3,4,5", Saturday (7) becomes 6, which is not
	 * listed, so the result is false. An empty setting hides every weekday, and a non-numeric
	 * token makes parseInt throw.
	 */
	private boolean isWeekdayShown(int weekday) {
		String s = settings.getAsString(getApplicationContext().getResources().getString(R.string.app_cfg_param_show_days));
		boolean result = false;
		if (s.length()==0) return false;

		String[] tokens = s.split(",");
		for(String tok : tokens){
			if (weekday==1) weekday = 8;
			if (Integer.parseInt(tok)== weekday-1){
				result = true;
				break;
			}
		}
		return result;
	}

	private void finishActivity() {
		this.activity.finish();
	}

	/**
	 * Counts OK-state appointment rows for one exact date, matching month against the zero-based
	 * value buildMonthGrid passes. buildMonthGrid calls it once per day of the shown month, each
	 * call running its own query. The cursor is closed before returning, and 0 is returned when no
	 * rows match.
	 */
	int countAppointments(int year, int month, int day){
		int counter = 0;
		String tableName = getResources().getString(R.string.db_tbl_appointment);
		String[] colNames = { "_id", getResources().getString(R.string.tc_rsv_year), getResources().getString(R.string.tc_rsv_month), getResources().getString(R.string.tc_rsv_day), getResources().getString(R.string.tc_rsv_state) };
		String selection = getResources().getString(R.string.tc_rsv_state)+" = ? AND "+getResources().getString(R.string.tc_rsv_year)+" = ? AND "+getResources().getString(R.string.tc_rsv_month)+" = ? AND "+getResources().getString(R.string.tc_rsv_day)+" = ?" ;
		String[] selargs = { ""+getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), ""+year, ""+month, ""+day };

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = db.query(tableName, colNames, selection, selargs, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) counter = cursor.getCount();
		if (cursor != null) cursor.close();
		return counter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiHelper.applyTheme(this.activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.month_view);
		dbHelper = new DatabaseHelper(getApplicationContext());
		settingsStore = new ConfigDatabase(getApplicationContext());
		settings = ConfigDatabase.loadConfig(getApplicationContext());

		setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_month_view));

		Intent callingActivityIntent = getIntent();
		calendar.set(Calendar.HOUR_OF_DAY, 1);
		int year = callingActivityIntent.getIntExtra("y", -1);
		int month = callingActivityIntent.getIntExtra("m", -1);
		int day = callingActivityIntent.getIntExtra("d", -1);
		// The extras default to -1, and the calendar only moves when year is positive and month
		// non-negative. Day is then used as given, so an intent with y and m but no d passes -1 to
		// Calendar.set.
		if (year>0 && month>=0) calendar.set(year, month,day);

		// Must be assigned here, before onStart calls buildMonthGrid, which uses it without a null
		// check.
		monthDaysTable = (TableLayout) findViewById(R.id.month_days_table);

		TextView dateTV = (TextView) findViewById(R.id.date_buttonH);
		String year_s = ""+calendar.get(Calendar.YEAR);
		dateTV.setText(DateTimeFormats.formatMonthShort(calendar) + " " + year_s);

		findViewById(R.id.date_arr_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeMonth(view);
			}
		});

		findViewById(R.id.date_arr_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeMonth(view);
			}
		});

		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Closes the helper opened in onCreate, guarded in case it was never assigned.
		if (dbHelper!=null) dbHelper.close();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Settings are reloaded before redrawing, so the weekday styling reflects any change made
		// while the screen was hidden.
		settings = ConfigDatabase.loadConfig(getApplicationContext());
		setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_new_settings));
		buildMonthGrid();
	}

}
