package gmin.app.reservations.hr2g.free.history;

import static gmin.app.reservations.hr2g.free.tdl.ToDoTasksTest.openTasks;
import static gmin.app.reservations.hr2g.free.tdl.ToDoTasksTest.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.core.DatabaseHelper;
import app.core.HistoryRepository;
import app.core.PendingRow;
import gmin.app.reservations.hr2g.free.DatePickerAct;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.TestApp;
import gmin.app.reservations.hr2g.free.tdl.ToDoTasksActivity;

/** H1 history list, H2 edit entry, H3 closing comment, and the history time windows and filters. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /** Two sample tasks ticked done in the to-do list, then its history button. */
    static ActHistoryLog historyOfTwoDoneTasks() throws Exception {
        ToDoTasksActivity tasks = openTasks();
        // Row 0 is ticked twice, and h1 then finds two history rows, so each tick closes a
        // different task.
        tick(tasks, 0);
        tick(tasks, 0);
        while (shadowOf(tasks).getNextStartedActivity() != null) ;   // the closing comment dialogs
        // The closing-comment intents were popped without being launched, so the next started
        // intent that TestApp.startNext meets is the history screen's.
        tasks.findViewById(R.id.history_btn).performClick();
        return TestApp.startNext(tasks, ActHistoryLog.class).get();
    }

    static RecyclerView rows(Activity a) {
        return a.findViewById(R.id.rows_recycler_view);
    }

    static View row(Activity a, int i) {
        RecyclerView rv = rows(a);
        // A RecyclerView has no child views until it is laid out. Measuring with zero specs and
        // laying it out in a 1000 × 2000 box binds the first rows, so getChildAt finds them. The
        // index is a child position, which matches the adapter position only while the list sits
        // at its top.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv.getChildAt(i);
    }

    /** A finger on the row: a tap, or a long press when held. */
    static void touch(View row, long holdMs) throws InterruptedException {
        // Down and up land at the same point (1, 1) with zero event times, and holdMs is real time
        // slept between them. The tests pass 0 for a tap and 800 for a long press.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        if (holdMs > 0) Thread.sleep(holdMs);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        TestApp.idle();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static int entries(Context c) {
        // Uses limit 5 and filter 3, which the window test shows to be the widest window and both
        // kinds of entry, so this counts every entry the tests make.
        return HistoryRepository.loadRecent(c, new DatabaseHelper(c), 5, 3).size();
    }

    @Test
    public void h1_historyListSearchDetailsAndDelete() throws Exception {
        ActHistoryLog hist = historyOfTwoDoneTasks();
        assertEquals(2, rows(hist).getAdapter().getItemCount());
        String task1 = hist.getString(R.string.text_Task) + "-1";

        EditText search = hist.findViewById(R.id.search_etv);
        // Typing the full title of the first task narrows the list to that single entry.
        search.setText(task1);
        assertEquals(1, rows(hist).getAdapter().getItemCount());
        assertEquals(task1, text(row(hist, 0), R.id.grp_name_tv));
        search.setText("x");                                  // under 2 letters: no search
        assertEquals(2, rows(hist).getAdapter().getItemCount());

        // a tap shows the entry's details in the footer; its edit button opens the entry
        View first = row(hist, 0);
        String title = text(first, R.id.grp_name_tv);
        // A tap with no hold shows the footer bar, and the footer shows the tapped entry's title.
        touch(first, 0);
        assertEquals(View.VISIBLE, hist.findViewById(R.id.fotter_infobar_rl).getVisibility());
        assertEquals(title, text(hist.getWindow().getDecorView(), R.id.fotter_hist_td_title_tv));
        hist.findViewById(R.id.fotter_edit_btn).performClick();
        Intent edit = shadowOf(hist).getNextStartedActivity();
        assertEquals(ActEditHistoryEntry.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries the entry's row id in the extra "id". Reading that row back
        // proves it is the tapped entry.
        ContentValues shown = HistoryRepository.getValuesById(edit.getLongExtra("id", -1), hist, new DatabaseHelper(hist));
        assertEquals(title, shown.getAsString(hist.getString(R.string.tc_hist_title)));

        // a long press selects the row; the header button then deletes the selection after confirmation
        touch(row(hist, 0), 800);
        // A hold of 800 ms selects the row and makes the header button clickable. One click plus
        // the dialog's OK deletes the selection.
        assertTrue(hist.findViewById(R.id.top_right_btn).isClickable());
        hist.findViewById(R.id.top_right_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        TestApp.idle();
        // The table and the adapter both drop to one entry, and the remaining row is not the
        // deleted title.
        assertEquals(1, entries(hist));
        assertEquals(1, rows(hist).getAdapter().getItemCount());
        assertNotEquals(title, text(row(hist, 0), R.id.grp_name_tv));
    }

    @Test
    public void h2_editEntryCompletionDateAndComment_orDeleteIt() throws Exception {
        ActHistoryLog hist = historyOfTwoDoneTasks();
        touch(row(hist, 0), 0);
        hist.findViewById(R.id.fotter_edit_btn).performClick();
        Intent req = shadowOf(hist).getNextStartedActivity();
        long id = req.getLongExtra("id", -1);
        // getNextStartedActivity only records the intent, so the edit screen is built from that
        // intent by hand.
        ActEditHistoryEntry edit = Robolectric.buildActivity(ActEditHistoryEntry.class, req).setup().get();

        // The header label opens the date picker. The faked result sets a day three days back and
        // echoes the picker's y, m and d extras back as fy, fm and fd.
        edit.findViewById(R.id.hdr_label).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(DatePickerAct.class.getName(), pick.getComponent().getClassName());
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -3);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("to_year", day.get(Calendar.YEAR)).putExtra("to_month", day.get(Calendar.MONTH))
                .putExtra("to_day", day.get(Calendar.DAY_OF_MONTH)).putExtra("fy", pick.getIntExtra("y", -1))
                .putExtra("fm", pick.getIntExtra("m", -1)).putExtra("fd", pick.getIntExtra("d", -1)));
        ((EditText) edit.findViewById(R.id.comment_et)).setText("paid in cash");
        // OK saves the entry and finishes the screen with RESULT_OK.
        edit.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // RESULT_OK is handed to the history screen as if its started activity had returned, which
        // makes it reload the list that the footer check below reads.
        shadowOf(hist).receiveResult(req, Activity.RESULT_OK, null);

        ContentValues v = HistoryRepository.getValuesById(id, hist, new DatabaseHelper(hist));
        assertEquals("paid in cash", v.getAsString(hist.getString(R.string.tc_hist_closing_comment)));
        Calendar done = Calendar.getInstance();
        done.setTimeInMillis(v.getAsLong(hist.getString(R.string.tc_hist_complete_ts)));
        assertEquals(day.get(Calendar.DAY_OF_YEAR), done.get(Calendar.DAY_OF_YEAR));
        // The saved completion time keeps the picked day, but the test expects the clock at 12:01
        // rather than the time of the edit.
        assertEquals(12, done.get(Calendar.HOUR_OF_DAY));
        assertEquals(1, done.get(Calendar.MINUTE));
        touch(row(hist, 0), 0);                               // the list was refreshed: the comment shows
        assertEquals("paid in cash", text(hist.getWindow().getDecorView(), R.id.fotter_closing_comment_tv));

        // the edit screen's delete button removes the entry after confirmation
        hist.findViewById(R.id.fotter_edit_btn).performClick();
        req = shadowOf(hist).getNextStartedActivity();
        edit = Robolectric.buildActivity(ActEditHistoryEntry.class, req).setup().get();
        // On the edit screen the header button deletes. After the dialog's OK the screen finishes
        // with RESULT_OK.
        edit.findViewById(R.id.top_right_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        TestApp.idle();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // getValuesById returns null once the row is gone, and one of the two entries remains.
        assertNull(HistoryRepository.getValuesById(req.getLongExtra("id", -1), hist, new DatabaseHelper(hist)));
        assertEquals(1, entries(hist));
    }

    @Test
    public void h3_closingCommentOfADoneTask() throws Exception {
        ToDoTasksActivity tasks = openTasks();
        tick(tasks, 0);
        // Ticking a task starts the closing-comment screen at once, and its intent carries the new
        // history entry's id.
        Intent req = shadowOf(tasks).getNextStartedActivity();
        DlgAddHistClosingComment dlg = Robolectric.buildActivity(DlgAddHistClosingComment.class, req).setup().get();
        long id = req.getLongExtra("id", -1);
        assertEquals(tasks.getString(R.string.text_Task) + "-1", text(dlg.getWindow().getDecorView(), R.id.entry_title_tv));
        String comment = "Customer called back, the order is confirmed and will be delivered on Monday";
        ((EditText) dlg.findViewById(R.id.comment_et)).setText(comment);
        // OK stores the whole text in the entry's closing comment column and finishes the screen
        // with RESULT_OK.
        dlg.findViewById(R.id.ok_btn).performClick();
        assertTrue(dlg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dlg).getResultCode());
        assertEquals(comment, HistoryRepository.getValuesById(id, tasks, new DatabaseHelper(tasks))
                .getAsString(tasks.getString(R.string.tc_hist_closing_comment)));

        // the history list shows the comment shortened to 47 letters and "..."
        tasks.findViewById(R.id.history_btn).performClick();
        ActHistoryLog hist = TestApp.startNext(tasks, ActHistoryLog.class).get();
        // Only the list cell shortens the comment: it shows the first 47 characters plus three
        // dots, 50 in all.
        assertEquals(comment.substring(0, 47) + "...", text(row(hist, 0), R.id.updt_comment_tv));
    }

    static long at(int days, int hour, int minute) {
        // Gives a time `days` days from today at the given hour and minute; seconds and
        // milliseconds stay those of now. at(0, 0, 1) is the first minute of today, an edge case
        // the one-day window must still hold.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, days);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return cal.getTimeInMillis();
    }

    static long entry(Context c, long dueTs, long fromTs, String title, String participants) {
        // Inserts a history row completed now and returns its id. A due time marks a task entry
        // and a start time marks an appointment entry; every call here passes -1 for the other
        // one.
        ContentValues v = new ContentValues();
        v.put(c.getString(R.string.tc_hist_complete_ts), System.currentTimeMillis());
        v.put(c.getString(R.string.tc_hist_title), title);
        v.put(c.getString(R.string.tc_hist_td_due_ts), dueTs);
        v.put(c.getString(R.string.tc_hist_rsv_from_ts), fromTs);
        v.put(c.getString(R.string.tc_hist_rsv_participants_text), participants);
        return HistoryRepository.insert(v, c, new DatabaseHelper(c));
    }

    static List<Long> ids(Context c, int limit, int filter) {
        // Returns the ids loadRecent gives for a limit and filter, kept in its order so callers
        // can compare order as well as content.
        List<Long> ids = new ArrayList<>();
        for (PendingRow r : HistoryRepository.loadRecent(c, new DatabaseHelper(c), limit, filter)) ids.add(r.getId());
        return ids;
    }

    @Test
    public void historyTimeWindowsFiltersAndSearch() throws Exception {
        Activity main = TestApp.startMain().get();
        // task entries (due time) and appointment entries (start time), newest first
        long[] t = {entry(main, at(0, 0, 1), -1, "t0", ""), entry(main, at(-1, 12, 0), -1, "t1", ""),
                entry(main, at(-2, 12, 0), -1, "t2", ""), entry(main, at(-5, 12, 0), -1, "t5", ""),
                entry(main, at(-20, 12, 0), -1, "t20", ""), entry(main, at(-60, 12, 0), -1, "t60", "")};
        // Only a0 has participants, so the later search by a participant's name can match only it.
        long[] a = {entry(main, -1, at(0, 0, 1), "a0", "1,2"), entry(main, -1, at(-3, 12, 0), "a3", ""),
                entry(main, -1, at(-40, 12, 0), "a40", "")};
        // Worked case: with limit 3, t5 is in and t20 out, a3 is in and a40 out, giving 4 and 2.
        // Limit 2 keeps t2 but drops a3, so it reaches two days back but not three.
        int[][] expected = {{1, 1}, {3, 1}, {4, 2}, {5, 2}, {6, 3}};   // per limit 1..5: tasks, appointments
        for (int limit = 1; limit <= 5; limit++) {
            // Filter 2 gives task entries, 1 gives appointment entries and 3 gives both, as the
            // comparisons with t and a show.
            List<Long> tasksOnly = ids(main, limit, 2), rsvOnly = ids(main, limit, 1), all = ids(main, limit, 3);
            assertEquals("limit " + limit, expected[limit - 1][0], tasksOnly.size());
            assertEquals("limit " + limit, expected[limit - 1][1], rsvOnly.size());
            // Filter 3 is exactly the union of the other two, so no entry counts as both kinds or
            // as neither.
            assertEquals(tasksOnly.size() + rsvOnly.size(), all.size());
            // Order is checked too: results follow the arrays, newest time first.
            for (int i = 0; i < tasksOnly.size(); i++) assertEquals((Long) t[i], tasksOnly.get(i));
            for (int i = 0; i < rsvOnly.size(); i++) assertEquals((Long) a[i], rsvOnly.get(i));
        }

        // the screen: the saved limit and the "md" filter of the to-do list; search (2+ letters, case-sensitive)
        main.getSharedPreferences(main.getPackageName(), Context.MODE_PRIVATE).edit()
                .putInt(main.getString(R.string.appShPref_viewHistoryLogLen), 5).commit();
        ActHistoryLog hist = Robolectric.buildActivity(ActHistoryLog.class,
                new Intent(main, ActHistoryLog.class).putExtra("md", ToDoTasksActivity.FILTER_ALL)).setup().get();
        // With the saved limit 5 and filter all, the screen shows all 6 + 3 inserted entries.
        assertEquals(9, rows(hist).getAdapter().getItemCount());
        EditText search = hist.findViewById(R.id.search_etv);
        search.setText("a4");
        // "a4" matches only the title a40, while "A4" matches nothing.
        assertEquals(1, rows(hist).getAdapter().getItemCount());
        search.setText("A4");
        assertEquals(0, rows(hist).getAdapter().getItemCount());
        String name = app.core.CustomerTable.getDisplayName(main, new DatabaseHelper(main), 2, 2);
        search.setText(name);                                  // a participant's name
        assertEquals(1, rows(hist).getAdapter().getItemCount());
        search.setText("");
        hist.findViewById(R.id.menu_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.limit_in7days).performClick();
        TestApp.idle();
        // The seven-day choice shows the same 4 + 2 entries that limit 3 gave above and saves 3 as
        // the new limit.
        assertEquals(6, rows(hist).getAdapter().getItemCount());
        assertEquals(3, main.getSharedPreferences(main.getPackageName(), Context.MODE_PRIVATE)
                .getInt(main.getString(R.string.appShPref_viewHistoryLogLen), 0));
    }
}
