/*
 * Drives the appointment features end to end under Robolectric. Each test starts the main
 * calendar, or builds a screen from an intent, then clicks through the real views and dialogs and
 * answers started pickers with receiveResult. Afterwards it reads the database directly to check
 * what the screens stored. The support helpers carry the shared steps: save presses OK and
 * requires the form to finish; openEditForm and openSearch walk the menus; results and waitFor
 * poll until a background search has filled its list; rows, one, count and exec run raw SQL
 * through a fresh DatabaseHelper. Several tests depend on rows present at start, such as users,
 * servants, services and appointments tomorrow with reminder mode 1.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.core.ConfigDatabase;
import app.core.DatabaseHelper;
import widget.ItemCheckBox;

/** A1-A11 run from the program's start (or, for a screen nothing starts, from the intent its code reads). */
@RunWith(RobolectricTestRunner.class)
public class AppointmentJobsTest {

    // ---------------------------------------------------------------- A1 create
    @Test
    public void a1_createAppointmentFromTheCalendar() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        batteryOptimisationOff(main);
        // The round add button starts AddAppointmentActivity for a new appointment, and the test
        // continues on that started screen.
        main.findViewById(R.id.main_add_round_btn).performClick();
        AddAppointmentActivity add = TestApp.startNext(main, AddAppointmentActivity.class).get();

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // The date button launches DatePickerAct. The test answers it directly instead of driving
        // the picker.
        add.findViewById(R.id.date_btn).performClick();
        Intent picker = shadowOf(add).getNextStartedActivity();
        assertEquals(DatePickerAct.class.getName(), picker.getComponent().getClassName());
        // The reply names the asking button in svi and carries the date with a zero-based Calendar
        // month, the same numbering tc_rsv_month is compared against below.
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("svi", R.id.date_btn).putExtra("to_year", tomorrow.get(Calendar.YEAR))
                .putExtra("to_month", tomorrow.get(Calendar.MONTH)).putExtra("to_day", tomorrow.get(Calendar.DATE)));

        add.findViewById(R.id.rsv_rmdmins_btn_ll).performClick();
        // The rmd_1h choice in the reminder dialog ends up as reminder mode 4 in the saved row.
        ShadowDialog.getLatestDialog().findViewById(R.id.rmd_1h).performClick();
        ((EditText) add.findViewById(R.id.title_edit)).setText("New visit");
        ((EditText) add.findViewById(R.id.appt_note)).setText("first visit");
        // save fails the test unless the form finishes.
        save(add);

        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The form hands the chosen day back to its caller in the d extra.
        assertEquals(tomorrow.get(Calendar.DATE), shadowOf(add).getResultIntent().getIntExtra("d", -1));
        ContentValues row = one(add, "SELECT * FROM db_tbl_appointment WHERE tc_rsv_title = 'New visit'");
        assertEquals(tomorrow.get(Calendar.YEAR), (int) row.getAsInteger("tc_rsv_year"));
        assertEquals(tomorrow.get(Calendar.MONTH), (int) row.getAsInteger("tc_rsv_month"));
        assertEquals(tomorrow.get(Calendar.DATE), (int) row.getAsInteger("tc_rsv_day"));
        assertEquals("first visit", row.getAsString("tc_rsv_note"));
        assertEquals(4, (int) row.getAsInteger("tc_reminder_mode"));
        assertEquals(add.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), (int) row.getAsInteger("tc_rsv_state"));
        // With no servant chosen, the new row belongs to the default servant.
        assertEquals(app.core.ServantRepo.getDefaultServantId(add), (long) row.getAsLong("tc_rsv_grp_id"));
        // reminders rebuilt: a notification reminder for the new row
        assertEquals(1, count(add, "SELECT * FROM tbl_reminder WHERE tc_rmd_type = 0 AND tc_rmd_parent_id = " + row.getAsLong("_id")));
    }

    // ---------------------------------------------------------------- A2 edit
    @Test
    public void a2_editAppointmentFromItsMenu() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        // Needs an appointment tomorrow with reminder mode 1; one() fails with the query text if
        // no such row exists.
        long id = futureAppointmentWithReminder(main);
        batteryOptimisationOff(main);
        AddAppointmentActivity edit = openEditForm(main, id);
        // The delete button is shown when the form opens an existing appointment.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.delete_btn).getVisibility());

        edit.findViewById(R.id.time_btn).performClick();
        Intent picker = shadowOf(edit).getNextStartedActivity();
        assertEquals(TimePickerDlgAct.class.getName(), picker.getComponent().getClassName());
        // The time picker reply carries 17:40 in h and m, with the time button's id in svi.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("svi", R.id.time_btn).putExtra("h", 17).putExtra("m", 40));
        TestApp.comeBack(edit);                                    // e.g. from the services picker: the picked time stays
        ((EditText) edit.findViewById(R.id.title_edit)).setText("Moved");
        save(edit);

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        ContentValues row = one(edit, "SELECT * FROM db_tbl_appointment WHERE _id = " + id);
        assertEquals("Moved", row.getAsString("tc_rsv_title"));
        assertEquals(17, (int) row.getAsInteger("tc_rsv_hour"));
        assertEquals(40, (int) row.getAsInteger("tc_rsv_minute"));
        // Exactly one row carries the new title, so saving updated the appointment instead of
        // inserting a copy.
        assertEquals(1, count(edit, "SELECT * FROM db_tbl_appointment WHERE tc_rsv_title = 'Moved'"));
    }

    // ---------------------------------------------------------------- A3 delete
    @Test
    public void a3_deleteAppointmentAfterConfirmation() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        long id = futureAppointmentWithReminder(main);
        // Reminders must exist first, so their absence afterwards shows that the delete removed
        // them too.
        assertTrue(count(main, "SELECT * FROM tbl_reminder WHERE tc_rmd_parent_id = " + id) > 0);
        AddAppointmentActivity edit = openEditForm(main, id);

        edit.findViewById(R.id.delete_btn).performClick();
        // The delete asks for confirmation in a dialog, and its OK button carries the delete out.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        // Lets posted work finish before the database is read.
        TestApp.idle();

        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(0, count(edit, "SELECT * FROM db_tbl_appointment WHERE _id = " + id));
        assertEquals(0, count(edit, "SELECT * FROM tbl_reminder WHERE tc_rmd_parent_id = " + id));
    }

    // ---------------------------------------------------------------- A4 stopwatch
    @Test
    public void a4_stopwatchAccumulatesWorkTimeOfANewAppointment() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        main.findViewById(R.id.main_add_round_btn).performClick();
        AddAppointmentActivity add = TestApp.startNext(main, AddAppointmentActivity.class).get();

        // Opens the stopwatch dialog for a new, unsaved appointment.
        add.findViewById(R.id.rsv_rtc_duration_btn_ll).performClick();
        Dialog clock = ShadowDialog.getLatestDialog();
        View startPause = clock.findViewById(R.id.startpause_btn);
        startPause.performClick();
        // The clock counts real time, so 300 ms of sleep between start and pause must add at least
        // 300 ms.
        Thread.sleep(300);
        startPause.performClick();
        // While the form is unsaved, the running total lives in the scratch row with _id 0.
        long first = one(add, "SELECT * FROM db_tbl_appointment WHERE _id = 0").getAsLong("tc_rsv_rtc_duration_ms");
        startPause.performClick();
        Thread.sleep(300);
        // A second start and pause adds to the first total rather than restarting it.
        startPause.performClick();
        clock.dismiss();
        ((EditText) add.findViewById(R.id.title_edit)).setText("Timed");
        save(add);

        ContentValues row = one(add, "SELECT * FROM db_tbl_appointment WHERE tc_rsv_title = 'Timed'");
        // the clock counts wall time (the app reads System.currentTimeMillis)
        assertTrue(first >= 300 && first < 5000);
        // After both runs, the saved duration is at least the first total plus the second 300 ms.
        assertTrue(row.getAsLong("tc_rsv_rtc_duration_ms") >= first + 300);
        // A start time of 0 in the saved row means the clock is not running.
        assertEquals(0L, (long) row.getAsLong("tc_rsv_rtc_start_ts"));
        // the form's scratch row (_id 0) is reset for the next new appointment
        assertEquals(0L, (long) one(add, "SELECT * FROM db_tbl_appointment WHERE _id = 0").getAsLong("tc_rsv_rtc_duration_ms"));
    }

    // ---------------------------------------------------------------- A5 search by customer
    @Test
    public void a5_searchByCustomerFindsHisAppointmentsAndSavesAReport() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        SearchReservationActivity search = openSearch(main, R.id.searchbyname_btn, SearchReservationActivity.class);
        ContentValues cu = one(main, "SELECT * FROM db_tbl_user ORDER BY _id LIMIT 1");
        long cuId = cu.getAsLong("_id");
        ((EditText) search.findViewById(R.id.customer_edit)).setText(cu.getAsString("tc_user_surname") + " " + cu.getAsString("tc_user_name"));
        Set<Long> found = results(search, true);

        Set<Long> expected = new HashSet<>();
        // Wrapping the persons list in commas matches whole ids only. For customer 2, the list
        // "3,12" becomes ",3,12,", which does not contain ",2,", while "2,12" does.
        for (ContentValues r : rows(main, "SELECT * FROM db_tbl_appointment WHERE _id > 0"))
            if (("," + r.getAsString("tc_rsv_persons_list") + ",").contains("," + cuId + ",")) expected.add(r.getAsLong("_id"));
        // Guards against an empty expected set, which would let an empty result pass.
        assertFalse(expected.isEmpty());
        assertEquals(expected, found);

        // The report's file name starts with the customer's name, spaces turned into underscores,
        // followed by a dash.
        File report = saveReport(search, (cu.getAsString("tc_user_surname") + " " + cu.getAsString("tc_user_name")).replace(" ", "_") + "-");
        assertTrue(report.length() > 0);

        // open a result: the calendar gets its date
        ((LinearLayout) search.findViewById(R.id.text_rows_ll)).getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The result intent carries the appointment's year in to_year.
        assertTrue(shadowOf(search).getResultIntent().getIntExtra("to_year", -1) > 2000);
    }

    // ---------------------------------------------------------------- A6 search by text, delete checked
    @Test
    public void a6_searchByTextTakesPercentAndUnderscoreLiterallyAndDeletesCheckedRows() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        // Takes the two latest appointments by date: one to match and one that must not.
        List<ContentValues> future = rows(main, "SELECT * FROM db_tbl_appointment WHERE _id > 0 ORDER BY tc_rsv_year DESC, tc_rsv_month DESC, tc_rsv_day DESC LIMIT 2");
        long hit = future.get(0).getAsLong("_id"), miss = future.get(1).getAsLong("_id");
        exec(main, "UPDATE db_tbl_appointment SET tc_rsv_note = 'paid 50%_ cash' WHERE _id = " + hit);
        // If % and _ acted as LIKE wildcards, "50%_" would also match "50ab". Only the literal hit
        // may be found.
        exec(main, "UPDATE db_tbl_appointment SET tc_rsv_note = 'paid 50ab cash' WHERE _id = " + miss);

        SearchReservationActivity search = openSearch(main, R.id.searchbytext_btn, SearchReservationActivity.class);
        ((EditText) search.findViewById(R.id.customer_edit)).setText("50%_");
        search.findViewById(R.id.search_btn).performClick();
        assertEquals(Set.of(hit), results(search, true));
        // searching in neither title nor description finds nothing; its report is still saved
        search.findViewById(R.id.menu_btn).performClick();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.opt_title_cb)).setChecked(false);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.opt_descr_cb)).setChecked(false);
        // Waits until the list is empty and the search button is enabled again, which means the
        // search has finished.
        waitFor(() -> views(search.findViewById(R.id.cb_rows_ll), RecipientCheckBox.class).isEmpty()
                && search.findViewById(R.id.search_btn).isEnabled());
        // The report prefix comes from the text-search string resource.
        assertTrue(saveReport(search, search.getString(R.string.text_TextSearch_htmlPrefix) + "-").length() > 0);
        search.findViewById(R.id.menu_btn).performClick();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.opt_descr_cb)).setChecked(true);
        assertEquals(Set.of(hit), results(search, true));

        // delete mode: check the row, delete, confirm
        search.findViewById(R.id.menu_btn).performClick();
        // Delete mode reruns the search and shows check boxes beside the rows.
        ShadowDialog.getLatestDialog().findViewById(R.id.srch_opt_del).performClick();
        assertEquals(Set.of(hit), results(search, true));
        assertEquals(View.VISIBLE, search.findViewById(R.id.cb_rows_ll).getVisibility());
        // Checks every listed box, which here is only the hit.
        for (View v : views(search.findViewById(R.id.cb_rows_ll), RecipientCheckBox.class)) ((RecipientCheckBox) v).setChecked(true);
        search.findViewById(R.id.delBtn_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        TestApp.idle();
        assertEquals(0, count(main, "SELECT * FROM db_tbl_appointment WHERE _id = " + hit));
        // The similar but non-matching row must remain.
        assertEquals(1, count(main, "SELECT * FROM db_tbl_appointment WHERE _id = " + miss));
    }

    // ---------------------------------------------------------------- A7 search by servant
    @Test
    public void a7_searchByServantListsItsAppointmentsAndSavesAReport() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        SearchServiceReservationActivity search = openSearch(main, R.id.searchbygroup_btn, SearchServiceReservationActivity.class);
        // Picks the servant with the most appointments, so the result list is as long as the data
        // allows.
        long servant = one(main, "SELECT tc_rsv_grp_id FROM db_tbl_appointment WHERE _id > 0 GROUP BY tc_rsv_grp_id ORDER BY COUNT(*) DESC LIMIT 1").getAsLong("tc_rsv_grp_id");
        pickServant(search, servant);
        Set<Long> found = results(search, true);

        Set<Long> expected = new HashSet<>();
        // The expected ids are all of that servant's appointments.
        for (ContentValues r : rows(main, "SELECT _id FROM db_tbl_appointment WHERE _id > 0 AND tc_rsv_grp_id = " + servant))
            expected.add(r.getAsLong("_id"));
        assertEquals(expected, found);

        // The report name starts with the servant label shown on the picker button, spaces
        // replaced by underscores, followed by a dash.
        File report = saveReport(search, ((Button) search.findViewById(R.id.srchPerSrvc_service_spinner_btn)).getText().toString().replace(" ", "_") + "-");
        assertTrue(report.length() > 0);
    }

    // ---------------------------------------------------------------- A8 pick participants
    @Test
    public void a8_pickParticipants() throws Exception {
        TestApp.startMain();
        List<ContentValues> users = rows(RuntimeEnvironment.getApplication(), "SELECT _id FROM db_tbl_user ORDER BY _id LIMIT 3");
        long u1 = users.get(0).getAsLong("_id"), u2 = users.get(1).getAsLong("_id"), u3 = users.get(2).getAsLong("_id");
        // The idss extra lists the already chosen user ids, comma separated, and the screen opens
        // with those boxes checked.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), SelPersonsAct.class).putExtra("idss", u1 + "," + u2);
        SelPersonsAct sel = Robolectric.buildActivity(SelPersonsAct.class, in).setup().get();

        assertTrue(box(sel, u1).isChecked());
        assertTrue(box(sel, u2).isChecked());
        assertFalse(box(sel, u3).isChecked());
        // Unchecks u1 and checks u3.
        box(sel, u1).setChecked(false);
        box(sel, u3).setChecked(true);
        sel.findViewById(R.id.ok_btn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(sel).getResultCode());
        // The iss result lists the checked ids in list order, here u2 then u3.
        assertEquals(u2 + "," + u3, shadowOf(sel).getResultIntent().getStringExtra("iss"));
    }

    // ---------------------------------------------------------------- A9 find text in a note
    @Test
    public void a9_findTextInACustomerNote() throws Exception {
        TestApp.startMain();
        long cuId = one(RuntimeEnvironment.getApplication(), "SELECT _id FROM db_tbl_user ORDER BY _id LIMIT 1").getAsLong("_id");
        // A three-line note in which only "call" and "small" contain ll.
        exec(RuntimeEnvironment.getApplication(), "UPDATE db_tbl_user SET tc_user_note = 'call back\nnot before noon\nsmall dog' WHERE _id = " + cuId);
        Intent in = new Intent(RuntimeEnvironment.getApplication(), CreateUserActivity.class).putExtra("user_db_id", cuId);
        CreateUserActivity user = Robolectric.buildActivity(CreateUserActivity.class, in).setup().get();
        user.findViewById(R.id.ico_search_text).performClick();
        SearchTextAct find = TestApp.startNext(user, SearchTextAct.class).get();

        ((EditText) find.findViewById(R.id.pattern_etv)).setText("LL");
        // The uppercase pattern LL still counts 2 matches, so the count ignores case.
        assertEquals("2", ((TextView) find.findViewById(R.id.match_cnt_tv)).getText().toString());
        ((EditText) find.findViewById(R.id.pattern_etv)).setText("dog");
        assertEquals("1", ((TextView) find.findViewById(R.id.match_cnt_tv)).getText().toString());
    }

    // ---------------------------------------------------------------- A10 photo title/description
    @Test
    public void a10_editAPhotoTitleAndDescription() throws Exception {
        TestApp.startMain();
        android.app.Application app = RuntimeEnvironment.getApplication();
        long cuId = one(app, "SELECT _id FROM db_tbl_user ORDER BY _id LIMIT 1").getAsLong("_id");
        // A photo row with an old title and description for the viewer to open.
        exec(app, "INSERT INTO db_tbl_cuphoto (tc_cuphoto_cuId, tc_cuphoto_fname, tc_cuphoto_title, tc_cuphoto_descr) VALUES (" + cuId + ", 'p1.jpg', 'old', 'old text')");
        long photoId = one(app, "SELECT _id FROM db_tbl_cuphoto").getAsLong("_id");
        // The viewer gets the photo row's id in the id extra, plus a folder path and a text in the
        // other two extras.
        PhotoViewAct view = Robolectric.buildActivity(PhotoViewAct.class, new Intent(app, PhotoViewAct.class)
                .putExtra("id", photoId).putExtra("pfd", app.getFilesDir().getPath()).putExtra("cn", "X")).setup().get();
        view.findViewById(R.id.edit_btn).performClick();
        EditDescrTextAct ed = TestApp.startNext(view, EditDescrTextAct.class).get();

        // The editor opens prefilled with the stored title.
        assertEquals("old", ((EditText) ed.findViewById(R.id.title_etv)).getText().toString());
        ((EditText) ed.findViewById(R.id.title_etv)).setText("Before");
        ((EditText) ed.findViewById(R.id.descr_etv)).setText("left side");
        ed.findViewById(R.id.ok_btn).performClick();

        // OK stores both texts and closes the editor.
        assertTrue(ed.isFinishing());
        ContentValues row = one(app, "SELECT * FROM db_tbl_cuphoto WHERE _id = " + photoId);
        assertEquals("Before", row.getAsString("tc_cuphoto_title"));
        assertEquals("left side", row.getAsString("tc_cuphoto_descr"));
    }

    // ---------------------------------------------------------------- A11 services and quantities
    @Test
    public void a11_pickServicesAndQuantities() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        main.findViewById(R.id.main_add_round_btn).performClick();
        AddAppointmentActivity add = TestApp.startNext(main, AddAppointmentActivity.class).get();
        add.findViewById(R.id.add_srvc_iv).performClick();
        // Peeking leaves the picker intent queued. pick is kept so its result can be delivered
        // back to the form later.
        Intent pick = shadowOf(add).peekNextStartedActivity();
        ServiceSelectAct sel = TestApp.startNext(add, ServiceSelectAct.class).get();

        LinearLayout rows = sel.findViewById(R.id.srvc_rows_ll);
        // Services sorted by name ignoring case, the order the picker's rows are taken in here.
        List<ContentValues> services = rows(sel, "SELECT * FROM db_tbl_service ORDER BY tc_srvc_name COLLATE NOCASE");
        // Two taps on the first row's plus button and one tap on the second row's.
        plus(rows.getChildAt(0), 2);
        plus(rows.getChildAt(1), 1);
        sel.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(sel).getResultCode());
        String svi = shadowOf(sel).getResultIntent().getStringExtra("svi");
        // Each picked service appears as id:quantity:-1.0, joined by commas. With ids 4 and 7 that
        // is "4:2:-1.0,7:1:-1.0".
        assertEquals(services.get(0).getAsLong("_id") + ":2:-1.0," + services.get(1).getAsLong("_id") + ":1:-1.0", svi);

        // Hands the picker's result back to the form, as if the user had returned from the picker.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, shadowOf(sel).getResultIntent());
        // two service rows and the sum row: twice the first price plus the second
        LinearLayout shown = add.findViewById(R.id.rsv_srvcs_ll);
        // Two service rows plus the sum row.
        assertEquals(3, shown.getChildCount());
        double total = services.get(0).getAsDouble("tc_srvc_price") + services.get(1).getAsDouble("tc_srvc_price");
        String sum = ((TextView) shown.getChildAt(2)).getText().toString();
        // The sum is formatted with two decimals only when it has a fraction, in the default
        // locale: 12.5 shows as 12.50 and 30.0 as 30.
        assertTrue(sum, sum.contains(" / " + String.format(total % 1.0 != 0.0 ? "%.2f" : "%.0f", total) + " "));
        ((EditText) add.findViewById(R.id.title_edit)).setText("With services");
        save(add);
        // The saved appointment stores the picker's string unchanged.
        assertEquals(svi, one(add, "SELECT * FROM db_tbl_appointment WHERE tc_rsv_title = 'With services'").getAsString("tc_rsv_srvcs"));
    }

    // ================================================================ support

    /** Host: the user has switched the battery optimisation off for the app (the form asks for it when a reminder is set). */
    static void batteryOptimisationOff(Activity a) {
        // Makes the shadow power manager report that the app ignores battery optimisations.
        shadowOf(a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
    }

    static void save(AddAppointmentActivity form) {
        form.findViewById(R.id.ok_btn).performClick();
        // Runs the main looper for 100 ms, so work posted by the save step completes before the
        // check.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue("the form did not save", form.isFinishing());
    }

    /** An appointment after today that has a reminder, as the sample data holds. */
    static long futureAppointmentWithReminder(Activity a) {
        Calendar t = Calendar.getInstance();
        t.add(Calendar.DATE, 1);
        // Year, month and day come from Calendar, with the month zero-based as the rows store it.
        // Reminder mode 1 selects rows that have a reminder.
        return one(a, "SELECT _id FROM db_tbl_appointment WHERE tc_reminder_mode = 1 AND tc_rsv_year = " + t.get(Calendar.YEAR)
                + " AND tc_rsv_month = " + t.get(Calendar.MONTH) + " AND tc_rsv_day = " + t.get(Calendar.DATE) + " LIMIT 1").getAsLong("_id");
    }

    /** Long press on the appointment in the calendar grid, then "edit" in its menu. */
    static AddAppointmentActivity openEditForm(CsAppMl21Activity main, long id) {
        // Searches the whole window for the grid button bound to this appointment id; get() throws
        // if no such button is shown.
        View btn = views(main.getWindow().getDecorView(), AppointmentButton.class).stream()
                .filter(v -> ((AppointmentButton) v).getAppointmentId() == id).findFirst().get();
        btn.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.hour_item_menu_edit).performClick();
        // Checks that the started intent carries the id before the form is built from it.
        Intent next = shadowOf(main).peekNextStartedActivity();
        assertEquals(id, next.getLongExtra("appointment_db_id", -1));
        return TestApp.startNext(main, AddAppointmentActivity.class).get();
    }

    /** Options → search → one of the three search kinds. */
    static <T extends Activity> T openSearch(CsAppMl21Activity main, int kind, Class<T> cls) {
        // The spare top hour button opens the options dialog. Its search entry then opens a dialog
        // listing the search kinds.
        main.findViewById(R.id.hour_btns_topSpare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_search).performClick();
        TestApp.idle();
        ShadowDialog.getLatestDialog().findViewById(kind).performClick();
        TestApp.idle();
        return TestApp.startNext(main, cls).get();
    }

    static void pickServant(SearchServiceReservationActivity search, long servant) {
        ContentValues s = one(search, "SELECT * FROM db_tbl_servant WHERE _id = " + servant);
        // Surname and name are joined with no space, matching the text the picker's buttons show.
        String label = s.getAsString("tc_servant_surname") + s.getAsString("tc_servant_name");
        search.findViewById(R.id.srchPerSrvc_service_spinner_btn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Clicks the dialog button whose text equals that label.
        views(d.getWindow().getDecorView(), Button.class).stream()
                .filter(b -> label.equals(((Button) b).getText().toString())).findFirst().get().performClick();
        TestApp.idle();
    }

    /** Waits for the search task and returns the ids of the listed rows (their check boxes). */
    static Set<Long> results(Activity search, boolean some) {
        // With some set to true, waits until at least one check box is listed.
        waitFor(() -> !some || views(search.findViewById(R.id.cb_rows_ll), RecipientCheckBox.class).size() > 0);
        // Lets posted list updates run for 300 ms.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The search button is enabled again once the search has finished.
        waitFor(() -> search.findViewById(R.id.search_btn).isEnabled());
        Set<Long> ids = new HashSet<>();
        for (View v : views(search.findViewById(R.id.cb_rows_ll), RecipientCheckBox.class)) ids.add(((RecipientCheckBox) v).getEntryId());
        // Each listed row has one check box and one text row, so the two counts must agree.
        assertEquals(ids.size(), ((LinearLayout) search.findViewById(R.id.text_rows_ll)).getChildCount());
        return ids;
    }

    /**
     * Options → save as HTML: the first time the app asks for a folder (SAF). The host's folder picker is
     * played here: a tree URI of a documents provider supplied through Robolectric, read/write granted.
     */
    static File saveReport(Activity search, String namePrefix) {
        // Registers the test's documents provider, so the tree URI resolves.
        Robolectric.setupContentProvider(ReportFolderProvider.class, ReportFolderProvider.AUTHORITY);
        Uri tree = DocumentsContract.buildTreeDocumentUri(ReportFolderProvider.AUTHORITY, "root");
        // Grants the app itself read and write access to the tree, as the folder picker would.
        search.grantUriPermission(search.getPackageName(), tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        search.findViewById(R.id.menu_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.srch_opt_save).performClick();
        TestApp.idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the prompt that asks the user to choose a folder.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        Intent pick = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Returns the tree URI as the chosen folder.
        shadowOf(search).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        TestApp.idle();

        // After saving, the app opens the report in ActHtmlViewerCL.
        Intent viewer = shadowOf(search).getNextStartedActivity();
        assertNotNull("no report shown", viewer);
        assertEquals(gmin.app.lib.modcsappcommon.ActHtmlViewerCL.class.getName(), viewer.getComponent().getClassName());
        // A copy of the report is found in the HTML folder under the configured backup path.
        File dir = new File(ConfigDatabase.getConfigValue(search, search.getString(R.string.app_cfg_param_bcp_path)), "HTML");
        File[] files = dir.listFiles((d, n) -> n.startsWith(namePrefix) && n.endsWith(".html"));
        // Exactly one file with this prefix and an .html ending must exist, so a report left over
        // with the same prefix would fail here.
        assertEquals(1, files.length);
        return files[0];
    }

    static ItemCheckBox box(SelPersonsAct sel, long id) {
        // Finds the check box whose itemId equals the user id; get() throws if there is none.
        return (ItemCheckBox) views(sel.findViewById(R.id.rsv_persons_ll), ItemCheckBox.class).stream()
                .filter(v -> ((ItemCheckBox) v).itemId == id).findFirst().get();
    }

    /**
     * Clicks each button labelled + as many times as requested.
     */
    static void plus(View serviceRow, int times) {
        for (View b : views(serviceRow, Button.class))
            if ("+".equals(((Button) b).getText().toString())) for (int i = 0; i < times; i++) b.performClick();
    }

    static List<View> views(View root, Class<?> cls) {
        List<View> out = new ArrayList<>();
        // Collects depth first, each root before its children, so the result follows the order of
        // the view tree.
        if (cls.isInstance(root)) out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), cls));
        return out;
    }

    static void waitFor(BooleanSupplier cond) {
        // Gives up after 10 s (10,000,000,000 ns) by throwing an AssertionError.
        for (long end = System.nanoTime() + 10_000_000_000L; !cond.getAsBoolean(); ) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            // Idles, then sleeps 20 ms between checks, so background work and posted messages can
            // move forward.
            TestApp.idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // One more idle lets work posted by the finishing step run.
        TestApp.idle();
    }

    static List<ContentValues> rows(android.content.Context c, String sql) {
        // Opens a new helper on each call; the cursor is closed by try-with-resources.
        DatabaseHelper db = new DatabaseHelper(c);
        List<ContentValues> out = new ArrayList<>();
        try (Cursor cur = db.getReadableDatabase().rawQuery(sql, null)) {
            while (cur.moveToNext()) {
                ContentValues cv = new ContentValues();
                // Copies every column of the current row into ContentValues, keyed by column name.
                android.database.DatabaseUtils.cursorRowToContentValues(cur, cv);
                out.add(cv);
            }
        }
        return out;
    }

    static ContentValues one(android.content.Context c, String sql) {
        List<ContentValues> r = rows(c, sql);
        // Fails with the SQL in the message when the query returns no rows.
        assertFalse("no row: " + sql, r.isEmpty());
        return r.get(0);
    }

    static int count(android.content.Context c, String sql) {
        // Counts the returned rows, so callers pass SELECT * rather than COUNT(*).
        return rows(c, sql).size();
    }

    static void exec(android.content.Context c, String sql) {
        new DatabaseHelper(c).getWritableDatabase().execSQL(sql);
    }
}
