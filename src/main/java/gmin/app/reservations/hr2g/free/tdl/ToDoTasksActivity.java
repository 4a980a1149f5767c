/*
 * Keeps an in-memory list of open tasks and a list view over it, and gives the tasks report static
 * helpers for filter text, appointment times and titles. refreshList rebuilds shownTasks from
 * every stored task using the two pieces of screen state, the appointment filter and the due
 * limit, and TaskAdapter draws rows only from that list. The database helper is opened in
 * onCreate, used by every list and action method, and closed in onDestroy. When a task is created,
 * edited or marked done, the reminders are rebuilt through CacheRefresher and RESULT_OK is set, so
 * the caller learns that the data changed.
 */
package gmin.app.reservations.hr2g.free.tdl;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.AppointmentRepository;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.history.ActHistoryLog;
import gmin.app.reservations.hr2g.free.history.DlgAddHistClosingComment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.core.ButtonDialog;
import app.core.ConfigDatabase;
import app.core.CustomerTable;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import app.core.HistoryRepository;
import app.core.PendingRow;
import app.core.ServantDao;
import app.core.TodoTaskRepository;
import app.core.UiHelper;
import app.reminder.CacheRefresher;
import app.report.HtmlReports;

/**
 * The to-do list (main menu "tasks"): open tasks, oldest due first.
 * A tap edits a task (CreateTaskActivity), "+" creates one, the check box marks it
 * done: the task gets done/done_ts, a history entry is written and the closing
 * comment dialog opens. The history button opens ActHistoryLog, the HTML button
 * writes the tasks report.
 */
public class ToDoTasksActivity extends Activity {

    /**
     * Distinct request codes let onActivityResult tell which started screen returned.
     */
    static final int REQ_CREATE_TASK = 23671;
    static final int REQ_EDIT_TASK = 23672;
    static final int REQ_CLOSING_COMMENT = 23673;
    static final int REQ_HISTORY = 23674;

    /** Task filters; the same values as ActHistoryLog's "md" and HtmlReports.exportTasksReport. */
    public static final int FILTER_WITH_APPOINTMENT = 1;
    public static final int FILTER_WITHOUT_APPOINTMENT = 2;
    public static final int FILTER_ALL = 3;

    /** Due limits (todo_limit_dlg). */
    static final int LIMIT_DAY = 1;
    /**
     * Each limit widens the window that getFilterDate ends; LIMIT_ALL turns the limit off.
     */
    static final int LIMIT_2DAYS = 2;
    static final int LIMIT_WEEK = 3;
    static final int LIMIT_MONTH = 4;
    static final int LIMIT_ALL = 5;

    /**
     * Lets the anonymous listeners and the adapter pass this activity without qualifying it.
     */
    private final Activity activity = this;
    private DatabaseHelper db;
    /**
     * The list starts unfiltered and with no due limit; both persist only while this activity
     * instance lives.
     */
    private int filter = FILTER_ALL;
    private int dueLimit = LIMIT_ALL;
    /**
     * Only the rows that passed refreshList's filters; the adapter and the item click listener
     * index into it by position.
     */
    private final ArrayList<PendingRow> shownTasks = new ArrayList<>();
    private TaskAdapter adapter;

    // ------------------------------------------------------------------ helpers used by the reports

    /** Text of a task filter for the tasks report; fcy/fcm = year/month (0-based) of the due limit, -1 for none. */
    public static String getFilterDescription(int filter, int fcy, int fcm, Activity act) {
        // Any filter value other than the two appointment filters, including unknown ones, falls
        // back to the "all" text.
        String text;
        if (filter == FILTER_WITH_APPOINTMENT) {
            text = act.getString(R.string.text_tdlFilter_withAppointment);
        } else if (filter == FILTER_WITHOUT_APPOINTMENT) {
            text = act.getString(R.string.text_tdlFilter_withoutAppointment);
        } else {
            text = act.getString(R.string.text_tdlFilter_all);
        }
        // refreshList passes -1/-1, so the on-screen button shows only the filter text; the report
        // passes a real year and month. For example, fcy 2030 with fcm 1 gives a month name,
        // February in an English locale, after the "Due" word.
        if (fcy > 0 && fcm >= 0) {
            Calendar cal = Calendar.getInstance();
            cal.set(fcy, fcm, 1);
            text += ", " + act.getString(R.string.text_Due) + " " + String.format(Locale.getDefault(), "%tB %tY", cal, cal);
        }
        return text;
    }

    /** Start time (ms) of an appointment, -1 when it does not exist. */
    public static long getAppointmentTime(long rsvId, Activity act, DatabaseHelper db) {
        // loadAppointment returning null is the only case that yields -1.
        ContentValues values = AppointmentRepository.loadAppointment(rsvId, act, db);
        if (values == null) {
            return -1;
        }
        Calendar cal = Calendar.getInstance();
        // The stored month is used unchanged as Calendar's 0-based month; seconds are set to 0
        // here and milliseconds below, so the result lands on a whole minute.
        cal.set(values.getAsInteger(act.getString(R.string.tc_rsv_year)),
                values.getAsInteger(act.getString(R.string.tc_rsv_month)),
                values.getAsInteger(act.getString(R.string.tc_rsv_day)),
                values.getAsInteger(act.getString(R.string.tc_rsv_hour)),
                values.getAsInteger(act.getString(R.string.tc_rsv_minute)), 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** Title of an appointment task: "servant - title", the participants when the title is empty. */
    public static String buildAppointmentTitle(Activity act, DatabaseHelper db, String servantName, String title, String personsList) {
        // A null title is treated like an empty one.
        String text = title == null ? "" : title.trim();
        if (text.isEmpty()) {
            // Only when the title is blank are the participants listed, joined by ", "; ids whose
            // display name is null or empty are skipped.
            for (Long id : AppointmentRepository.parseIdList(personsList)) {
                String name = CustomerTable.getDisplayName(act, db, id, 2);
                if (name != null && !name.isEmpty()) {
                    if (!text.isEmpty()) text += ", ";
                    text += name;
                }
            }
        }
        // With servant S and title T the result is "S - T"; with no title and no named
        // participants it is just "S"; with no servant name it is the title or the participant
        // list alone.
        if (servantName != null && !servantName.trim().isEmpty()) {
            text = text.isEmpty() ? servantName.trim() : servantName.trim() + " - " + text;
        }
        return text;
    }

    // ------------------------------------------------------------------ list

    /** Last moment of the due limit (ms). */
    long getFilterDate() {
        // Long.MAX_VALUE makes the due check in refreshList always pass, and writeReport uses it
        // to tell that no limit is set.
        if (dueLimit == LIMIT_ALL) {
            return Long.MAX_VALUE;
        }
        // Milliseconds keep the current value, so the end is 23:59:59 plus the current
        // milliseconds of the target day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        // LIMIT_DAY adds nothing and ends today; 2 days ends tomorrow; a week adds 6 so it covers
        // today plus six days; a month covers today plus 30 days.
        switch (dueLimit) {
            case LIMIT_2DAYS: cal.add(Calendar.DAY_OF_YEAR, 1); break;
            case LIMIT_WEEK: cal.add(Calendar.DAY_OF_YEAR, 6); break;
            case LIMIT_MONTH: cal.add(Calendar.DAY_OF_YEAR, 30); break;
            default: break;
        }
        return cal.getTimeInMillis();
    }

    private long rsvIdOf(PendingRow task) {
        // A missing appointment id column is treated like -1, meaning the task has no appointment.
        Long id = task.getValues().getAsLong(getString(R.string.tc_todotask_rsv_id));
        return id == null ? -1 : id;
    }

    /** Due time of a task: the appointment time for an appointment task without sub item. */
    long dueTimeOf(PendingRow task) {
        long rsvId = rsvIdOf(task);
        Long subId = task.getValues().getAsLong(getString(R.string.tc_todotask_subitem_id));
        // An appointment task with a sub item uses its own due_ts; without one it takes the
        // appointment's start. If that appointment is gone, the result is -1.
        if (rsvId != -1 && (subId == null || subId == -1)) {
            return getAppointmentTime(rsvId, activity, db);
        }
        // A task with no due_ts also gives -1, which refreshList treats as "no due time".
        Long due = task.getValues().getAsLong(getString(R.string.tc_todotask_due_ts));
        return due == null ? -1 : due;
    }

    void refreshList() {
        // The list is rebuilt from scratch on every call, so removals such as newly done tasks
        // disappear.
        shownTasks.clear();
        long filterDate = getFilterDate();
        for (PendingRow task : TodoTaskRepository.getAllTodoTasks(activity, db)) {
            Integer done = task.getValues().getAsInteger(getString(R.string.tc_todotask_done));
            // Done tasks never show; markDone relies on this to drop the row it just completed.
            if (done != null && done == 1) continue;
            long rsvId = rsvIdOf(task);
            if (filter == FILTER_WITH_APPOINTMENT && rsvId == -1) continue;
            if (filter == FILTER_WITHOUT_APPOINTMENT && rsvId != -1) continue;
            long due = dueTimeOf(task);
            // Tasks without a due time (-1) pass every due limit; the others must end no later
            // than the limit.
            if (due != -1 && due > filterDate) continue;
            shownTasks.add(task);
        }
        ((Button) findViewById(R.id.filter_btn)).setText(getFilterDescription(filter, -1, -1, activity));
        // Must come after shownTasks is rebuilt, or the adapter would report stale sizes.
        adapter.notifyDataSetChanged();
    }

    /**
     * For an appointment task whose appointment still exists, the title comes from the
     * appointment, not from the stored task title.
     */
    private String taskTitle(PendingRow task, HashMap<Long, String> servantNames) {
        long rsvId = rsvIdOf(task);
        if (rsvId != -1) {
            ContentValues rsv = AppointmentRepository.loadAppointment(rsvId, activity, db);
            if (rsv != null) {
                return buildAppointmentTitle(activity, db,
                        servantNames.get(rsv.getAsLong(getString(R.string.tc_rsv_grp_id))),
                        rsv.getAsString(getString(R.string.tc_rsv_title)),
                        rsv.getAsString(getString(R.string.tc_rsv_persons_list)));
            }
        }
        // Plain tasks, and appointment tasks whose appointment was deleted, fall back to the
        // stored title, which may be null.
        return task.getValues().getAsString(getString(R.string.tc_todotask_title));
    }

    /**
     * Reads shownTasks directly; getItemId returns the task's database id.
     */
    private class TaskAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shownTasks.size();
        }

        @Override
        public Object getItem(int position) {
            return shownTasks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return shownTasks.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, so each field set below must be set on every
            // call, including the hidden or empty cases.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(activity).inflate(R.layout.todo_task_row, parent, false);
            final PendingRow task = shownTasks.get(position);
            // The servant-name map is loaded again for each row drawn.
            HashMap<Long, String> servantNames = ServantDao.getFullNames(activity, db);

            // Only positive due times are shown; -1 (no due time) leaves the due text empty.
            long due = dueTimeOf(task);
            String dueText = "";
            if (due > 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(due);
                dueText = DateTimeFormats.formatDateTime(activity, cal);
            }
            ((TextView) row.findViewById(R.id.td_due_tv)).setText(dueText);
            ((TextView) row.findViewById(R.id.td_title_tv)).setText(taskTitle(task, servantNames));
            String desc = task.getValues().getAsString(getString(R.string.tc_todotask_desc));
            ((TextView) row.findViewById(R.id.td_desc_tv)).setText(desc == null ? "" : desc);
            ((TextView) row.findViewById(R.id.td_desc_tv)).setVisibility(desc == null || desc.isEmpty() ? View.GONE : View.VISIBLE);

            // Open tasks are always drawn unchecked. The change listener is cleared first so that
            // resetting a recycled box fires nothing.
            CheckBox doneCb = (CheckBox) row.findViewById(R.id.td_done_cb);
            doneCb.setOnCheckedChangeListener(null);
            doneCb.setChecked(false);
            // Marking done is done from the click, not from the checked state, so the reset above
            // cannot complete a task.
            doneCb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    markDone(task.getId());
                }
            });
            return row;
        }
    }

    // ------------------------------------------------------------------ actions

    void openTask(PendingRow task) {
        // "td" carries the task id; "rd" and "sd" are added only for appointment tasks, with -1
        // for a missing sub item.
        Intent intent = new Intent(activity, CreateTaskActivity.class);
        intent.putExtra("td", task.getId());
        long rsvId = rsvIdOf(task);
        if (rsvId != -1) {
            Long subId = task.getValues().getAsLong(getString(R.string.tc_todotask_subitem_id));
            intent.putExtra("rd", rsvId);
            intent.putExtra("sd", subId == null ? -1L : subId);
        }
        startActivityForResult(intent, REQ_EDIT_TASK);
    }

    /**
     * Marks the task done, writes its history entry and opens the closing comment dialog.
     *
     * @return id of the history entry, -1 when the task does not exist
     */
    long markDone(long taskId) {
        // The task's values are read before the update below, so the history entry keeps its state
        // as it was before completion.
        ContentValues task = TodoTaskRepository.getTodoTaskValues(taskId, activity, db);
        if (task == null) {
            return -1;
        }
        // One timestamp serves both the history complete time and the task's done_ts, so the two
        // match.
        long now = System.currentTimeMillis();
        // The history entry is written before the task is flagged, and its id is needed for the
        // closing-comment dialog.
        long historyId = HistoryRepository.insert(buildHistoryValues(task, now), activity, db);

        ContentValues done = new ContentValues();
        done.put(getString(R.string.tc_todotask_done), 1);
        done.put(getString(R.string.tc_todotask_done_ts), now);
        TodoTaskRepository.updateTodoTask(taskId, done, activity, db);

        // Rebuilds the reminders so that a done task stops producing reminder alarms.
        new CacheRefresher().refreshNotifications(activity, db);
        // Tells the caller of this screen that the data changed, even if the dialog below is later
        // cancelled.
        setResult(RESULT_OK);
        // Drops the now-done task from the list, because refreshList skips done rows.
        refreshList();

        Intent intent = new Intent(activity, DlgAddHistClosingComment.class);
        intent.putExtra("id", historyId);
        // "id" names the history entry that gets the closing comment; "md" is always 1 from here.
        intent.putExtra("md", 1);
        startActivityForResult(intent, REQ_CLOSING_COMMENT);
        return historyId;
    }

    /** History entry of a done task; an appointment task also takes the appointment's data. */
    ContentValues buildHistoryValues(ContentValues task, long completeTs) {
        // Every text column gets at least "" through nonNull, and the appointment columns start at
        // -1, so a plain task's entry has defined values.
        ContentValues h = new ContentValues();
        h.put(getString(R.string.tc_hist_complete_ts), completeTs);
        h.put(getString(R.string.tc_hist_title), nonNull(task.getAsString(getString(R.string.tc_todotask_title))));
        h.put(getString(R.string.tc_hist_td_due_ts), task.getAsLong(getString(R.string.tc_todotask_due_ts)));
        h.put(getString(R.string.tc_hist_desc), nonNull(task.getAsString(getString(R.string.tc_todotask_desc))));
        h.put(getString(R.string.tc_hist_progress), nonNull(task.getAsString(getString(R.string.tc_todotask_progress))));
        h.put(getString(R.string.tc_hist_closing_comment), "");
        h.put(getString(R.string.tc_hist_rsv_from_ts), -1L);
        h.put(getString(R.string.tc_hist_rsv_to_ts), -1L);

        // Only an id that is present, is not -1 and still loads an appointment switches to the
        // appointment branch; otherwise the task's own values stand.
        Long rsvId = task.getAsLong(getString(R.string.tc_todotask_rsv_id));
        ContentValues rsv = rsvId == null || rsvId == -1 ? null : AppointmentRepository.loadAppointment(rsvId, activity, db);
        if (rsv != null) {
            // The appointment's title, note and progress note replace the task's values written
            // above.
            long from = getAppointmentTime(rsvId, activity, db);
            int dur = rsv.getAsInteger(getString(R.string.tc_rsv_duration));
            String servantName = ServantDao.getFullNames(activity, db).get(rsv.getAsLong(getString(R.string.tc_rsv_grp_id)));
            h.put(getString(R.string.tc_hist_title), nonNull(rsv.getAsString(getString(R.string.tc_rsv_title))));
            h.put(getString(R.string.tc_hist_desc), nonNull(rsv.getAsString(getString(R.string.tc_rsv_note))));
            h.put(getString(R.string.tc_hist_progress), nonNull(rsv.getAsString(getString(R.string.tc_rsv_progress_note))));
            h.put(getString(R.string.tc_hist_rsv_from_ts), from);
            // The duration is in minutes; for example 45 gives an end time of from + 2,700,000 ms.
            h.put(getString(R.string.tc_hist_rsv_to_ts), from + dur * 60000L);
            h.put(getString(R.string.tc_hist_rsv_dur), DateTimeFormats.formatDuration(activity, dur));
            h.put(getString(R.string.tc_hist_rsv_grp_name), nonNull(servantName));
            h.put(getString(R.string.tc_hist_rsv_resource_text), nonNull(servantName));
            h.put(getString(R.string.tc_hist_rsv_participants_text), nonNull(rsv.getAsString(getString(R.string.tc_rsv_persons_list))));
            // The services summary may hold "txt" and/or "tot"; each column is written only when
            // its key is present.
            ContentValues services = AppointmentRepository.buildServicesSummary(rsv.getAsString(getString(R.string.tc_rsv_srvcs)), activity, db);
            if (services != null) {
                if (services.containsKey("txt")) h.put(getString(R.string.tc_hist_rsv_services_text), services.getAsString("txt"));
                if (services.containsKey("tot")) h.put(getString(R.string.tc_hist_rsv_paymentTotal), services.getAsDouble("tot"));
            }
            String units = ConfigDatabase.getConfigValue(activity, getString(R.string.appCfg_paymentUnits));
            // Only the first unit token is kept, splitting at spaces or commas: "EUR, USD" gives
            // "EUR". A missing setting gives "".
            h.put(getString(R.string.tc_hist_rsv_paymentUnit), units == null ? "" : units.split("[\\ ,]")[0].trim());
            h.put(getString(R.string.tc_hist_rsv_loc_lat), rsv.getAsDouble(getString(R.string.tc_rsv_loc_lat)));
            h.put(getString(R.string.tc_hist_rsv_loc_lon), rsv.getAsDouble(getString(R.string.tc_rsv_loc_lng)));
        }
        return h;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * The report gets the year and the 0-based month of the limit's last day. For example, a
     * 30-day limit ending in February gives fcm 1. With no limit both stay -1, so
     * getFilterDescription adds no due text.
     */
    void writeReport() {
        long filterDate = getFilterDate();
        int fcy = -1, fcm = -1;
        if (filterDate != Long.MAX_VALUE) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(filterDate);
            fcy = cal.get(Calendar.YEAR);
            fcm = cal.get(Calendar.MONTH);
        }
        HtmlReports.exportTasksReport(filter, fcy, fcm, filterDate, activity, db);
    }

    /**
     * msg.arg1 is compared with the limit dialog's button ids; any other id, such as the cancel
     * button, leaves the limit and the list unchanged.
     */
    Handler.Callback limitCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case R.id.limit_today: dueLimit = LIMIT_DAY; break;
                case R.id.limit_in2days: dueLimit = LIMIT_2DAYS; break;
                case R.id.limit_in7days: dueLimit = LIMIT_WEEK; break;
                case R.id.limit_inMonth: dueLimit = LIMIT_MONTH; break;
                case R.id.limit_all: dueLimit = LIMIT_ALL; break;
                default: return true;
            }
            refreshList();
            return true;
        }
    };

    // ------------------------------------------------------------------ lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme and the title-less window are applied before setContentView, as the window
        // feature must be requested before content is set.
        UiHelper.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.todo_tasks_act);

        db = new DatabaseHelper(getApplicationContext());
        // Expired tasks are removed before the first list is built.
        TodoTaskRepository.deleteExpiredTodoTasks(activity, db);

        // The adapter is created here, before onResume's first refreshList, which calls
        // notifyDataSetChanged on it.
        adapter = new TaskAdapter();
        ListView list = (ListView) findViewById(R.id.tasks_lv);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openTask(shownTasks.get(position));
            }
        });

        findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "td" = -1 asks CreateTaskActivity for a new task.
                Intent intent = new Intent(activity, CreateTaskActivity.class);
                intent.putExtra("td", -1L);
                startActivityForResult(intent, REQ_CREATE_TASK);
            }
        });
        findViewById(R.id.filter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press cycles the filter: all, then without appointment, then with
                // appointment, then all again.
                filter = filter == FILTER_ALL ? FILTER_WITHOUT_APPOINTMENT
                        : filter == FILTER_WITHOUT_APPOINTMENT ? FILTER_WITH_APPOINTMENT : FILTER_ALL;
                refreshList();
            }
        });
        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonDialog.showButtonDialog(activity, limitCallback, R.layout.todo_limit_dlg,
                        new int[]{R.id.limit_today, R.id.limit_in2days, R.id.limit_in7days, R.id.limit_inMonth,
                                R.id.limit_all, R.id.dlg_cancel_btn},
                        getString(R.string.text_Limit), Gravity.CENTER);
            }
        });
        findViewById(R.id.history_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ActHistoryLog.class);
                // The history screen opens with the same filter value, as its "md" shares these
                // constants.
                intent.putExtra("md", filter);
                startActivityForResult(intent, REQ_HISTORY);
            }
        });
        findViewById(R.id.rpt_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeReport();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the list each time the screen becomes visible, which also picks up changes made
        // in other screens.
        refreshList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child screens change nothing here.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Only new or edited tasks need the reminders rebuilt and the result passed on; the other
        // screens just trigger a list refresh.
        if (requestCode == REQ_CREATE_TASK || requestCode == REQ_EDIT_TASK) {
            new CacheRefresher().refreshNotifications(activity, db);
            setResult(RESULT_OK);
        }
        refreshList();
    }

    @Override
    protected void onDestroy() {
        // db is null only if onCreate did not get as far as creating it.
        if (db != null) {
            db.close();
        }
        super.onDestroy();
    }
}
