/*
 * Tests the main calendar screen through its UI: the grid's layout, date navigation, range
 * switching, the appointment, cache and free-slot menus, whole-day actions, the options menu and
 * clean-up on exit. The fields c and main are shared by the helpers, so start must run before any
 * of them, and openAtJanuary8 replaces both with a screen opened at a fixed date. Tests change
 * rows through db() or the config, call resume so the grid is rebuilt, then locate views by type
 * with find. pickDate plays the date picker child activity and returns its result to main.
 */
package gmin.app.reservations.hr2g.free;

import static gmin.app.reservations.hr2g.free.CalSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;
import java.util.List;

import app.core.ConfigDatabase;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import app.core.IndexedButton;
import app.core.ServantDao;
import app.core.UiHelper;
import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;
import gmin.app.reservations.hr2g.free.map.MapMainOSMAct;
import gmin.app.reservations.hr2g.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.hr2g.free.shape.DayLinearLayout;
import gmin.app.reservations.hr2g.free.tdl.ToDoTasksActivity;
import views.DayButton;
import views.HourButton;

/** The main calendar's jobs S3-S12, started from the launcher, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainCalendarTest {

    /**
     * This controller is kept so that resume and pickDate drive the lifecycle of the same activity
     * that the assertions inspect.
     */
    private ActivityController<CsAppMl21Activity> c;
    private CsAppMl21Activity main;

    private void start() throws Exception {
        c = TestApp.startMain();
        main = c.get();
    }

    /** Rebuilds the grid as the app does when it comes back to the front. */
    private void resume() {
        // Changes written straight to the database or config only show up after this. idle runs
        // the work the rebuild posted before any view is inspected.
        c.pause().resume();
        TestApp.idle();
    }

    /**
     * Each DayLinearLayout is one day column in display order, so index 0 is the first day shown.
     */
    private List<DayLinearLayout> columns() {
        return find(main.findViewById(R.id.days_container), DayLinearLayout.class);
    }

    /**
     * Returns null when no button with that id is inside the view, which the tests use to assert
     * that an appointment is absent.
     */
    private AppointmentButton button(View in, long id) {
        for (AppointmentButton b : find(in, AppointmentButton.class)) if (b.getAppointmentId() == id) return b;
        return null;
    }

    /** Id of the appointment on day d at h:m (state OK). */
    private long idAt(Calendar d, int h, int m) {
        // The five args fill onDayOk's placeholders first (year, month, day) and then hour and
        // minute, so their order must match the order of the selection.
        android.database.Cursor cur = db().query(s(R.string.db_tbl_appointment), new String[]{"_id"},
                onDayOk() + " AND " + s(R.string.tc_rsv_hour) + " = ? AND " + s(R.string.tc_rsv_minute) + " = ?",
                new String[]{"" + d.get(Calendar.YEAR), "" + d.get(Calendar.MONTH), "" + d.get(Calendar.DAY_OF_MONTH), "" + h, "" + m},
                null, null, null);
        // The test fails here if no OK appointment starts at exactly that time, instead of going
        // on with a made-up id.
        assertTrue(cur.moveToFirst());
        long id = cur.getLong(0);
        cur.close();
        return id;
    }

    private int dayOfYear(Calendar cal) {
        // Packs year and day of year into one int that can be compared, for example day 45 of year
        // Y gives Y*1000+45. The time of day is ignored.
        return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
    }

    private void assertShownFrom(Calendar expected) {
        // Both the grid builder's selected day and the activity's year, month and day fields must
        // point to the expected date.
        assertEquals(dayOfYear(expected), dayOfYear(CalendarGridBuilder.getSelectedDay(main)));
        Calendar set = Calendar.getInstance();
        // set changes only the date fields and keeps the current time, which dayOfYear ignores
        // anyway.
        set.set(main.year, main.month, main.day);
        assertEquals(dayOfYear(expected), dayOfYear(set));
    }

    private void openOptions() {
        main.findViewById(R.id.hour_btns_topSpare).performClick();
        TestApp.idle();
    }

    /** Picks day dayOfMonth in the date picker the main screen started and hands the result back to it. */
    private Intent pickDate(int requestCode, int dayOfMonth) {
        // Main must have started the picker for a result with the expected request code, otherwise
        // the test fails before anything is clicked.
        ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DatePickerAct.class.getName(), req.intent.getComponent().getClassName());
        assertEquals(requestCode, req.requestCode);
        // Main is paused while the picker runs and resumed after the result arrives, and that
        // resume triggers the grid rebuild that the assertions then check.
        c.pause();
        DatePickerAct picker = Robolectric.buildActivity(DatePickerAct.class, req.intent).setup().get();
        // tagC holds the day of month. Only buttons with a click listener count, so an inert cell
        // with the same number is skipped, and the first match is clicked.
        for (IndexedButton b : find(picker.getWindow().getDecorView(), IndexedButton.class))
            if (b.tagC == dayOfMonth && b.hasOnClickListeners()) {
                b.performClick();
                break;
            }
        // A day click must finish the picker. Its result code and intent are then delivered to
        // main as if the framework had returned them.
        assertTrue(picker.isFinishing());
        Intent data = shadowOf(picker).getResultIntent();
        shadowOf(main).receiveResult(req.intent, shadowOf(picker).getResultCode(), data);
        c.resume();
        TestApp.idle();
        return data;
    }

    @Test
    public void s3_gridRowsSizesLabelsColoursIconsAndClosedDays() throws Exception {
        start();
        // hour rows from show_from_hour 10:00 to show_to_hour 19:00 in 15-minute slots
        List<HourButton> rows = find(main.findViewById(R.id.hours), HourButton.class);
        // From 10:00 to 19:00 there are 9 hours of four 15-minute rows each, plus one row for
        // 19:00 itself: 9*4+1 = 37.
        assertEquals(9 * 4 + 1, rows.size());
        assertEquals(10, rows.get(0).hour);
        assertEquals(15, rows.get(1).minute);
        assertEquals(19, rows.get(rows.size() - 1).hour);

        Calendar today = day(0);
        DayLinearLayout col = columns().get(0);
        // b15 and b30 are the sample appointments at 10:15 and 11:00, taken here to last 15 and 30
        // minutes.
        AppointmentButton b15 = button(col, idAt(today, 10, 15)), b30 = button(col, idAt(today, 11, 0));
        // sized by duration: 30 minutes is one slot row higher than 15 minutes
        int slot = main.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
        // Each extra 15 minutes adds one minHeight slot, so the 30-minute button is exactly one
        // slot taller than the 15-minute one.
        assertEquals(slot, b30.getLayoutParams().height - b15.getLayoutParams().height);
        // servant colour
        DatabaseHelper dbh = new DatabaseHelper(main);
        // The button's background must be the drawable resource that ServantDao maps to the
        // appointment's group id.
        assertEquals((int) ServantDao.getIconsByConstId(main, dbh).get(b15.getGroupId()), shadowOf(b15.getBackground()).getCreatedFromResId());
        // bell for the sample appointment with a reminder, auto-SMS icon once one has an SMS reminder
        List<ImageView> icons = find(col, ImageView.class);
        // Before the change the first column holds exactly one icon, the bell.
        assertEquals(1, icons.size());
        assertEquals(R.drawable.bell, shadowOf(icons.get(0).getDrawable()).getCreatedFromResId());
        ContentValues sms = new ContentValues();
        sms.put(s(R.string.tc_sms_reminder_mode), 1);
        // SMS reminder mode 1 on the 11:00 appointment adds the grey auto-SMS icon after resume,
        // so the count goes from one to two.
        db().update(s(R.string.db_tbl_appointment), sms, "_id = " + b30.getAppointmentId(), null);

        // label by config: the customers' names instead of the title
        ConfigDatabase.setConfigValue(main, s(R.string.app_cfg_param_use_as_label), "" + i(R.integer.OPT_LABEL_USE_NAME));
        resume();
        col = columns().get(0);
        // The 11:30 appointment names one customer, so its persons list parses directly as a
        // single id.
        long single = idAt(today, 11, 30);   // one customer
        ContentValues cu = app.core.CustomerTable.loadNameValues(Long.parseLong(row(single).getAsString(s(R.string.tc_rsv_persons_list))), main, dbh);
        assertEquals(cu.getAsString(s(R.string.tc_user_surname)) + " " + cu.getAsString(s(R.string.tc_user_name)), button(col, single).getText().toString());
        assertEquals(2, find(col, ImageView.class).size());
        assertEquals(R.drawable.auto_sms_gray, shadowOf(find(col, ImageView.class).get(1).getDrawable()).getCreatedFromResId());

        // days not in show_days (Sunday) are inactive and greyed out
        int grey = UiHelper.getThemeAttrColor(main, R.attr.calDay_oosArea_color);
        Calendar d = day(0);
        for (DayLinearLayout dll : columns()) {
            // d advances one day per column, in step with columns(). Only Sunday columns must be
            // inactive and greyed.
            boolean sunday = d.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
            assertEquals(!sunday, dll.getActive());
            boolean greyed = false;
            for (View v : find(dll, View.class))
                greyed |= v.getClass() == View.class && v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() == grey;
            assertEquals(sunday, greyed);
            d.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    @Test
    public void rule_overlappingAppointmentsGoIntoSubColumns() throws Exception {
        start();
        Calendar today = day(0);
        // a covers 15:00-16:00, b covers 15:30-16:00, and cc covers 16:00-16:15.
        long a = insert(today, 15, 0, 60, i(R.integer.APPOINTMENT_STATE_OK));
        long b = insert(today, 15, 30, 30, i(R.integer.APPOINTMENT_STATE_OK));
        long cc = insert(today, 16, 0, 15, i(R.integer.APPOINTMENT_STATE_OK));
        resume();
        DayLinearLayout col = columns().get(0);
        // b overlaps a and so forces a second sub-column. cc starts exactly when a ends and does
        // not overlap it, so exactly two sub-columns are built.
        assertEquals(2, col.getChildCount());
        View first = col.getChildAt(0), second = col.getChildAt(1);
        assertNotNull(button(first, a));
        assertNotNull(button(second, b));      // overlaps a: next sub-column
        assertNotNull(button(first, cc));      // starts when a ends: back in the first
        assertNull(button(second, a));
        assertTrue(first instanceof RelativeLayout && second instanceof RelativeLayout);
    }

    @Test
    public void s4_arrowsDatePickerAndDayHeaderNavigate() throws Exception {
        start();
        // Each arrow press shifts the first shown day by seven, the range at start, first forward
        // and then back.
        main.findViewById(R.id.date_arr_right).performClick();
        TestApp.idle();
        assertShownFrom(day(7));
        main.findViewById(R.id.date_arr_left).performClick();
        TestApp.idle();
        assertShownFrom(day(0));

        // tap on a day header: the grid starts at that day
        find(main.findViewById(R.id.days_header), DayButton.class).get(2).performClick();
        TestApp.idle();
        assertShownFrom(day(2));

        // date button → date picker; the picked day is shown
        main.findViewById(R.id.date_buttonH).performClick();
        Calendar target = day(2);
        // The picked day of month is 3 when the target's is above 14, and 20 otherwise, so it
        // always differs from the day already shown.
        int dom = target.get(Calendar.DAY_OF_MONTH) > 14 ? 3 : 20;
        Intent res = pickDate(i(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID), dom);
        // The picker returns, in svi, the id of the button that opened it.
        assertEquals(R.id.date_buttonH, res.getIntExtra("svi", -1));
        target.set(Calendar.DAY_OF_MONTH, dom);
        assertShownFrom(target);
        assertTrue(((TextView) main.findViewById(R.id.date_buttonH)).getText().toString()
                .endsWith(DateTimeFormats.formatDayMonthYear(main, target)));
    }

    @Test
    public void rule_dateArrowsSkipDaysNotInShowDays() throws Exception {
        start();
        // One day per view, and show_days lists 1 to 5, so the right arrow from the Friday skips
        // to the following Monday.
        ConfigDatabase.setConfigValue(main, s(R.string.app_cfg_param_view_days), "1");
        ConfigDatabase.setConfigValue(main, s(R.string.app_cfg_param_show_days), "1,2,3,4,5");
        openAtJanuary8();   // a Friday
        Calendar fri = Calendar.getInstance();
        fri.set(2027, Calendar.JANUARY, 8);
        assertShownFrom(fri);
        assertEquals(1, columns().size());
        main.findViewById(R.id.date_arr_right).performClick();
        TestApp.idle();
        Calendar mon = Calendar.getInstance();
        mon.set(2027, Calendar.JANUARY, 11);
        assertShownFrom(mon);
        main.findViewById(R.id.date_arr_left).performClick();
        TestApp.idle();
        assertShownFrom(fri);
        // opened at a date, Back returns to the caller with nothing
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
    }

    /** The main screen opened at 8 January 2027, as the searches open it. */
    private void openAtJanuary8() {
        // The to_year, to_month and to_day extras make the screen start at that date. The month
        // uses Calendar's zero-based constant.
        Intent at = new Intent(main, CsAppMl21Activity.class).putExtra("to_year", 2027).putExtra("to_month", Calendar.JANUARY).putExtra("to_day", 8);
        // Both fields are replaced, so later resume and pickDate calls act on this new instance.
        c = Robolectric.buildActivity(CsAppMl21Activity.class, at).setup();
        main = c.get();
        TestApp.idle();
    }

    @Test
    public void rule_cacheItemMovedToAJanuaryDayGetsJanuary() throws Exception {
        start();
        long a = idAt(day(0), 12, 0);
        ContentValues cache = new ContentValues();
        cache.put(s(R.string.tc_rsv_state), i(R.integer.APPOINTMENT_STATE_IN_CACHE));
        db().update(s(R.string.db_tbl_appointment), cache, "_id = " + a, null);
        openAtJanuary8();
        // Selects the first hour row, 10:00, on the shown day.
        find(main.findViewById(R.id.hours), HourButton.class).get(0).performClick();
        button(main.findViewById(R.id.cache_layout), a).performLongClick();
        clickInDialog(R.id.cache_item_menu_move2hr);
        // Moving out of the cache takes the year, month and day of the shown day, not only its day
        // of month, plus the hour of the selected row.
        ContentValues moved = row(a);
        assertEquals("2027", moved.getAsString(s(R.string.tc_rsv_year)));
        assertEquals("" + Calendar.JANUARY, moved.getAsString(s(R.string.tc_rsv_month)));
        assertEquals("8", moved.getAsString(s(R.string.tc_rsv_day)));
        assertEquals("10", moved.getAsString(s(R.string.tc_rsv_hour)));
    }

    @Test
    public void s5_rangeSwitch7to14to31to7IsSavedInConfig() throws Exception {
        start();
        // Starting from 7, each press cycles through 14, 31 and back to 7. Each press saves the
        // new count to view_days, builds that many header buttons, and sets the scale divider in
        // shared preferences to 1.5, 2 and then 1.
        String[] expect = {"14", "31", "7"};
        float[] scale = {1.5f, 2f, 1f};
        for (int k = 0; k < 3; k++) {
            openOptions();
            clickInDialog(R.id.app_opt_dayWeekSwitch);
            assertEquals(expect[k], ConfigDatabase.getConfigValue(main, s(R.string.app_cfg_param_view_days)));
            assertEquals(Integer.parseInt(expect[k]), find(main.findViewById(R.id.days_header), DayButton.class).size());
            assertEquals(scale[k], main.getSharedPreferences(main.getPackageName(), Context.MODE_PRIVATE)
                    .getFloat(s(R.string.shPref_scaleDivider), 0), 0.001);
        }
    }

    @Test
    public void s6_tapOnAppointmentShowsFooter() throws Exception {
        start();
        // A plain tap on the 10:15 appointment shows the footer with its note, time and customer
        // name. The footer button hides it again.
        long id = idAt(day(0), 10, 15);
        button(columns().get(0), id).performClick();
        TestApp.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.listview_footerA).getVisibility());
        assertEquals(row(id).getAsString(s(R.string.tc_rsv_note)), ((TextView) main.findViewById(R.id.fotter_text)).getText().toString());
        // The hour text only has to contain the clock DateTimeFormats gives for 10:15, not equal
        // it.
        assertTrue(((TextView) main.findViewById(R.id.fotter_hour_tv)).getText().toString().contains(DateTimeFormats.formatClock(main, 10, 15)));
        assertFalse(((TextView) main.findViewById(R.id.fotter_cu_name)).getText().toString().isEmpty());
        assertNotNull(main.getFooterPanel());
        main.findViewById(R.id.fotter_btn).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.listview_footerA).getVisibility());
    }

    @Test
    public void s7_appointmentMenuEditCacheMapDelete() throws Exception {
        start();
        Calendar today = day(0);
        // Four different appointments are used because moving to cache and deleting remove rows
        // from the grid that a later step would otherwise need.
        long a = idAt(today, 10, 15), b = idAt(today, 10, 30), g = idAt(today, 10, 45), del = idAt(today, 11, 0);

        button(columns().get(0), a).performLongClick();
        clickInDialog(R.id.hour_item_menu_edit);
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AddAppointmentActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(a, edit.intent.getLongExtra("appointment_db_id", -1));
        // Edit starts AddAppointmentActivity for a result, passing the appointment id and the
        // add-appointment request code.
        assertEquals(i(R.integer.ADD_APPOINTMENT_ACTIVITY_ID), edit.requestCode);

        button(columns().get(0), a).performLongClick();
        clickInDialog(R.id.hour_item_menu_move2cache);
        // Moving to cache sets the state to IN_CACHE, so the button leaves the day column and
        // appears in the cache strip.
        assertEquals("" + i(R.integer.APPOINTMENT_STATE_IN_CACHE), row(a).getAsString(s(R.string.tc_rsv_state)));
        assertNotNull(button(main.findViewById(R.id.cache_layout), a));
        assertNull(button(columns().get(0), a));

        button(columns().get(0), b).performLongClick();
        clickInDialog(R.id.hour_item_menu_copy2cache);
        // Copying leaves the original OK in the grid, yet the cache strip now holds two buttons:
        // the moved a plus one for b.
        assertEquals("" + i(R.integer.APPOINTMENT_STATE_OK), row(b).getAsString(s(R.string.tc_rsv_state)));
        assertEquals(2, find(main.findViewById(R.id.cache_layout), AppointmentButton.class).size());

        // show on map: the appointment's own location
        ContentValues loc = new ContentValues();
        loc.put(s(R.string.tc_rsv_loc_lat), 52.5);
        loc.put(s(R.string.tc_rsv_loc_lng), 13.4);
        // The map action passes the appointment's stored latitude and longitude as the lat and lng
        // extras.
        db().update(s(R.string.db_tbl_appointment), loc, "_id = " + g, null);
        button(columns().get(0), g).performLongClick();
        clickInDialog(R.id.hour_item_menu_gps);
        ShadowActivity.IntentForResult map = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MapItemLocationAct.class.getName(), map.intent.getComponent().getClassName());
        assertEquals(52.5, map.intent.getDoubleExtra("lat", 0), 0.0001);
        assertEquals(13.4, map.intent.getDoubleExtra("lng", 0), 0.0001);

        // e-mail opens the recipients dialog
        button(columns().get(0), g).performLongClick();
        clickInDialog(R.id.hour_item_menu_send_email);
        assertFalse(find(dialog().findViewById(R.id.items_list_ll), android.widget.CheckBox.class).isEmpty());

        button(columns().get(0), del).performLongClick();
        clickInDialog(R.id.hour_item_menu_delete);
        // Delete first asks for confirmation. OK then removes both the row and its button.
        clickInDialog(R.id.ok_btn);
        assertNull(row(del));
        assertNull(button(columns().get(0), del));
    }

    @Test
    public void s8_cacheItemsMoveAndCopyToTheSelectedHour() throws Exception {
        start();
        Calendar today = day(0);
        long a = idAt(today, 12, 0), b = idAt(today, 12, 15);
        ContentValues cache = new ContentValues();
        cache.put(s(R.string.tc_rsv_state), i(R.integer.APPOINTMENT_STATE_IN_CACHE));
        // One update moves the 12:00 and 12:15 appointments into the cache, and resume then lists
        // both in the strip.
        db().update(s(R.string.db_tbl_appointment), cache, "_id IN (" + a + "," + b + ")", null);
        resume();
        LinearLayout strip = main.findViewById(R.id.cache_layout);
        assertEquals(2, find(strip, AppointmentButton.class).size());

        // tap picks the item (yellow) and shows its footer
        button(strip, a).performClick();
        // A tapped cache item is marked by yellow text and shows the footer, as for a grid
        // appointment.
        assertEquals(Color.YELLOW, button(strip, a).getCurrentTextColor());
        assertEquals(View.VISIBLE, main.findViewById(R.id.listview_footerA).getVisibility());

        List<HourButton> rows = find(main.findViewById(R.id.hours), HourButton.class);
        // Row 28 is 10:00 plus 28*15 minutes, which is 17:00.
        rows.get(28).performClick();      // 17:00
        button(strip, a).performLongClick();
        clickInDialog(R.id.cache_item_menu_move2hr);
        // Moving sets the state to OK and takes the selected row's hour and minute and the shown
        // day, which here is today.
        ContentValues moved = row(a);
        assertEquals("" + i(R.integer.APPOINTMENT_STATE_OK), moved.getAsString(s(R.string.tc_rsv_state)));
        assertEquals("17", moved.getAsString(s(R.string.tc_rsv_hour)));
        assertEquals("0", moved.getAsString(s(R.string.tc_rsv_minute)));
        assertEquals("" + today.get(Calendar.DAY_OF_MONTH), moved.getAsString(s(R.string.tc_rsv_day)));
        assertNotNull(button(columns().get(0), a));

        // Row 32 is 10:00 plus 32*15 = 480 minutes, which is 18:00.
        find(main.findViewById(R.id.hours), HourButton.class).get(32).performClick();   // 18:00
        button(strip, b).performLongClick();
        clickInDialog(R.id.cache_item_menu_copy2hr);
        // Copying keeps the cached original and adds exactly one OK appointment at 18 today.
        assertEquals("" + i(R.integer.APPOINTMENT_STATE_IN_CACHE), row(b).getAsString(s(R.string.tc_rsv_state)));
        assertEquals(1, count(onDayOk() + " AND " + s(R.string.tc_rsv_hour) + " = 18", today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)));
    }

    @Test
    public void s9_freeSlotMenuAddsAndPutsFromCache() throws Exception {
        start();
        Calendar tomorrow = day(1);
        // Rows are minHeight pixels apart, so y = 24 rows is 10:00 plus 24*15 minutes, 16:00, and
        // column 1 is tomorrow.
        int rowH = main.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
        DayLinearLayout col = columns().get(1);
        // touch the 16:00 slot of tomorrow, then long press
        col.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 24 * rowH, 0));
        assertTrue(find(main.findViewById(R.id.hours), HourButton.class).get(24).selected);
        col.performLongClick();
        clickInDialog(R.id.hour_menu_add);
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AddAppointmentActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(tomorrow.get(Calendar.YEAR), add.intent.getIntExtra("year", -1));
        assertEquals(tomorrow.get(Calendar.MONTH), add.intent.getIntExtra("month", -1));
        assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), add.intent.getIntExtra("day", -1));
        assertEquals(16, add.intent.getIntExtra("hour", -1));
        assertEquals(0, add.intent.getIntExtra("minute", -1));

        // put the cached appointment there
        long a = idAt(day(0), 12, 0);
        ContentValues cache = new ContentValues();
        cache.put(s(R.string.tc_rsv_state), i(R.integer.APPOINTMENT_STATE_IN_CACHE));
        // resume rebuilds the columns, so col is fetched again and the touch is repeated on the
        // new view.
        db().update(s(R.string.db_tbl_appointment), cache, "_id = " + a, null);
        resume();
        col = columns().get(1);
        col.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 24 * rowH, 0));
        col.performLongClick();
        // Put-from-cache moves the cached appointment into the touched slot and sets its state to
        // OK.
        clickInDialog(R.id.hour_menu_put_from_cache);
        ContentValues put = row(a);
        assertEquals("" + i(R.integer.APPOINTMENT_STATE_OK), put.getAsString(s(R.string.tc_rsv_state)));
        assertEquals("" + tomorrow.get(Calendar.DAY_OF_MONTH), put.getAsString(s(R.string.tc_rsv_day)));
        assertEquals("16", put.getAsString(s(R.string.tc_rsv_hour)));
        assertNotNull(button(columns().get(1), a));
    }

    @Test
    public void s10_wholeDaySmsMoveCopyDelete() throws Exception {
        start();
        Calendar today = day(0);
        // the SMS helper app is installed
        shadowOf(main.getPackageManager()).addServiceIfNotPresent(new ComponentName(s(R.string.libsms_pkg), s(R.string.libsms_sms_srvcD)));
        find(main.findViewById(R.id.days_header), DayButton.class).get(0).performLongClick();
        clickInDialog(R.id.sms_all_btn);
        clickInDialog(R.id.send_msg_btn);
        Intent sms = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(sms);
        // The service gets action RUN and two parallel lists, cn and ts, which must be non-empty
        // and of equal length.
        assertEquals("RUN", sms.getAction());
        assertFalse(sms.getStringArrayListExtra("cn").isEmpty());
        assertEquals(sms.getStringArrayListExtra("cn").size(), sms.getStringArrayListExtra("ts").size());

        // The day of month is 5 when today is the 10th or later, and 25 otherwise, so it differs
        // from today. target2 is the day after it, at most the 26th.
        int dom = today.get(Calendar.DAY_OF_MONTH) >= 10 ? 5 : 25;
        Calendar target = day(0), target2 = day(0);
        target.set(Calendar.DAY_OF_MONTH, dom);
        target2.set(Calendar.DAY_OF_MONTH, dom + 1);

        find(main.findViewById(R.id.days_header), DayButton.class).get(0).performLongClick();
        clickInDialog(R.id.move_all_btn);
        // Move-all asks for a date through the picker with request code 12927. Today's
        // appointments leave, and the grid jumps to the target.
        pickDate(12927, dom);
        assertEquals(0, countOn(today));
        // The sample day holds eight OK appointments, all moved together.
        assertEquals(8, countOn(target));
        assertShownFrom(target);

        find(main.findViewById(R.id.days_header), DayButton.class).get(0).performLongClick();
        clickInDialog(R.id.copy_all_btn);
        // Copy-all keeps the eight at target and adds eight at target2. The grid then starts at
        // target2, so column 0 is target2 when delete-all runs.
        pickDate(12928, dom + 1);
        assertEquals(8, countOn(target));
        assertEquals(8, countOn(target2));
        assertShownFrom(target2);

        find(main.findViewById(R.id.days_header), DayButton.class).get(0).performLongClick();
        clickInDialog(R.id.delete_all_btn);
        // After confirmation, delete-all clears the first day shown, target2, both in the database
        // and in the grid.
        clickInDialog(R.id.ok_btn);
        assertEquals(0, countOn(target2));
        assertEquals(0, find(columns().get(0), AppointmentButton.class).size());
    }

    @Test
    public void s11_optionsMenuOpensEachScreen() throws Exception {
        start();
        // SMS capability is turned on in the telephony shadow and useGsm is set to Y before the
        // menu entries are tried.
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);
        ConfigDatabase.setConfigValue(main, s(R.string.app_cfg_param_useGsm), "Y");
        Object[][] items = {
                {R.id.app_opt_mapView, MapMainOSMAct.class}, {R.id.app_opt_tasks, ToDoTasksActivity.class},
                {R.id.app_opt_settings, AppConfigActivity.class}, {R.id.app_opt_save2file, SelRsvItems4rptDlg.class},
                {R.id.app_opt_customers, CustomersActivity.class}, {R.id.app_opt_grpmsg, MassMessageActivity2.class}};
        // The options dialog is reopened for each entry, and assertOpened takes exactly one
        // started intent per entry, so each check sees only its own intent.
        for (Object[] it : items) {
            openOptions();
            clickInDialog((Integer) it[0]);
            assertOpened((Class<?>) it[1]);
        }
        Object[][] searches = {{R.id.searchbyname_btn, SearchReservationActivity.class},
                {R.id.searchbygroup_btn, SearchServiceReservationActivity.class}, {R.id.searchbytext_btn, SearchReservationActivity.class}};
        for (Object[] it : searches) {
            openOptions();
            clickInDialog(R.id.app_opt_search);
            clickInDialog((Integer) it[0]);
            Intent in = assertOpened((Class<?>) it[1]);
            // The name and text searches open the same activity. Only the text search adds the md
            // extra.
            assertEquals(it[0].equals(R.id.searchbytext_btn), in.hasExtra("md"));
        }
    }

    /**
     * Checks the class the next started intent targets, and that the package manager resolves that
     * intent to an activity.
     */
    private Intent assertOpened(Class<?> cls) {
        Intent in = shadowOf(main).getNextStartedActivity();
        assertNotNull(cls.getSimpleName(), in);
        assertEquals(cls.getName(), in.getComponent().getClassName());
        assertNotNull(cls.getSimpleName(), main.getPackageManager().resolveActivity(in, 0));
        return in;
    }

    @Test
    public void s12_keepDaysDeletesExpiredAppointmentsOnExit() throws Exception {
        start();
        // The ten-day-old OK and cached appointments and the three-day-old OK one sit on both
        // sides of the one-week limit.
        long old = insert(day(-10), 10, 0, 15, i(R.integer.APPOINTMENT_STATE_OK));
        long oldCached = insert(day(-10), 11, 0, 15, i(R.integer.APPOINTMENT_STATE_IN_CACHE));
        long recent = insert(day(-3), 10, 0, 15, i(R.integer.APPOINTMENT_STATE_OK));
        // Destroying the screen runs the exit clean-up. Under the default keep setting nothing is
        // removed.
        c.pause().stop().destroy();
        assertNotNull(row(old));       // default ALWAYS keeps everything

        start();
        // Under WEEK, the ten-day-old OK appointment is deleted. The three-day-old one and the
        // cached one stay.
        ConfigDatabase.setConfigValue(main, s(R.string.app_cfg_param_keep_days), "WEEK");
        c.pause().stop().destroy();
        assertNull(row(old));
        assertNotNull(row(oldCached));  // the cache is never cleared
        assertNotNull(row(recent));
    }
}
