/*
 * Runs the app's whole launch through TestApp.startMain and checks what it leaves behind: the main
 * calendar's seven day columns with today selected, the sample appointments on the first three
 * days, the stored ad consent, the configuration defaults and the database tables. Table and
 * column names come from string resources, so the queries follow whatever names the app's own
 * schema uses. The consent test starts twice, clearing the stored preferences and removing the
 * network before the second start.
 */
package gmin.app.reservations.hr2g.free;

import static gmin.app.reservations.hr2g.free.CalSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.core.AdRequestFactory;
import app.core.ConfigDatabase;
import gmin.app.reservations.hr2g.free.shape.DayLinearLayout;
import views.DayButton;

/** S1 (launcher → main calendar), S2 (consent) and the database rules the start rests on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void s1_launcherOpensTheWeekOfTodayWithTheSampleAppointments() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();

        // Seven header buttons and seven columns agree with the "7" view_days default asserted in
        // the database test.
        assertEquals(7, find(main.findViewById(R.id.days_header), DayButton.class).size());
        List<DayLinearLayout> cols = find(main.findViewById(R.id.days_container), DayLinearLayout.class);
        assertEquals(7, cols.size());
        // Only the day of year is compared with today's.
        Calendar shown = CalendarGridBuilder.getSelectedDay(main);
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), shown.get(Calendar.DAY_OF_YEAR));

        // the first three days hold the 8 sample appointments each, labelled by their titles
        for (int d = 0; d < 3; d++) {
            // Labels and titles are collected as sets, so the order of the buttons in the column
            // does not matter.
            Set<String> labels = new HashSet<>();
            for (AppointmentButton b : find(cols.get(d), AppointmentButton.class)) labels.add(b.getText().toString());
            Set<String> titles = new HashSet<>();
            Calendar c = day(d);
            // The three arguments fill the placeholders of onDayOk() as year, month and day of
            // month. Month is passed as Calendar gives it, zero-based, so the stored months must
            // be in that same form for any row to match.
            Cursor cur = db().query(s(R.string.db_tbl_appointment), new String[]{s(R.string.tc_rsv_title)}, onDayOk(),
                    new String[]{"" + c.get(Calendar.YEAR), "" + c.get(Calendar.MONTH), "" + c.get(Calendar.DAY_OF_MONTH)}, null, null, null);
            while (cur.moveToNext()) titles.add(cur.getString(0));
            cur.close();
            // Eight distinct titles per day; equal sets then mean each button shows its
            // appointment's title, the label option whose default is asserted below.
            assertEquals(8, titles.size());
            assertEquals(titles, labels);
        }
        // The sample appointments end with the third day, so the fourth column holds no buttons.
        assertEquals(0, find(cols.get(3), AppointmentButton.class).size());
    }

    @Test
    public void s2_consentOutsideTheRegionAllowsPersonalisedAds_noNetworkSkipsIt() throws Exception {
        TestApp.startMain();
        // On the first start the network is present, so the consent check runs and stores that
        // personalised ads are allowed.
        assertTrue(AdRequestFactory.isPersonalizedAllowed(ctx()));

        // without a connection the consent check is skipped: nothing is stored
        ctx().getSharedPreferences(ctx().getPackageName(), Context.MODE_PRIVATE).edit().clear().commit();
        // A null active network makes the ConnectivityManager report no connection for the second
        // start.
        shadowOf((ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TestApp.startMain();
        // The preferences were cleared and the skipped check stored nothing, so the answer is
        // false.
        assertFalse(AdRequestFactory.isPersonalizedAllowed(ctx()));
    }

    /**
     * The "en" qualifier gives a language with no country, the case where no country-specific
     * payment unit can be chosen.
     */
    @Test
    @Config(qualifiers = "en")
    public void database_aLanguageWithoutCountryGetsTheDefaultPaymentUnit() throws Exception {
        TestApp.startMain();
        assertEquals(s(R.string.text_defaultPayUnit), ConfigDatabase.getConfigValue(ctx(), s(R.string.appCfg_paymentUnits)));
    }

    @Test
    public void database_everyTableCreated_configDefaultsReadWrite_reminderTable() throws Exception {
        TestApp.startMain();
        Context ctx = ctx();

        List<String> tables = new ArrayList<>();
        // sqlite_master lists every table of the database, including the reminder table, whose
        // name resource uses a different prefix from the others.
        Cursor c = db().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        for (int t : new int[]{R.string.db_tbl_config, R.string.db_tbl_servant, R.string.db_tbl_service, R.string.db_tbl_user,
                R.string.db_tbl_cuphoto, R.string.db_tbl_appointment, R.string.db_tbl_todotask, R.string.db_tbl_history,
                R.string.tbl_reminder})
            assertTrue(s(t), tables.contains(s(t)));

        // defaults
        assertEquals("7", ConfigDatabase.getConfigValue(ctx, s(R.string.app_cfg_param_view_days)));
        assertEquals("15", ConfigDatabase.getConfigValue(ctx, s(R.string.app_cfg_param_time_slot_size)));
        assertEquals("1,2,3,4,5,6", ConfigDatabase.getConfigValue(ctx, s(R.string.app_cfg_param_show_days)));
        assertEquals("ALWAYS", ConfigDatabase.getConfigValue(ctx, s(R.string.app_cfg_param_keep_days)));
        assertEquals("" + i(R.integer.OPT_LABEL_USE_TITLE), ConfigDatabase.getConfigValue(ctx, s(R.string.app_cfg_param_use_as_label)));
        // An unknown key yields null rather than an exception.
        assertNull(ConfigDatabase.getConfigValue(ctx, "no_such_key"));
        // writable, and seen by loadConfig
        ConfigDatabase.setConfigValue(ctx, s(R.string.app_cfg_param_keep_days), "WEEK");
        assertEquals("WEEK", ConfigDatabase.getConfigValue(ctx, s(R.string.app_cfg_param_keep_days)));
        // loadConfig returns the values as ContentValues, read after the write, so both read paths
        // see the new value.
        assertEquals("WEEK", ConfigDatabase.loadConfig(ctx).getAsString(s(R.string.app_cfg_param_keep_days)));

        // the reminder table holds the reminder of tomorrow's first sample appointment (reminder mode 1)
        Calendar tomorrow = day(1);
        // The day filter is narrowed to reminder mode 1; moveToFirst takes the first matching
        // appointment, whose id links its reminder rows.
        Cursor a = db().query(s(R.string.db_tbl_appointment), new String[]{"_id"}, onDayOk() + " AND " + s(R.string.tc_reminder_mode) + " = 1",
                new String[]{"" + tomorrow.get(Calendar.YEAR), "" + tomorrow.get(Calendar.MONTH), "" + tomorrow.get(Calendar.DAY_OF_MONTH)}, null, null, null);
        assertTrue(a.moveToFirst());
        long apptId = a.getLong(0);
        a.close();
        Cursor r = db().query(s(R.string.tbl_reminder), null, s(R.string.tc_rmd_parent_id) + " = ?", new String[]{"" + apptId}, null, null, null);
        assertTrue(r.getCount() > 0);
        r.close();

        // a second start creates nothing twice
        int rows = count(null);
        // Running initDatabase again on the created database must add no rows, so the count taken
        // before equals the count after.
        new ConfigDatabase(ctx).initDatabase("");
        assertEquals(rows, count(null));
    }
}
