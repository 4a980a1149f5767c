/*
 * Shows a one-month calendar grid in a dialog-style activity, lets the user step between months,
 * and returns the tapped date to the caller. onCreate reads the caller's marked date and day
 * filter, then onStart calls buildMonthGrid. buildMonthGrid rebuilds the table from the shared
 * calendar field, using countWeeks to decide how much spacer padding to add. shiftMonth moves
 * calendar one month and rebuilds. A day tap or the today button puts the chosen and original
 * dates into a result Intent, with months 0-based as in Calendar, before finishing.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

import app.core.ConfigDatabase;
import app.core.DateTimeFormats;
import app.core.IndexedButton;
import app.core.UiHelper;

public class DatePickerAct extends Activity {

    /**
     * Defaults only: onCreate replaces both from the theme. They are static, so the value from the
     * latest onCreate is shared by every instance.
     */
    static int whiteColor = Color.WHITE,
               redColor = Color.rgb(255, 85, 85);

    Activity activity = this;

    /**
     * The month being viewed. buildMonthGrid, countWeeks and the header text read only its year
     * and month, and shiftMonth moves it one month per arrow tap.
     */
    Calendar calendar = Calendar.getInstance();

    /**
     * Marked date from the caller's extras, with a 0-based month. fromYear and fromMonth default
     * to 0, so marking relies on fromDay staying -1, which no DAY_OF_MONTH equals, when no date
     * was given.
     */
    int fromYear, fromMonth, fromDay;

    /**
     * Comma-separated weekday numbers where Monday is 1 and Sunday is 7 (see isShowDay); the
     * default enables all seven days.
     */
    String showDays = "1,2,3,4,5,6,7";

    public DatePickerAct() {
        fromDay = -1;
        final Handler handler = new Handler();
    }

    /**
     * Adds one blank spacer row so grids shorter than six weeks keep a steady height; callers add
     * it above and below the weeks. For week 4 each spacer is a full button row (2 rows in total),
     * for week 5 each is half-height (1 row in total). The spacer button has no click listener.
     */
    private void addWeekRow(int week, TableLayout table, TableLayout.LayoutParams tableRowLayoutParams, TableRow.LayoutParams lystParams, TableRow.LayoutParams lystParams2, int buttonMargins) {
        if (week < 6) {
            TableRow row = new TableRow(getApplicationContext());
            row.setPadding(buttonMargins, buttonMargins, buttonMargins, buttonMargins);

            Button dayButton = new IndexedButton(getApplicationContext(), 1, 1, 1);
            UiHelper.applyTextStyle(activity, dayButton, R.style.dataForm_labelStyle);
            dayButton.setBackgroundColor(0x112233);
            dayButton.setPadding(0,0,0,0);
            if (week==4) {
                row.addView(dayButton, lystParams);
            } else {
                row.addView(dayButton, lystParams2);
            }
            table.addView(row, tableRowLayoutParams);
        }
    }

    /**
     * Moves calendar one month toward the tapped arrow, then refreshes the header and rebuilds the
     * grid. Both arrow listeners ignore the returned value.
     */
    private boolean shiftMonth(View view) {

        int direction = view.getId() == R.id.date_arr_left ? -1 : 1;

        // The move is tried on a copy first, so calendar is not changed when it would leave the
        // years 1970 to 2100.
        Calendar shiftedCal = Calendar.getInstance();
        shiftedCal.setTimeInMillis(calendar.getTimeInMillis());
        shiftedCal.add(Calendar.MONTH, direction);
        if (shiftedCal.get(Calendar.YEAR) >= 1970 && shiftedCal.get(Calendar.YEAR)<=2100) {
            calendar.add(Calendar.MONTH, direction);

            ((TextView)findViewById(R.id.top_center_tv)).setText(DateTimeFormats.formatMonthShort(calendar) + " " + calendar.get(Calendar.YEAR));

            buildMonthGrid();
        }

        return false;
    }

    /**
     * Counts the week rows buildMonthGrid will draw for the viewed month by walking the same days
     * from the Sunday on or before the 1st. Example: a 31-day month starting on Saturday starts at
     * k=0 six days before the 1st and ends at k=36; weeks grows at k=7,14,21,28,35, giving 6.
     */
    private int countWeeks(){

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 1);

        // stays true until the first day of the viewed month is reached
        boolean stop = true;

        // After rewinding at most six days to Sunday, the first walked day with this weekday is
        // the 1st itself, so stop clears exactly there.
        int startOfMonth = cal.get(Calendar.DAY_OF_WEEK);
        int weeks = 1;
        while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }

        // 52 is only a cap; the longest walk is 6 leading days plus 31 month days, so the
        // month-end break always ends the loop first.
        for (int k = 0; k < 52; k++) {

            if (cal.get(Calendar.DAY_OF_WEEK) == startOfMonth) {
                stop = false;
            }

            if ((k % 7 == 0) && k > 0) {
                weeks++;
            }

            int month = cal.get(Calendar.MONTH);

            cal.add(Calendar.DAY_OF_MONTH, 1);

            // The break comes only after the month has started, so the month change seen while
            // walking the leading days of the previous month is ignored.
            if (!stop && cal.get(Calendar.MONTH) != month) {
                break;
            }
        }

        return weeks;
    }

    /**
     * Clears and refills month_days_table: a weekday header row, optional top spacer, one row per
     * week, then optional bottom spacer. removeAllViews first makes repeated calls from onStart
     * and shiftMonth safe.
     */
    private void buildMonthGrid() {

        int displayWidth = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_margins);
        // The value is the panel margin dimension, not a display width; it becomes row padding,
        // and 1.6 times it becomes the left and right cell margins.
        int buttonMargins = (int) (1.6F * (float)displayWidth);

        // center row in table
        TableLayout.LayoutParams tableRowLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        tableRowLayoutParams.setMargins(0, 0, 0, 0);

        // set day cell spacing
        TableRow.LayoutParams lystParams = new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        lystParams.setMargins(buttonMargins, 0, buttonMargins, 0);
        lystParams.height = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height);
        lystParams.width = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);

        // set spacer row spacing
        TableRow.LayoutParams lystParams2 = new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        lystParams2.setMargins(buttonMargins, 0, buttonMargins, 0);
        // Spacer cells are half a button high, which addWeekRow uses for five-week months.
        lystParams2.height = (int) (0.5F *(float) getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height));
        lystParams2.width = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);

        // clear table
        TableLayout table = (TableLayout) findViewById(R.id.month_days_table);
        table.setPadding(
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
        table.removeAllViews();

        Calendar cal = Calendar.getInstance();

        // Today's date is taken before cal is moved to the viewed month, for the isToday test
        // below.
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);
        int currentMonth = cal.get(Calendar.MONTH);
        int currentYear = cal.get(Calendar.YEAR);

        // Set the Calendar to the month we are viewing
        cal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 1);

        // stays true until the first day of the viewed month is reached
        boolean stop = true;

        int startOfMonth = cal.get(Calendar.DAY_OF_WEEK);

        // This row first holds the weekday names. cal is set to a Sunday and advanced a day per
        // label, so the labels always run Sunday to Saturday.
        TableRow row = new TableRow(getApplicationContext());

        // print day names
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

        TextView dayNameTv;
        for (int k = 0; k < 7; k++) {
            dayNameTv = new TextView(getApplicationContext());
            UiHelper.applyTextStyle(activity, dayNameTv, R.style.dataForm_labelStyle);
            dayNameTv.setContentDescription("dy" + k);
            dayNameTv.setPadding(0,0,0,0);
            dayNameTv.setTextColor((cal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY) ? redColor: whiteColor);
            dayNameTv.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);
            switch (cal.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    dayNameTv.setText(activity.getString(R.string.text_weekday_Sun));
                    break;
                case Calendar.MONDAY:
                    dayNameTv.setText(activity.getString(R.string.text_weekday_Mon));
                    break;
                case Calendar.TUESDAY:
                    dayNameTv.setText(activity.getString(R.string.text_weekday_Tue));
                    break;
                case Calendar.WEDNESDAY:
                    dayNameTv.setText(activity.getString(R.string.text_weekday_Wed));
                    break;
                case Calendar.THURSDAY:
                    dayNameTv.setText(activity.getString(R.string.text_weekday_Thu));
                    break;
                case Calendar.FRIDAY:
                    dayNameTv.setText(activity.getString(R.string.text_weekday_Fri));
                    break;
                case Calendar.SATURDAY:
                    dayNameTv.setText(activity.getString(R.string.text_weekday_Sat));
                    break;
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
            row.addView(dayNameTv, lystParams);
        }

        // add day names row
        table.addView(row, tableRowLayoutParams);

        int weeks;
        // countWeeks runs with the same start and stop rules as the day loop below, so its count
        // matches the rows actually drawn.
        if ((weeks = countWeeks()) < 6) {
            addWeekRow(weeks, table, tableRowLayoutParams, lystParams, lystParams2, displayWidth);
        }

        // Set the Calendar to the month we are viewing
        cal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 1);

        // The grid starts on the Sunday on or before the 1st; those leading days get buttons that
        // stay blank.
        while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        for (int k = 0; k < 52; k++) {

            if (cal.get(Calendar.DAY_OF_WEEK) == startOfMonth) {
                stop = false;
            }

            // Every seventh cell closes the current row. The k>0 guard keeps the header row, still
            // held in row at k=0, from being added twice.
            if ((k % 7 == 0)) {
                if (k>0)
                    table.addView(row, tableRowLayoutParams);
                row = new TableRow(getApplicationContext());
                row.setPadding(displayWidth, displayWidth, displayWidth, displayWidth);
            }

            Button dayButton = new IndexedButton(getApplicationContext(), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            UiHelper.applyButtonStyle(activity, dayButton, R.style.dataForm_labelStyle);
            dayButton.setPadding(0,0,0,0);

            // Only days of the viewed month get a label, a styled background and a click listener;
            // leading cells keep a flat background.
            if (!stop) {
                boolean isToday, isMarked;

                dayButton.setTextColor(Color.WHITE);

                isToday = cal.get(Calendar.YEAR) == currentYear && cal.get(Calendar.MONTH) == currentMonth && cal.get(Calendar.DAY_OF_MONTH) == currentDay;
                // A day is marked only when year, 0-based month and day all match the caller's
                // date.
                isMarked = cal.get(Calendar.YEAR)==fromYear && cal.get(Calendar.MONTH)==fromMonth && cal.get(Calendar.DAY_OF_MONTH)==fromDay;

                // Days not in showDays get the disabled drawables, but they receive the same click
                // listener as enabled days.
                if (isShowDay(cal.get(Calendar.DAY_OF_WEEK))) {

                    if (isToday) {
                        dayButton.setBackgroundResource(UiHelper.getThemeAttrResource(activity, R.attr.datePickerToday_drawable));
                        dayButton.setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.datePickerTDtextColor));
                        dayButton.setTypeface(null, Typeface.BOLD);
                    } else {
                        dayButton.setBackgroundResource(UiHelper.getThemeAttrResource(activity, R.attr.datePickerDay_drawable));
                        dayButton.setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.textWhiteColor));
                    }

                } else {

                    if (isToday) {
                        dayButton.setBackgroundResource(UiHelper.getThemeAttrResource(activity, R.attr.datePickerDisabledToday_drawable));
                        dayButton.setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.datePickerTDtextColor));
                        dayButton.setTypeface(null, Typeface.BOLD);
                    } else {
                        dayButton.setBackgroundResource(UiHelper.getThemeAttrResource(activity, R.attr.datePickerDisabledDay_drawable));
                        dayButton.setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.textWhiteColor));
                    }

                }

                // Marking overrides the text color set above; a today background is kept,
                // otherwise the marker drawable matches the day's enabled state.
                if (isMarked) {
                    dayButton.setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.textRedColor2));
                    dayButton.setTypeface(null, Typeface.BOLD);
                    if (!isToday) {
                        if (isShowDay(cal.get(Calendar.DAY_OF_WEEK))) {
                            dayButton.setBackgroundResource(UiHelper.getThemeAttrResource(activity, R.attr.datePickerMarker1_drawable));
                        } else {
                            dayButton.setBackgroundResource(UiHelper.getThemeAttrResource(activity, R.attr.datePickerDisabledMarker1_drawable));
                        }
                    }
                }

                dayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        // svi is echoed back unchanged; to_* come from the button's tags (year,
                        // 0-based month, day) and fy, fm, fd return the original marked date.
                        intent.putExtra("svi", getIntent().getIntExtra("svi", -1));
                        intent.putExtra("to_year", ((IndexedButton)view).tagA);
                        intent.putExtra("to_month", ((IndexedButton)view).tagB);
                        intent.putExtra("to_day", ((IndexedButton)view).tagC);
                        intent.putExtra("fy", fromYear);
                        intent.putExtra("fm", fromMonth);
                        intent.putExtra("fd", fromDay);
                        setResult(RESULT_OK, intent);
                        closeWithResult();
                    }
                });
            } else {
                dayButton.setBackgroundColor(0x112233);
            }

            // set view
            dayButton.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);
            if (!stop){
                dayButton.setText("" + cal.get(Calendar.DATE));
            }

            int month = cal.get(Calendar.MONTH);
            row.addView(dayButton, lystParams);
            cal.add(Calendar.DAY_OF_MONTH, 1);

            // The loop stops right after the last day of the month, so that final partial row is
            // not yet in the table.
            if (!stop && cal.get(Calendar.MONTH) != month) {
                break;
            }
        }


        // Adds the last week row left over from the break.
        table.addView(row, tableRowLayoutParams);
        if (weeks < 6) {
            addWeekRow(weeks, table, tableRowLayoutParams, lystParams, lystParams2, displayWidth);
        }
        table.refreshDrawableState();
    }

    /**
     * Tells whether a Calendar weekday is listed in showDays. Sunday (1) is first turned into 8,
     * so calDay-1 maps Monday (2) to 1 and Sunday to 7; for example WEDNESDAY (4) matches "3". An
     * empty list enables no day, and an entry Integer.parseInt cannot read throws
     * NumberFormatException.
     */
    private boolean isShowDay(int calDay) {
        boolean res = false;

        if (showDays.length()==0){
            return false;
        }

        for(String s : showDays.split(",")) {
            // Sunday is stored as 7 in the config list
            if (calDay==Calendar.SUNDAY) {
                calDay = 8;
            }
            if (Integer.parseInt(s)==calDay-1) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Called only after setResult, so the caller gets the result Intent when the activity
     * finishes.
     */
    private void closeWithResult() {
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyDialogTheme(activity);
        // Theme colors are read after applyDialogTheme, so they come from the dialog theme.
        whiteColor = UiHelper.getThemeAttrColor(activity, R.attr.textWhiteColor);
        redColor = UiHelper.getThemeAttrColor(activity, R.attr.textRedColor);

        // requestWindowFeature has to come before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.date_picker_act);

        // Without svi, or with svi -1, setup stops here: no header text, no arrow or today
        // listeners, and onStart still draws the current month with all days enabled.
        if (getIntent().hasExtra("svi")) {
            if (getIntent().getIntExtra("svi", -1) == -1)
                return;

            Intent i = getIntent();

            fromYear = i.getIntExtra("y", -1);
            fromMonth = i.getIntExtra("m", -1);
            fromDay = i.getIntExtra("d", -1);

            // calendar moves to the given date only if all three values are present; otherwise it
            // stays on the current month and no day is marked unless fromDay was set.
            if (!(fromYear==-1 || fromMonth==-1 || fromDay==-1)) {
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 1);
                calendar.set(Calendar.YEAR, fromYear);
                calendar.set(Calendar.MONTH, fromMonth);
                calendar.set(Calendar.DAY_OF_MONTH, fromDay);
            }

            // Loaded before the first buildMonthGrid in onStart, so the first grid already uses
            // the configured days.
            showDays = ConfigDatabase.getConfigValue(activity, activity.getString(R.string.app_cfg_param_show_days));

            ((TextView) findViewById(R.id.top_center_tv)).setText(DateTimeFormats.formatMonthShort(calendar) + " " + calendar.get(Calendar.YEAR));


            findViewById(R.id.date_arr_left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shiftMonth(view);
                }
            });
            findViewById(R.id.date_arr_right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shiftMonth(view);
                }
            });

            // Returns today's date in the same extras as a day tap, whichever month is on screen.
            findViewById(R.id.go_today_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar tdyCal = Calendar.getInstance();
                    Intent intent = new Intent();
                    intent.putExtra("svi", getIntent().getIntExtra("svi", -1));
                    intent.putExtra("to_year", tdyCal.get(Calendar.YEAR));
                    intent.putExtra("to_month", tdyCal.get(Calendar.MONTH));
                    intent.putExtra("to_day", tdyCal.get(Calendar.DAY_OF_MONTH));
                    intent.putExtra("fy", fromYear);
                    intent.putExtra("fm", fromMonth);
                    intent.putExtra("fd", fromDay);
                    setResult(RESULT_OK, intent);
                    closeWithResult();
                }
            });

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the activity becomes visible, so the grid is always rebuilt from
        // calendar's current month.
        buildMonthGrid();
    }
}
