/*
 * Robolectric tests that pin down the rules the appointment code relies on. They cover the parsing
 * of stored id and service lists, the price total of a service list, and the date text in a
 * message to a participant. They also check that a search date range includes both bound days, and
 * the conditions under which saving an appointment is refused. The parsing test calls static
 * repository methods directly. The other tests start the main activity through TestApp, click
 * views and dialogs, run posted work with TestApp.idle, and compare the outcome with rows read
 * back through the helpers imported from AppointmentJobsTest.
 */
package gmin.app.reservations.hr2g.free;

import static gmin.app.reservations.hr2g.free.AppointmentJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import items.ServiceItem;

/** The rules the appointment jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentRulesTest {

    @Test
    public void idListAndServiceListFormats() {
        // Only positive numeric ids survive, in their original order: the negative id and the
        // non-number are skipped rather than raising an error.
        assertEquals(Arrays.asList(12L, 7L), AppointmentRepository.parseIdList("12,-1,abc,7"));
        // Null and blank input both give an empty list rather than null, so callers can iterate
        // without a check.
        assertTrue(AppointmentRepository.parseIdList(null).isEmpty());
        assertTrue(AppointmentRepository.parseIdList(" ").isEmpty());

        // "sid:qty[:price]", price -1 = the service's own; entries without qty or with sid <= 0 are dropped
        List<ServiceItem> items = AppointmentRepository.parseServiceItems(",5:2:12.5,6:0,0:1,x:3,7,8:1:bad");
        // Worked through the input: the empty first piece, 0:1 (sid 0), x:3 (sid not a number) and
        // 7 (no qty) are dropped, which leaves 5:2:12.5, 6:0 and 8:1:bad.
        assertEquals(3, items.size());
        assertEquals(5L, items.get(0).getServiceId());
        assertEquals(2, items.get(0).getQty());
        assertEquals(12.5, items.get(0).getPrice(), 0);
        // An entry with qty 0 is still kept, and with no price field it takes -1.
        assertEquals(6L, items.get(1).getServiceId());
        assertEquals(-1.0, items.get(1).getPrice(), 0);
        // An unreadable price such as "bad" also falls back to -1 instead of dropping the entry.
        assertEquals(8L, items.get(2).getServiceId());
        assertEquals(-1.0, items.get(2).getPrice(), 0);
        assertTrue(AppointmentRepository.parseServiceItems("").isEmpty());
    }

    @Test
    public void servicesSummaryTotals() throws Exception {
        // Starts the main activity so that the app database and its sample services exist before
        // they are queried.
        TestApp.startMain();
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(ctx);
        // Uses the two services with the lowest ids. Only the first one's catalogue price is
        // needed, because the second always carries an explicit price.
        List<ContentValues> s = rows(ctx, "SELECT * FROM db_tbl_service ORDER BY _id LIMIT 2");
        long s1 = s.get(0).getAsLong("_id"), s2 = s.get(1).getAsLong("_id");
        double p1 = s.get(0).getAsDouble("tc_srvc_price");

        // each entry counts its service's own price, or the price carried in the entry
        ContentValues sum = AppointmentRepository.buildServicesSummary(s1 + ":2:-1," + s2 + ":3:10.5", ctx, db);
        // Worked: s1 at price -1 adds p1 and s2 adds its carried 10.5. The quantities 2 and 3 do
        // not multiply into the total.
        assertEquals(p1 + 10.5, sum.getAsDouble("tot"), 1e-9);
        // unknown services count nothing
        sum = AppointmentRepository.buildServicesSummary(s1 + ":0,99999:4:1000", ctx, db);
        assertEquals(p1, sum.getAsDouble("tot"), 1e-9);
        // An empty list gives both a zero total and an empty summary text.
        sum = AppointmentRepository.buildServicesSummary("", ctx, db);
        assertEquals(0.0, sum.getAsDouble("tot"), 0);
        assertEquals("", sum.getAsString("txt"));
    }

    @Test
    public void participantMessageCarriesTheAppointmentDate() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        long id = futureAppointmentWithReminder(main);
        ContentValues a = one(main, "SELECT * FROM db_tbl_appointment WHERE _id = " + id);
        AddAppointmentActivity edit = openEditForm(main, id);

        ((LinearLayout) edit.findViewById(R.id.rsv_persons_ll)).getChildAt(0).performClick();
        LinearLayout emailRow = ShadowDialog.getLatestDialog().findViewById(R.id.email_btn_ll);
        emailRow.getChildAt(0).performClick();
        TestApp.idle();

        // The e-mail goes through a chooser, so the text is read from the intent wrapped in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(edit).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        Calendar when = Calendar.getInstance();
        // The stored month is passed straight to Calendar.set, so it is kept zero-based, as
        // Calendar expects. Seconds are zeroed to match the stored minute precision.
        when.set(a.getAsInteger("tc_rsv_year"), a.getAsInteger("tc_rsv_month"), a.getAsInteger("tc_rsv_day"),
                a.getAsInteger("tc_rsv_hour"), a.getAsInteger("tc_rsv_minute"), 0);
        assertTrue(text, text.contains(DateTimeFormats.formatDateTime(edit, when)));
        // Besides containing the formatted date, the text must no longer contain the raw date
        // placeholder, which shows the template was filled.
        assertFalse(text, text.contains(edit.getString(R.string.smsPattern_date)));
    }

    @Test
    public void searchDateRangeIncludesBothBoundDaysOnly() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        SearchServiceReservationActivity search = openSearch(main, R.id.searchbygroup_btn, SearchServiceReservationActivity.class);
        // Picks the servant with the most appointments, so that a one-day filter visibly drops
        // rows.
        long servant = one(main, "SELECT tc_rsv_grp_id FROM db_tbl_appointment WHERE _id > 0 GROUP BY tc_rsv_grp_id ORDER BY COUNT(*) DESC LIMIT 1").getAsLong("tc_rsv_grp_id");
        pickServant(search, servant);
        // The unfiltered results are kept to show later that the date bounds narrow them.
        Set<Long> all = results(search, true);

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        // Sets the from bound and then the to bound to the same day, tomorrow. Each option's
        // picker request carries the option id in "svi", and both results are returned through the
        // to_year/to_month/to_day extras.
        for (int option : new int[]{R.id.srch_opt_from, R.id.srch_opt_to}) {
            search.findViewById(R.id.menu_btn).performClick();
            ShadowDialog.getLatestDialog().findViewById(option).performClick();
            TestApp.idle();
            Intent picker = shadowOf(search).getNextStartedActivity();
            assertEquals(option, picker.getIntExtra("svi", -1));
            shadowOf(search).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("to_year", day.get(Calendar.YEAR))
                    .putExtra("to_month", day.get(Calendar.MONTH)).putExtra("to_day", day.get(Calendar.DATE)));
            results(search, true);
        }
        Set<Long> found = results(search, true);

        // The expected set is every appointment of that servant on that single day, whatever its
        // state. Equal from and to bounds must therefore include that day and nothing else.
        Set<Long> expected = new HashSet<>();
        for (ContentValues r : rows(main, "SELECT _id FROM db_tbl_appointment WHERE tc_rsv_grp_id = " + servant + " AND tc_rsv_year = "
                + day.get(Calendar.YEAR) + " AND tc_rsv_month = " + day.get(Calendar.MONTH) + " AND tc_rsv_day = " + day.get(Calendar.DATE)))
            expected.add(r.getAsLong("_id"));
        assertFalse(expected.isEmpty());
        assertTrue(all.size() > expected.size());
        assertEquals(expected, found);
    }

    @Test
    public void saveIsRefusedForADisabledServantAndUntilBatteryOptimisationIsOff() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        main.findViewById(R.id.main_add_round_btn).performClick();
        AddAppointmentActivity add = TestApp.startNext(main, AddAppointmentActivity.class).get();
        ((EditText) add.findViewById(R.id.title_edit)).setText("Refused");
        long servant = app.core.ServantRepo.getDefaultServantId(add);

        // Makes the default servant unavailable directly in the database while the form is open.
        exec(add, "UPDATE db_tbl_servant SET tc_servant_available = 0 WHERE _id = " + servant);
        add.findViewById(R.id.ok_btn).performClick();
        TestApp.idle();
        // A refused save leaves the form open and writes no row with that title.
        assertFalse(add.isFinishing());
        assertEquals(0, count(add, "SELECT * FROM db_tbl_appointment WHERE tc_rsv_title = 'Refused'"));

        exec(add, "UPDATE db_tbl_servant SET tc_servant_available = 1 WHERE _id = " + servant);
        // With the servant available again, a 15-minute reminder is chosen. The next save is then
        // refused with the battery-optimisation hint instead.
        add.findViewById(R.id.rsv_rmdmins_btn_ll).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rmd_15m).performClick();
        add.findViewById(R.id.ok_btn).performClick();
        TestApp.idle();
        assertFalse(add.isFinishing());
        assertEquals(add.getString(R.string.text_batteryOptimiserOFFrequired),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.hint_tv_white)).getText().toString());

        // Once battery optimisation reports off, the same form saves exactly one row.
        batteryOptimisationOff(add);
        save(add);
        assertEquals(1, count(add, "SELECT * FROM db_tbl_appointment WHERE tc_rsv_title = 'Refused'"));
    }
}
