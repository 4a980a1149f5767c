/*
 * Exercises the to-do list screen, creating, editing and deleting a task, reminder scheduling and
 * list filtering through the real UI under Robolectric, and checks each result directly in the
 * database. openTasks and tick drive the UI and are public so other tests can reuse them. count
 * and reminderCount read the database; insertTask and at seed it with tasks at chosen local times,
 * bypassing the UI. The tests rely on the sample data the main activity starts with, and on
 * hand-forwarding each CreateTaskActivity result to the list with receiveResult.
 */
package gmin.app.reservations.hr2g.free.tdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import app.core.DatabaseHelper;
import app.core.TodoTaskRepository;
import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.TestApp;
import gmin.app.reservations.hr2g.free.history.ActHistoryLog;
import gmin.app.reservations.hr2g.free.history.DlgAddHistClosingComment;

/** H4 to-do list, H5 create/edit/delete a task with reminder, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ToDoTasksTest {

    /** Main calendar → options menu → "tasks": the to-do list as the user opens it. */
    public static ToDoTasksActivity openTasks() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        main.findViewById(R.id.hour_btns_topSpare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_tasks).performClick();
        TestApp.idle();
        return TestApp.startNext(main, ToDoTasksActivity.class).get();
    }

    /** Ticks the task shown in the given row. */
    public static void tick(ToDoTasksActivity tasks, int row) {
        ListView lv = tasks.findViewById(R.id.tasks_lv);
        // The adapter builds a row view for the position with no view to reuse, and clicking that
        // row's checkbox ticks the task.
        lv.getAdapter().getView(row, null, lv).findViewById(R.id.td_done_cb).performClick();
        TestApp.idle();
    }

    /**
     * Runs a query and returns the integer in the first column of the first row, binding each
     * argument as its String.valueOf text; it expects at least one row, which COUNT(*) always
     * gives.
     */
    static int count(Context c, String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
        Cursor cur = new DatabaseHelper(c).getReadableDatabase().rawQuery(sql, a);
        cur.moveToFirst();
        int n = cur.getInt(0);
        cur.close();
        return n;
    }

    /**
     * Counts reminder rows of type 3 that belong to the task at exactly the given time, so the
     * computed reminder time is checked, not just its presence.
     */
    static int reminderCount(Context c, long taskId, long ts) {
        return count(c, "SELECT COUNT(*) FROM " + c.getString(R.string.tbl_reminder) + " WHERE "
                + c.getString(R.string.tc_rmd_parent_id) + "=? AND " + c.getString(R.string.tc_rmd_type) + "=3 AND "
                + c.getString(R.string.tc_rmd_ts) + "=?", taskId, ts);
    }

    @Test
    public void h4_listShowsOpenTasks_tickMarksDoneWritesHistoryAndAsksForComment() throws Exception {
        ToDoTasksActivity tasks = openTasks();
        String tbl = tasks.getString(R.string.db_tbl_todotask);
        ListView lv = tasks.findViewById(R.id.tasks_lv);
        int open = count(tasks, "SELECT COUNT(*) FROM " + tbl + " WHERE " + tasks.getString(R.string.tc_todotask_done) + "=0");
        assertEquals(4, open);                            // sample data: 5 tasks, one done
        // The list shows exactly the tasks not yet done.
        assertEquals(open, lv.getAdapter().getCount());
        long taskId = lv.getAdapter().getItemId(0);
        String title = ((TextView) lv.getChildAt(0).findViewById(R.id.td_title_tv)).getText().toString();
        assertEquals(tasks.getString(R.string.text_Task) + "-1", title);

        // Ticking sets done to 1 with a done time, removes the row from the list, writes a history
        // entry and starts the closing-comment dialog with that entry's id.
        tick(tasks, 0);

        ContentValues task = TodoTaskRepository.getTodoTaskValues(taskId, tasks, new DatabaseHelper(tasks));
        assertEquals(1, (int) task.getAsInteger(tasks.getString(R.string.tc_todotask_done)));
        assertTrue(task.getAsLong(tasks.getString(R.string.tc_todotask_done_ts)) > 0);
        assertEquals(open - 1, lv.getAdapter().getCount());
        Intent comment = shadowOf(tasks).getNextStartedActivity();
        assertEquals(DlgAddHistClosingComment.class.getName(), comment.getComponent().getClassName());
        long histId = comment.getLongExtra("id", -1);
        ContentValues h = app.core.HistoryRepository.getValuesById(histId, tasks, new DatabaseHelper(tasks));
        assertEquals(title, h.getAsString(tasks.getString(R.string.tc_hist_title)));
        assertEquals(task.getAsLong(tasks.getString(R.string.tc_todotask_due_ts)), h.getAsLong(tasks.getString(R.string.tc_hist_td_due_ts)));
        // A history entry made from a task has no appointment, which shows as -1 in the
        // appointment-start column.
        assertEquals(-1L, (long) h.getAsLong(tasks.getString(R.string.tc_hist_rsv_from_ts)));

        tasks.findViewById(R.id.history_btn).performClick();
        Intent hist = shadowOf(tasks).getNextStartedActivity();
        assertEquals(ActHistoryLog.class.getName(), hist.getComponent().getClassName());
    }

    @Test
    public void h5_createEditDeleteTaskWithReminder() throws Exception {
        ToDoTasksActivity tasks = openTasks();
        // Battery optimisation is switched off for the app first, because a reminder is not saved
        // while it is on.
        shadowOf((PowerManager) tasks.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(tasks.getPackageName(), true);
        ListView lv = tasks.findViewById(R.id.tasks_lv);
        int before = lv.getAdapter().getCount();

        // create: title, tomorrow, reminder 15 minutes before
        tasks.findViewById(R.id.add_btn).performClick();
        Intent req = shadowOf(tasks).getNextStartedActivity();
        // A td extra of -1 opens the form for a new task; an edit passes the task id instead.
        assertEquals(-1L, req.getLongExtra("td", 0));
        CreateTaskActivity create = Robolectric.buildActivity(CreateTaskActivity.class, req).setup().get();
        ((EditText) create.findViewById(R.id.title_et)).setText("Call back");
        create.findViewById(R.id.date_btn).performClick();
        Intent pick = shadowOf(create).getNextStartedActivity();
        Calendar due = Calendar.getInstance();
        // The picked date is one day after the form's initial due time. It is returned as the date
        // picker's result, with svi naming the button that asked and year, month and day as
        // separate extras.
        due.setTimeInMillis(create.dueTimeMillis);
        due.add(Calendar.DAY_OF_MONTH, 1);
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("svi", R.id.date_btn)
                .putExtra("to_year", due.get(Calendar.YEAR)).putExtra("to_month", due.get(Calendar.MONTH))
                .putExtra("to_day", due.get(Calendar.DAY_OF_MONTH)));
        TestApp.comeBack(create);                                  // e.g. from the time picker: the picked date stays
        create.findViewById(R.id.rsv_rmdmins_btn_ll).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rmd_15m).performClick();
        TestApp.idle();
        create.findViewById(R.id.ok_btn).performClick();
        assertTrue(create.isFinishing());
        // The create screen's result is forwarded to the list by hand; the list then shows one row
        // more.
        shadowOf(tasks).receiveResult(req, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());

        assertEquals(before + 1, lv.getAdapter().getCount());
        int pos = lv.getAdapter().getCount() - 1;            // due tomorrow: last
        long id = lv.getAdapter().getItemId(pos);
        ContentValues v = TodoTaskRepository.getTodoTaskValues(id, tasks, new DatabaseHelper(tasks));
        assertEquals("Call back", v.getAsString(tasks.getString(R.string.tc_todotask_title)));
        // The stored due time equals the picked calendar to the millisecond, so only the date
        // changed and the time of day was kept.
        assertEquals(due.getTimeInMillis(), (long) v.getAsLong(tasks.getString(R.string.tc_todotask_due_ts)));
        // The 15-minute choice is stored as reminder mode 2, and its reminder row sits at due
        // minus 900,000 ms.
        assertEquals(2, (int) v.getAsInteger(tasks.getString(R.string.tc_todotask_reminder_mode)));
        assertEquals(1, reminderCount(tasks, id, due.getTimeInMillis() - 15 * 60000L));

        // edit: a row tap opens the task
        TestApp.idle();
        // The list must be laid out (the idle above) for getChildAt(pos) to return a row; the tap
        // starts the form with the task id as td.
        lv.performItemClick(lv.getChildAt(pos), pos, id);
        req = shadowOf(tasks).getNextStartedActivity();
        assertEquals(id, req.getLongExtra("td", -1));
        CreateTaskActivity edit = Robolectric.buildActivity(CreateTaskActivity.class, req).setup().get();
        assertEquals("Call back", ((EditText) edit.findViewById(R.id.title_et)).getText().toString());
        ((EditText) edit.findViewById(R.id.title_et)).setText("Call back at noon");
        edit.findViewById(R.id.ok_btn).performClick();
        shadowOf(tasks).receiveResult(req, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Call back at noon", TodoTaskRepository.getTodoTaskValues(id, tasks, new DatabaseHelper(tasks))
                .getAsString(tasks.getString(R.string.tc_todotask_title)));

        // delete after confirmation: the task and its reminder are gone
        TestApp.idle();
        lv.performItemClick(lv.getChildAt(pos), pos, id);
        req = shadowOf(tasks).getNextStartedActivity();
        CreateTaskActivity del = Robolectric.buildActivity(CreateTaskActivity.class, req).setup().get();
        del.findViewById(R.id.delete_btn).performClick();
        // Delete asks for confirmation; only the dialog's OK removes the task and its reminder.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        TestApp.idle();
        assertTrue(del.isFinishing());
        shadowOf(tasks).receiveResult(req, shadowOf(del).getResultCode(), shadowOf(del).getResultIntent());
        assertNull(TodoTaskRepository.getTodoTaskValues(id, tasks, new DatabaseHelper(tasks)));
        assertEquals(0, reminderCount(tasks, id, due.getTimeInMillis() - 15 * 60000L));
        assertEquals(before, lv.getAdapter().getCount());
    }

    /**
     * Inserts a task row directly, without the UI or any reminder refresh, and returns the new row
     * id. As the tests use them, a mode of -1 means no reminder and an rsvId of -1 means no
     * appointment; the rdb id column is always 1.
     */
    static long insertTask(Context c, String title, long due, int mode, long rsvId) {
        ContentValues v = new ContentValues();
        v.put(c.getString(R.string.tc_todotask_title), title);
        v.put(c.getString(R.string.tc_todotask_due_ts), due);
        v.put(c.getString(R.string.tc_todotask_reminder_mode), mode);
        v.put(c.getString(R.string.tc_todotask_rsv_id), rsvId);
        v.put(c.getString(R.string.tc_rdb_id), 1);
        return new DatabaseHelper(c).getWritableDatabase().insert(c.getString(R.string.db_tbl_todotask), null, v);
    }

    /**
     * Local time daysAhead days from today at hour:minute, with seconds and milliseconds zeroed;
     * for example, at(3, 10, 0) is 10:00 three days ahead.
     */
    static long at(int daysAhead, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, daysAhead);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    @Test
    public void taskReminders_modesTimesDoneTasksAndBatteryOptimisation() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        DatabaseHelper db = new DatabaseHelper(main);
        long due = at(3, 10, 0);
        // As the asserts below show, mode 4 reminds one hour before the due time, while 7 and 10
        // remind at 8:00 and 19:00 on the day before.
        long h1 = insertTask(main, "1h", due, 4, -1);
        long d8 = insertTask(main, "day before 8", due, 7, -1);
        long d19 = insertTask(main, "day before 19", due, 10, -1);
        long none = insertTask(main, "no reminder", due, -1, -1);
        // Mode 1 on a task due three minutes from now yields no reminder row; the task titled done
        // is not ticked yet, so it gets one like any other.
        long past = insertTask(main, "alarm passed", System.currentTimeMillis() + 3 * 60000L, 1, -1);
        long done = insertTask(main, "done", due, 4, -1);
        // Until this refresh the directly inserted tasks have no reminder rows at all.
        new app.reminder.CacheRefresher().refreshNotifications(main, db);
        assertEquals(1, reminderCount(main, h1, due - 3600000L));
        assertEquals(1, reminderCount(main, d8, at(2, 8, 0)));
        assertEquals(1, reminderCount(main, d19, at(2, 19, 0)));
        String perTask = "SELECT COUNT(*) FROM " + main.getString(R.string.tbl_reminder) + " WHERE "
                + main.getString(R.string.tc_rmd_parent_id) + "=? AND " + main.getString(R.string.tc_rmd_type) + "=3";
        assertEquals(0, count(main, perTask, none));
        assertEquals(0, count(main, perTask, past));
        assertEquals(1, count(main, perTask, done));

        // ticking a task done drops its reminder
        main.findViewById(R.id.hour_btns_topSpare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_tasks).performClick();
        TestApp.idle();
        ToDoTasksActivity tasks = TestApp.startNext(main, ToDoTasksActivity.class).get();
        ListView lv = tasks.findViewById(R.id.tasks_lv);
        // The task is found by its id rather than by position before it is ticked.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) if (lv.getAdapter().getItemId(i) == done) tick(tasks, i);
        assertEquals(0, count(tasks, perTask, done));
        // Ticking one task leaves the reminders of other tasks in place.
        assertEquals(1, reminderCount(tasks, h1, due - 3600000L));

        // a reminder is not saved while the battery optimisation is on: the app asks to turn it off
        shadowOf((PowerManager) tasks.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(tasks.getPackageName(), false);
        int rows = count(tasks, "SELECT COUNT(*) FROM " + tasks.getString(R.string.db_tbl_todotask));
        CreateTaskActivity create = Robolectric.buildActivity(CreateTaskActivity.class,
                new Intent(tasks, CreateTaskActivity.class).putExtra("td", -1L)).setup().get();
        ((EditText) create.findViewById(R.id.title_et)).setText("x");
        create.findViewById(R.id.rsv_rmdmins_btn_ll).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rmd_1h).performClick();
        TestApp.idle();
        create.findViewById(R.id.ok_btn).performClick();
        // With optimisation on, OK keeps the form open and saves no row; the warning dialog's OK
        // then opens the system battery optimisation settings.
        assertFalse(create.isFinishing());
        assertEquals(rows, count(tasks, "SELECT COUNT(*) FROM " + tasks.getString(R.string.db_tbl_todotask)));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        TestApp.idle();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(create).getNextStartedActivity().getAction());
        // without a title nothing is saved either
        ((EditText) create.findViewById(R.id.title_et)).setText("");
        create.findViewById(R.id.rsv_rmdmins_btn_ll).performClick();
        // Choosing no reminder takes the battery check out of play, so the empty title alone
        // blocks the save.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_normd).performClick();
        TestApp.idle();
        create.findViewById(R.id.ok_btn).performClick();
        assertFalse(create.isFinishing());
        assertEquals(rows, count(tasks, "SELECT COUNT(*) FROM " + tasks.getString(R.string.db_tbl_todotask)));
    }

    @Test
    public void taskList_typeFilterAndDueLimit() throws Exception {
        Context c = TestApp.startMain().get();
        // The sample appointment is found by its title, which is the Title text followed by 0, to
        // get its id and its start hour and minute.
        Cursor cur = new DatabaseHelper(c).getReadableDatabase().query(c.getString(R.string.db_tbl_appointment),
                new String[]{"_id", c.getString(R.string.tc_rsv_hour), c.getString(R.string.tc_rsv_minute)},
                c.getString(R.string.tc_rsv_title) + "=?", new String[]{c.getString(R.string.text_Title) + "0"}, null, null, null);
        cur.moveToFirst();
        long rsvId = cur.getLong(0);
        int h = cur.getInt(1), m = cur.getInt(2);
        cur.close();
        // A task of an appointment, inserted with an empty title and a due time of -1.
        insertTask(c, "", -1, -1, rsvId);                      // task of an appointment
        insertTask(c, "later", at(10, 9, 0), -1, -1);           // due in 10 days
        ((Activity) c).findViewById(R.id.hour_btns_topSpare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_tasks).performClick();
        TestApp.idle();
        ToDoTasksActivity tasks = TestApp.startNext((Activity) c, ToDoTasksActivity.class).get();
        ListView lv = tasks.findViewById(R.id.tasks_lv);
        Button filter = tasks.findViewById(R.id.filter_btn);
        assertEquals(6, lv.getAdapter().getCount());
        assertEquals(ToDoTasksActivity.getFilterDescription(ToDoTasksActivity.FILTER_ALL, -1, -1, tasks), filter.getText().toString());
        // Each click moves the type filter on: all, then without appointment, then with
        // appointment, then back to all.
        filter.performClick();
        assertEquals(5, lv.getAdapter().getCount());           // tasks without appointment
        filter.performClick();
        assertEquals(1, lv.getAdapter().getCount());           // tasks of appointments
        TestApp.idle();
        String title = ((TextView) lv.getChildAt(0).findViewById(R.id.td_title_tv)).getText().toString();
        // A task of an appointment shows the appointment's title after " - ".
        assertTrue(title, title.endsWith(" - " + c.getString(R.string.text_Title) + "0"));
        // getAppointmentTime gives the appointment's hour and minute on today's date, as at(0, h,
        // m) builds it.
        assertEquals(at(0, h, m), ToDoTasksActivity.getAppointmentTime(rsvId, tasks, new DatabaseHelper(tasks)));
        filter.performClick();
        assertEquals(6, lv.getAdapter().getCount());

        // Each pair is a limit entry of the menu dialog and the row count expected after choosing
        // it: the 7-day and today limits show 5 rows, the month limit and all show 6.
        int[][] limits = {{R.id.limit_in7days, 5}, {R.id.limit_inMonth, 6}, {R.id.limit_today, 5}, {R.id.limit_all, 6}};
        for (int[] limit : limits) {
            tasks.findViewById(R.id.menu_btn).performClick();
            ShadowDialog.getLatestDialog().findViewById(limit[0]).performClick();
            TestApp.idle();
            assertEquals(limit[1], lv.getAdapter().getCount());
        }
    }
}
