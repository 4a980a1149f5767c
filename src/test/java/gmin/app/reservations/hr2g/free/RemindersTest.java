/*
 * Tests the reminder pipeline from start to end. Appointments and to-do tasks are written through
 * the repositories, or through the edit form, and get rows in the reminder table plus RTC_WAKEUP
 * alarms aimed at ReminderReceiver2. A fired alarm shows a notification, starts AlarmAudioService,
 * or starts the SMS helper app's service. The @Before step exempts the app from battery
 * optimisation, marks the phone as SMS-capable, starts the main activity and opens the
 * DatabaseHelper that every helper shares. Helpers read reminder rows as long arrays and match
 * alarms by receiver class or by trigger time. fire makes a row due before it sends that row's
 * PendingIntent. The type column holds 0 for an appointment reminder, 1 for an SMS reminder and 3
 * for a task reminder.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.core.ConfigDatabase;
import app.core.CustomerTable;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import app.core.NotificationHelper;
import app.core.ReminderHelper;
import app.core.TodoTaskRepository;
import app.reminder.AutoSmsSender;
import app.reminder.CacheRefresher;
import app.reminder.ReminderSmsSender;

import gmin.app.reservations.hr2g.free.map.MapOverlayHelper;
import gmin.app.reservations.hr2g.free.rmd.AlarmAudioService;
import gmin.app.reservations.hr2g.free.rmd.BootCompleteReceiver;
import gmin.app.reservations.hr2g.free.rmd.ReminderReceiver2;

/** Reminders, alarms, notifications and SMS (R1-R4). */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    // the SMS helper app (a host): its package and service, as it is installed on a phone
    static final String SMS_PKG = "gmin.app.libsms", SMS_SRVC = "gmin.app.libsms.CsLibSmsSrvc";

    /**
     * ctx, main and db are set again in start before each test, so no state carries over from a
     * previous test except what the app itself leaves behind.
     */
    Application ctx;
    CsAppMl21Activity main;
    DatabaseHelper db;

    @Before
    public void start() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // the user has left the app out of battery optimisation (the app asks for it before saving reminders)
        shadowOf((PowerManager) ctx.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(ctx.getPackageName(), true);
        // The telephony shadow reports SMS capability, which the SMS paths below rely on.
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);
        main = TestApp.startMain().get();
        db = new DatabaseHelper(ctx);
    }

    // ---- helpers ----

    /** All reminder rows: _id, parent, type, ts, lastfired. */
    List<long[]> rows() {
        List<long[]> r = new ArrayList<>();
        // The columns are read in the order _id, parent, type, ts, lastfired, so r[1] is the
        // parent, r[2] the type and r[3] the trigger time that the other helpers use.
        Cursor c = db.getReadableDatabase().query(ctx.getString(R.string.tbl_reminder), new String[]{"_id",
                ctx.getString(R.string.tc_rmd_parent_id), ctx.getString(R.string.tc_rmd_type),
                ctx.getString(R.string.tc_rmd_ts), ctx.getString(R.string.tc_rmd_lastfired_ts)}, null, null, null, null, null);
        while (c.moveToNext()) r.add(new long[]{c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4)});
        c.close();
        return r;
    }

    long[] row(long parent, int type) {
        long[] found = null;
        // This returns null when no row matches, which tests use to assert that nothing was
        // scheduled, and it fails the test if a parent has two rows of one type.
        for (long[] r : rows()) if (r[1] == parent && r[2] == type) { assertTrue("one row per reminder", found == null); found = r; }
        return found;
    }

    /** Alarms set for the target receiver. */
    List<ScheduledAlarm> alarms(Class<?> receiver) {
        List<ScheduledAlarm> a = new ArrayList<>();
        for (ScheduledAlarm s : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (receiver.getName().equals(shadowOf(s.operation).getSavedIntent().getComponent().getClassName())) a.add(s);
        return a;
    }

    ScheduledAlarm alarmAt(long ts) {
        // The trigger time must match to the millisecond; a null result is how the tests check
        // that an alarm was cancelled or never set.
        for (ScheduledAlarm s : alarms(ReminderReceiver2.class)) if (s.getTriggerAtMs() == ts) return s;
        return null;
    }

    /** The alarm's time has come: the row is due now; its alarm goes off. */
    void fire(long[] row) throws Exception {
        // The alarm is looked up by the row's stored time before that time is rewritten, because
        // after the update no alarm would match it.
        ScheduledAlarm alarm = alarmAt(row[3]);
        assertNotNull("alarm set for the reminder", alarm);
        ContentValues due = new ContentValues();
        // Moving ts one minute into the past makes the receiver treat the reminder as due now,
        // without waiting for the real time.
        due.put(ctx.getString(R.string.tc_rmd_ts), System.currentTimeMillis() - 60000);
        db.getWritableDatabase().update(ctx.getString(R.string.tbl_reminder), due, "_id = " + row[0], null);
        alarm.operation.send();
        // idle runs the work queued by the broadcast, so notifications and started services exist
        // when the caller checks them.
        TestApp.idle();
    }

    long insertAppointment(Calendar at, int rmd, int smsRmd, String title, String persons) {
        ContentValues v = new ContentValues();
        v.put(ctx.getString(R.string.tc_rsv_year), at.get(Calendar.YEAR));
        v.put(ctx.getString(R.string.tc_rsv_month), at.get(Calendar.MONTH));
        // The appointment is stored as separate year, month, day, hour and minute columns, with
        // the month zero-based as Calendar gives it.
        v.put(ctx.getString(R.string.tc_rsv_day), at.get(Calendar.DAY_OF_MONTH));
        v.put(ctx.getString(R.string.tc_rsv_hour), at.get(Calendar.HOUR_OF_DAY));
        v.put(ctx.getString(R.string.tc_rsv_minute), at.get(Calendar.MINUTE));
        v.put(ctx.getString(R.string.tc_rsv_duration), 30);
        v.put(ctx.getString(R.string.tc_rsv_title), title);
        v.put(ctx.getString(R.string.tc_rsv_grp_id), 1);
        v.put(ctx.getString(R.string.tc_rsv_persons_list), persons);
        // rmd and smsRmd are the reminder option codes: 1 to 10 choose a time, and -1 means no
        // reminder, as reminderTimeForEachOption shows.
        v.put(ctx.getString(R.string.tc_reminder_mode), rmd);
        v.put(ctx.getString(R.string.tc_sms_reminder_mode), smsRmd);
        v.put(ctx.getString(R.string.tc_rsv_state), ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        // main serves as the context for the repository insert.
        return AppointmentRepository.insertAppointment(v, main, db);
    }

    static Calendar daysAhead(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed so that expected times equal the stored milliseconds
        // exactly; daysAhead(1, 0, 0) is midnight tomorrow.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    long appointmentId(String title) {
        Cursor c = db.getReadableDatabase().query(ctx.getString(R.string.db_tbl_appointment), new String[]{"_id"},
                ctx.getString(R.string.tc_rsv_title) + " = ?", new String[]{title}, null, null, null);
        // The result is -1 when no appointment has the title.
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }

    /** The SMS helper app installed, with its SMS permissions granted. */
    void installSmsHelper() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = SMS_PKG;
        // The three permission flags line up by index with requestedPermissions, so every
        // permission counts as granted.
        pi.requestedPermissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
                Manifest.permission.WAKE_LOCK};
        pi.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED,
                PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        ServiceInfo si = new ServiceInfo();
        si.packageName = SMS_PKG;
        si.name = SMS_SRVC;
        // Registering the service lets a lookup of the helper's service resolve it, which
        // ReminderSmsSender.hasSmsService turns true after this call.
        shadowOf(ctx.getPackageManager()).addOrUpdateService(si);
    }

    /** The last sample appointment with a reminder (5 min before): in two days, with customers. */
    long sampleWithReminder() {
        long id = -1;
        // The last type-0 row wins, and its parent id is returned; the result is -1 when no
        // appointment reminder exists.
        for (long[] r : rows()) if (r[2] == 0) id = r[1];
        return id;
    }

    AddAppointmentActivity edit(long id) {
        // the intent the calendar's "edit" menu sends
        Intent i = new Intent(main, AddAppointmentActivity.class).putExtra("appointment_db_id", Long.valueOf(id));
        AddAppointmentActivity a = Robolectric.buildActivity(AddAppointmentActivity.class, i).setup().get();
        TestApp.idle();
        return a;
    }

    void pick(Activity a, int buttonLl, int option) {
        a.findViewById(buttonLl).performClick();
        TestApp.idle();
        // The latest dialog is the option chooser that the click opened, and clicking one option
        // id selects it.
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        TestApp.idle();
    }

    void save(Activity a) {
        a.findViewById(R.id.ok_btn).performClick();
        // Running the main looper for 100 ms lets delayed work after OK finish before the test
        // checks whether the form closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("form closed after saving", a.isFinishing());
    }

    // ---- R1-R4 ----

    @Test
    public void r1_savedAppointmentGetsReminderRowAndAlarm() throws Exception {
        main.findViewById(R.id.main_add_round_btn).performClick();
        AddAppointmentActivity add = TestApp.startNext(main, AddAppointmentActivity.class).get();
        // date: tomorrow, as the date picker returns it
        add.findViewById(R.id.date_btn).performClick();
        // The date picker is not run; its result is fed straight back with the extras it would
        // return, here for tomorrow.
        Intent picker = shadowOf(add).getNextStartedActivity();
        assertEquals(DatePickerAct.class.getName(), picker.getComponent().getClassName());
        Calendar day = daysAhead(1, 0, 0);
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("svi", R.id.date_btn)
                .putExtra("to_year", day.get(Calendar.YEAR)).putExtra("to_month", day.get(Calendar.MONTH))
                .putExtra("to_day", day.get(Calendar.DAY_OF_MONTH)).putExtra("fy", -1).putExtra("fm", -1).putExtra("fd", -1));
        ((EditText) add.findViewById(R.id.title_edit)).setText("R1 appointment");
        pick(add, R.id.rsv_rmdmins_btn_ll, R.id.rmd_1h);
        save(add);

        ContentValues a = AppointmentRepository.loadAppointment(appointmentId("R1 appointment"), ctx, db);
        // The hour and minute come from the saved row, because the test leaves the form's time at
        // its default.
        Calendar at = daysAhead(1, a.getAsInteger(ctx.getString(R.string.tc_rsv_hour)), a.getAsInteger(ctx.getString(R.string.tc_rsv_minute)));
        long[] r = row(appointmentId("R1 appointment"), 0);
        assertNotNull("reminder row", r);
        // The 1-hour option puts the reminder 3600000 ms before the appointment.
        assertEquals(at.getTimeInMillis() - 3600000L, r[3]);
        ScheduledAlarm alarm = alarmAt(r[3]);
        assertNotNull("alarm set at the reminder time", alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm's intent carries the action AT.
        assertEquals("AT", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void r2_alarmFiresNotificationAndSound() throws Exception {
        long id = sampleWithReminder();
        // The appointment reminder of the sample appointment is made due and its alarm is sent.
        fire(row(id, 0));

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("channel", nm.getNotificationChannel(ctx.getString(R.string.text_NC_ID_Notifications_stbar)));
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        String title = AppointmentRepository.loadAppointment(id, ctx, db).getAsString(ctx.getString(R.string.tc_rsv_title));
        // The single notification's text must contain the appointment title.
        assertTrue(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(title));
        // the alarm tone starts
        assertEquals(AlarmAudioService.class.getName(),
                shadowOf(ctx).getNextStartedService().getComponent().getClassName());
        // The preference flag alen is set to true while the tone plays.
        assertTrue(ctx.getSharedPreferences(ctx.getPackageName(), 0).getBoolean("alen", false));
        // fired once: another alarm shows nothing new
        alarms(ReminderReceiver2.class).get(0).operation.send();
        TestApp.idle();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void r3_smsReminderStartsTheSmsHelperService() throws Exception {
        installSmsHelper();
        long id = sampleWithReminder();
        AddAppointmentActivity a = edit(id);
        // The form adds an SMS reminder 15 minutes before, which saving turns into a type-1 row.
        pick(a, R.id.rsv_sms_rmdmins_btn_ll, R.id.rmd_15m);
        save(a);
        long[] r = row(id, 1);
        assertNotNull("SMS reminder row", r);
        fire(r);

        // The reminder is sent by starting the helper app's service explicitly with action RUN; an
        // carries the app name.
        Intent sms = shadowOf(ctx).getNextStartedService();
        assertEquals(SMS_PKG, sms.getComponent().getPackageName());
        assertEquals(SMS_SRVC, sms.getComponent().getClassName());
        assertEquals("RUN", sms.getAction());
        assertEquals(ctx.getString(R.string.app_name), sms.getStringExtra("an"));
        ContentValues ap = AppointmentRepository.loadAppointment(id, ctx, db);
        List<String> phones = new ArrayList<>();
        // The expected numbers are the phone numbers of the customers in the persons list, in that
        // list's order, and they must equal the tn extra.
        for (Long cu : AppointmentRepository.parseIdList(ap.getAsString(ctx.getString(R.string.tc_rsv_persons_list))))
            phones.add(CustomerTable.loadUserValues(cu, ctx, db).getAsString(ctx.getString(R.string.tc_user_tel_no)));
        assertEquals(phones, sms.getStringArrayListExtra("tn"));
        Calendar at = Calendar.getInstance();
        at.set(ap.getAsInteger(ctx.getString(R.string.tc_rsv_year)), ap.getAsInteger(ctx.getString(R.string.tc_rsv_month)),
                ap.getAsInteger(ctx.getString(R.string.tc_rsv_day)), ap.getAsInteger(ctx.getString(R.string.tc_rsv_hour)),
                ap.getAsInteger(ctx.getString(R.string.tc_rsv_minute)), 0);
        // Every text in ts must contain the formatted appointment time and the configured SMS
        // signature; cn must hold one entry per phone number.
        for (String text : sms.getStringArrayListExtra("ts")) {
            assertTrue(text, text.contains(DateTimeFormats.formatDateTime(ctx, at)));
            assertTrue(text, text.contains(ConfigDatabase.getConfigValue(ctx, ctx.getString(R.string.app_cfg_param_sms_sign))));
        }
        assertEquals(phones.size(), sms.getStringArrayListExtra("cn").size());
        // sent once: another alarm sends nothing
        alarms(ReminderReceiver2.class).get(0).operation.send();
        TestApp.idle();
        // A second send starts no service, so each SMS reminder goes out once.
        assertEquals(null, shadowOf(ctx).getNextStartedService());

        // the SMS helper app removed: saving asks for it, and the form stays usable
        shadowOf(ctx.getPackageManager()).removePackage(SMS_PKG);
        a = edit(id);
        a.findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Once the helper app is gone, OK keeps the form open and hides the progress overlay
        // again, so the user can go on editing.
        assertFalse(a.isFinishing());
        assertEquals(View.GONE, a.findViewById(R.id.running_circle_progress_rl).getVisibility());
    }

    @Test
    public void r4_bootReschedulesTheAlarms() throws Exception {
        // Reminder alarms left from the main screen's start are counted; there must be at least
        // one.
        int waiting = alarms(ReminderReceiver2.class).size();
        assertTrue(waiting > 0);
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancelAll();   // a reboot drops all alarms
        // The boot broadcast must set the same number of reminder alarms again, plus one
        // BootCompleteReceiver alarm, and every future row must have an alarm at its time.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestApp.idle();
        assertEquals(waiting, alarms(ReminderReceiver2.class).size());
        assertEquals(1, alarms(BootCompleteReceiver.class).size());   // the midnight rebuild
        for (long[] r : rows()) if (r[3] > System.currentTimeMillis()) assertNotNull(alarmAt(r[3]));

        // after a database upgrade (3 -> 4) the same rebuild runs from an alarm a few seconds later
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancelAll();
        // Setting the stored version to 3 and reopening the database makes the helper run its
        // upgrade; close is needed so the next call opens the file again.
        db.getWritableDatabase().setVersion(3);
        db.close();
        db.getWritableDatabase();
        ScheduledAlarm upgrade = alarms(BootCompleteReceiver.class).get(0);
        // The upgrade only schedules a BootCompleteReceiver alarm tagged DB-UPGRADE-ACTION;
        // sending it rebuilds the reminder alarms.
        assertEquals("DB-UPGRADE-ACTION", shadowOf(upgrade.operation).getSavedIntent().getStringExtra("tmsg"));
        upgrade.operation.send();
        TestApp.idle();
        assertEquals(waiting, alarms(ReminderReceiver2.class).size());
    }

    // ---- rules ----

    @Test
    public void reminderTimeForEachOption() throws Exception {
        int[] minutesBefore = {5, 15, 30, 60, 120, 240};
        int[] dayBeforeHour = {8, 11, 16, 19};
        Calendar at = daysAhead(3, 10, 30);
        // The array has 11 slots, so that index equals option for 1 to 10.
        long[] ids = new long[11];
        for (int option = 1; option <= 10; option++)
            ids[option] = insertAppointment(at, option, option, "T" + option, "");
        long none = insertAppointment(at, -1, -1, "none", "");
        // refreshNotifications rebuilds the reminder rows and alarms from the appointments
        // inserted above.
        new CacheRefresher().refreshNotifications(ctx, db);
        for (int option = 1; option <= 10; option++) {
            Calendar expected = (Calendar) at.clone();
            // Options 1 to 6 subtract minutes; for option 4 the appointment at 10:30 gives a
            // reminder at 9:30 on the same day.
            if (option <= 6) expected.add(Calendar.MINUTE, -minutesBefore[option - 1]);
            else { expected.add(Calendar.DAY_OF_MONTH, -1); expected.set(Calendar.HOUR_OF_DAY, dayBeforeHour[option - 7]); expected.set(Calendar.MINUTE, 0); }
            long ts = expected.getTimeInMillis();
            assertEquals("option " + option, ts, row(ids[option], 0)[3]);
            assertEquals("SMS option " + option, ts, row(ids[option], 1)[3]);
            // ReminderHelper.getReminderTime must compute the same time as the stored rows, for
            // appointment and SMS reminders alike.
            assertEquals("option " + option, ts, ReminderHelper.getReminderTime(option, at.getTimeInMillis()));
            assertNotNull("alarm for option " + option, alarmAt(ts));
        }
        // Option -1 creates neither an appointment row nor an SMS row.
        assertEquals(null, row(none, 0));
        assertEquals(null, row(none, 1));
    }

    long insertTask(Calendar due, int rmd, long doneTs, String title) {
        ContentValues v = new ContentValues();
        v.put(ctx.getString(R.string.tc_todotask_title), title);
        v.put(ctx.getString(R.string.tc_todotask_due_ts), due.getTimeInMillis());
        v.put(ctx.getString(R.string.tc_todotask_reminder_mode), rmd);
        // done is 1 only when a done time is given; -1 means the task is open.
        v.put(ctx.getString(R.string.tc_todotask_done), doneTs == -1 ? 0 : 1);
        v.put(ctx.getString(R.string.tc_todotask_done_ts), doneTs);
        return TodoTaskRepository.insertTodoTask(v, main, db);
    }

    @Test
    public void taskReminders() throws Exception {
        Calendar due = daysAhead(1, 9, 0);
        long open = insertTask(due, 2, -1, "open task");
        long done = insertTask(due, 2, System.currentTimeMillis(), "done task");
        long noReminder = insertTask(due, -1, -1, "no reminder");
        new CacheRefresher().refreshNotifications(ctx, db);
        long[] r = row(open, 3);
        // Task option 2 means 15 minutes before the due time, as for appointments.
        assertEquals(due.getTimeInMillis() - 15 * 60000L, r[3]);
        // A task already done, and a task without a reminder, get no type-3 row.
        assertEquals(null, row(done, 3));
        assertEquals(null, row(noReminder, 3));

        fire(r);
        List<Notification> shown = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("open task"));

        // a due reminder of a task done meanwhile does not fire
        ContentValues v = new ContentValues();
        v.put(ctx.getString(R.string.tc_todotask_done_ts), System.currentTimeMillis());
        // The update sets only done_ts, not the done flag, and the firing that follows must add no
        // notification.
        TodoTaskRepository.updateTodoTask(open, v, main, db);
        fire(row(open, 3));
        assertEquals(1, shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }

    @Test
    public void nothingScheduledForPastOrCancelledAppointments() throws Exception {
        long past = insertAppointment(daysAhead(-1, 10, 0), 1, 1, "past", "");
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 3);
        // The appointment is three minutes away, so both its 5-minute and its 15-minute reminder
        // times are already past.
        long reminderPast = insertAppointment(soon, 1, 2, "reminder already past", "");   // 5 / 15 min before
        long inCache = insertAppointment(daysAhead(2, 10, 0), 1, -1, "in cache", "");
        ContentValues cache = new ContentValues();
        cache.put(ctx.getString(R.string.tc_rsv_state), ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE));
        // The state is changed after the insert, so the refresh sees an appointment in cache
        // state.
        db.getWritableDatabase().update(ctx.getString(R.string.db_tbl_appointment), cache, "_id = " + inCache, null);
        long kept = insertAppointment(daysAhead(2, 11, 0), 4, -1, "kept", "");
        long cancelled = insertAppointment(daysAhead(2, 12, 0), 4, -1, "cancelled", "");
        new CacheRefresher().refreshNotifications(ctx, db);
        for (long id : new long[]{past, reminderPast, inCache}) {
            assertEquals(null, row(id, 0));
            assertEquals(null, row(id, 1));
        }
        long cancelledTs = row(cancelled, 0)[3];
        assertNotNull(alarmAt(cancelledTs));

        // the user deletes (cancels) it in its form
        AddAppointmentActivity form = edit(cancelled);
        form.findViewById(R.id.delete_btn).performClick();
        TestApp.idle();
        // Deleting asks for confirmation; the OK click in the dialog is what removes the reminder
        // row and cancels its alarm.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        TestApp.idle();
        assertEquals(null, row(cancelled, 0));
        assertEquals("its alarm is cancelled", null, alarmAt(cancelledTs));
        assertNotNull(alarmAt(row(kept, 0)[3]));
        int waiting = 0;
        for (long[] r : rows()) if (r[3] > System.currentTimeMillis()) waiting++;
        // The count of future rows must equal the count of ReminderReceiver2 alarms, which proves
        // the deletion left no orphan alarm.
        assertEquals("no stale alarms", waiting, alarms(ReminderReceiver2.class).size());
    }

    static void assertFilled(String text) {
        Context c = RuntimeEnvironment.getApplication();
        // No placeholder token may remain in the text, and it must contain the coordinates
        // formatted for 52.5 and 13.25 plus the signature.
        for (int p : new int[]{R.string.smsPattern_date, R.string.smsPattern_duration, R.string.smsPattern_gpsLocation,
                R.string.smsPattern_fname, R.string.smsPattern_name, R.string.smsPattern_signature})
            assertFalse(text, text.contains(c.getString(p)));
        assertTrue(text, text.contains(MapOverlayHelper.formatCoordinates(52.5, 13.25)));
        assertTrue(text, text.contains(ConfigDatabase.getConfigValue(c, c.getString(R.string.app_cfg_param_sms_sign))));
    }

    List<String> sentTexts() {
        // This takes the next started service off the shadow's queue and returns null when no
        // service was started, which the tests use to assert that nothing was sent.
        Intent i = shadowOf(ctx).getNextStartedService();
        if (i == null) return null;
        assertEquals(SMS_SRVC, i.getComponent().getClassName());
        return i.getStringArrayListExtra("ts");
    }

    @Test
    public void smsPlaceholdersFilledAndGates() throws Exception {
        String all = "[date] [duration] [location] [fname] [name] [signature]";
        // All three templates get every placeholder, so each sending path is checked for full
        // substitution.
        for (int key : new int[]{R.string.appCfg_msgRmdTemplate, R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate,
                R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate})
            ConfigDatabase.setConfigValue(ctx, ctx.getString(key), all);
        ConfigDatabase.setConfigValue(ctx, ctx.getString(R.string.appCfg_autoSmsOnRsvCreated), "1");
        ConfigDatabase.setConfigValue(ctx, ctx.getString(R.string.appCfg_autoSmsOnRsvCancelled), "1");
        Calendar at = daysAhead(4, 15, 0);
        // The persons list 1,2 names two customers, so each send yields two texts.
        long id = insertAppointment(at, -1, -1, "sms", "1,2");
        ContentValues loc = new ContentValues();
        loc.put(ctx.getString(R.string.tc_rsv_loc_lat), 52.5);
        loc.put(ctx.getString(R.string.tc_rsv_loc_lng), 13.25);
        db.getWritableDatabase().update(ctx.getString(R.string.db_tbl_appointment), loc, "_id = " + id, null);

        // without the SMS helper app nothing is sent
        assertFalse(ReminderSmsSender.hasSmsService(ctx));
        // Without the helper app installed, hasSmsService is false and the confirmation sends
        // nothing.
        AutoSmsSender.sendAutoConfirmation(id, 1, ctx, db);
        assertEquals(null, sentTexts());

        installSmsHelper();
        assertTrue(ReminderSmsSender.hasSmsService(ctx));
        AutoSmsSender.sendAutoConfirmation(id, 1, ctx, db);
        List<String> texts = sentTexts();
        assertEquals(2, texts.size());
        for (String t : texts) assertFilled(t);
        // The first text carries the display name of customer 1, the first one in the list.
        assertTrue(texts.get(0).contains(CustomerTable.getDisplayName(ctx, db, 1, 0)));
        new ReminderSmsSender().sendReminders(ctx, db, id);
        for (String t : sentTexts()) assertFilled(t);
        AutoSmsSender.sendAutoConfirmationsForRange(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), 2, ctx, db);
        for (String t : sentTexts()) assertFilled(t);

        // cancelled confirmations only when switched on; past appointments get none
        ConfigDatabase.setConfigValue(ctx, ctx.getString(R.string.appCfg_autoSmsOnRsvCancelled), "0");
        // Kind 2 follows the cancelled switch: with it off, nothing is sent.
        AutoSmsSender.sendAutoConfirmation(id, 2, ctx, db);
        assertEquals(null, sentTexts());
        // An appointment from yesterday gets no confirmation even with the created switch on.
        AutoSmsSender.sendAutoConfirmation(insertAppointment(daysAhead(-1, 15, 0), -1, -1, "past", "1"), 1, ctx, db);
        assertEquals(null, sentTexts());
    }

    @Test
    public void alarmToneRepeatsAtVolumeUntilStopped() throws Exception {
        String tone = "content://media/internal/audio/media/7";
        ConfigDatabase.setConfigValue(ctx, ctx.getString(R.string.appCfg_rmdToneUriStr), tone);
        // The alert period of 3000 ms sets when the tone is played again.
        ConfigDatabase.setConfigValue(ctx, ctx.getString(R.string.appCfg_alertPeriodMs), "3000");
        DataSource source = DataSource.toDataSource(ctx, Uri.parse(tone));
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer the service creates is collected, so the test can count the plays.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));

        // alen must be true before the service starts, or there is no tone to play.
        ctx.getSharedPreferences(ctx.getPackageName(), 0).edit().putBoolean("alen", true).commit();
        AlarmAudioService.prepare(ctx);
        Robolectric.buildService(AlarmAudioService.class).create().startCommand(0, 1);
        TestApp.idle();
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(source, players.get(0).getDataSource());
        int max = ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The left volume must be 5 divided by the music stream's maximum.
        assertEquals(5f / max, players.get(0).getLeftVolume(), 0.001);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // After one alert period a second player exists.
        assertEquals("played again after the alert period", 2, players.size());

        // dismissing the reminder stops it
        NotificationHelper.showReminderNotification(ctx, "c", "c", 10, "x", R.drawable.notify_ico_rsv);
        // Sending the notification's delete intent stands for the user dismissing the reminder,
        // which clears alen.
        shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10).deleteIntent.send();
        TestApp.idle();
        assertFalse(ctx.getSharedPreferences(ctx.getPackageName(), 0).getBoolean("alen", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals(2, players.size());
        // Ten more seconds bring no third player, and the second player is not playing, so the
        // tone has stopped.
        assertFalse(players.get(1).getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void smsLogShown() throws Exception {
        // the SMS helper app writes its log into the app's backup folder
        File dir = new File(ConfigDatabase.getConfigValue(ctx, ctx.getString(R.string.app_cfg_param_bcp_path)));
        // The helper app's log lives in the backup folder read from the config, under the log file
        // name from resources.
        dir.mkdirs();
        Files.write(new File(dir, ctx.getString(R.string.text_smsLogFileName)).toPath(),
                "+41601601601\tsent\n".getBytes());
        LogViewActivity log = Robolectric.buildActivity(LogViewActivity.class).setup().get();
        String shown = ((TextView) log.findViewById(R.id.textView)).getText().toString();
        // The log view must show the file's content, here the number written above.
        assertTrue(shown, shown.contains("+41601601601"));
    }
}
