package app.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import app.core.DatabaseHelper;
import app.core.ConfigDatabase;
import app.core.CustomerTable;
import app.core.DateTimeFormats;
import app.core.NotificationHelper;
import app.core.PendingRow;
import app.core.ReminderDao;
import app.core.ServantDao;
import app.core.TodoTaskRepository;

import gmin.app.reservations.hr2g.free.AppointmentRepository;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.rmd.AlarmAudioService;
import gmin.app.reservations.hr2g.free.rmd.BootCompleteReceiver;
import gmin.app.reservations.hr2g.free.rmd.ReminderReceiver2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CacheRefresher {

    /**
     * Reminder type codes as stored in the reminder rows' type column; the same code travels to
     * the receiver in the "at" extra.
     */
    private static final int REMINDER_TYPE_NOTIFICATION = 0;
    private static final int REMINDER_TYPE_SMS = 1;
    private static final int REMINDER_TYPE_FIFTEEN_NOTIFICATION = 2;
    private static final int REMINDER_TYPE_TODOTASK_NOTIFICATION = 3;

    /**
     * State filters passed to ReminderDao.getReminders: rows due to fire now, and rows still
     * waiting for an alarm to be set.
     */
    private static final int REMINDER_STATE_SHOULD_FIRE = 0;
    private static final int REMINDER_STATE_WAIT_ALARM = 1;

    /**
     * One reminder ready to be scheduled. Its natural order is by timestamp, earliest first, so
     * after sorting the earliest alarm gets the lowest alarm ID.
     */
    class ScheduledReminder implements Comparable<ScheduledReminder> {
        /**
         * Primary Key of the reminder row.
         ***/
        long dbId;

        /**
         * Epoch milliseconds when the alarm should go off, copied from the reminder row's
         * timestamp column.
         */
        long timestamp;

        int alarmType;

        public ScheduledReminder(long dbId, long rsvDBID, long rmd_ts, int type) {
            this.dbId = dbId;
            this.timestamp = rmd_ts;
            this.alarmType = type;
        }

        @Override
        public int compareTo(ScheduledReminder r) {
            // Compares explicitly instead of subtracting, because a long difference cannot be
            // narrowed to int without possibly flipping its sign.
            if (this.timestamp < r.timestamp) {
                return -1;
            } else if (this.timestamp > r.timestamp) {
                return 1;
            }
            return 0;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public int getAlarmType() {
            return alarmType;
        }

        @Override
        public String toString() {
            return "rmd_ts: " + timestamp + " rtcAlarmType: " + alarmType + "  dbID: " + dbId;
        }
    }

    /**
     * Builds the notification label for an appointment according to the use-as-label config value.
     * It uses either the appointment title, the names of the listed customers, or the servant's
     * surname plus name. A blank result falls back to the servant name and then to " ...". It
     * returns an empty string for a negative ID, a null context or a missing appointment.
     */
    private String buildTitle(long todoDBID, Context context, DatabaseHelper db) {
        String title = "";
        ArrayList<Long> ids;
        ContentValues rsvValues = null;
        if ((todoDBID < 0) || (context == null)) {
            return title;
        }
        rsvValues = AppointmentRepository.loadAppointment(todoDBID, context, db);
        if (rsvValues == null) {
            return "";
        }
        // The servant is looked up by the appointment's group ID column; it may be null, and every
        // later use checks for that.
        ContentValues serv = ServantDao.getServant(rsvValues.getAsLong(context.getResources().getString(R.string.tc_rsv_grp_id)), context, db);

        final String vabmode = ConfigDatabase.getConfigValue(context, context.getResources().getString(R.string.app_cfg_param_use_as_label));

        // Integer.parseInt throws if the stored config value is null or not numeric.
        int use_as_label = Integer.parseInt(vabmode);
        if (use_as_label == context.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
            final String titl = rsvValues.getAsString(context.getString(R.string.tc_rsv_title));
            // A blank title is replaced by the customer names. With an empty person list the blank
            // title is kept, and the servant fallback below replaces it.
            if (titl.trim().length() == 0) {
                ids = AppointmentRepository.parseIdList(rsvValues.getAsString(context.getString(R.string.tc_rsv_persons_list)));
                if (ids.size() > 0) {
                    for (Long id : ids) {
                        ContentValues custValues2 = CustomerTable.loadNameValues(id, context, db);
                        if (custValues2 == null)
                            continue;

                        // Entries are joined with ", ". Customers whose name values cannot be
                        // loaded are skipped without leaving an empty slot.
                        if (title.length() > 0)
                            title += ", ";

                        // The surname comes first, with a space only when a first name follows.
                        // Surname "A" and name "B" give "A B"; an empty surname gives just "B";
                        // two customers give "A B, C D".
                        if (custValues2.getAsString(context.getString(R.string.tc_user_surname)).length() > 0) {
                            title += custValues2.getAsString(context.getString(R.string.tc_user_surname));
                            if (!custValues2.getAsString(context.getString(R.string.tc_user_name)).isEmpty())
                                title += " ";
                        }
                        title += custValues2.getAsString(context.getString(R.string.tc_user_name));
                    }
                } else {
                    title = titl;
                }
            } else {
                title = titl;
            }
        } else if (use_as_label == context.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
            // Name mode uses the customer names directly. An empty list leaves the title blank for
            // the servant fallback.
            ids = AppointmentRepository.parseIdList(rsvValues.getAsString(context.getString(R.string.tc_rsv_persons_list)));
            if (ids.size() > 0) {
                for (Long id : ids) {
                    ContentValues custValues2 = CustomerTable.loadNameValues(id, context, db);
                    if (custValues2 == null)
                        continue;

                    if (title.length() > 0)
                        title += ", ";

                    if (custValues2.getAsString(context.getString(R.string.tc_user_surname)).length() > 0) {
                        title += custValues2.getAsString(context.getString(R.string.tc_user_surname));
                        if (!custValues2.getAsString(context.getString(R.string.tc_user_name)).isEmpty())
                            title += " ";
                    }
                    title += custValues2.getAsString(context.getString(R.string.tc_user_name));
                }
            }
        } else
            if (serv != null) {
                // Any other label option uses the servant's surname and name, joined with no
                // separator between them.
                title = serv.getAsString(context.getResources().getString(R.string.tc_servant_surname)) +
                        serv.getAsString(context.getResources().getString(R.string.tc_servant_name));
            }

        // Applies in every mode: a title that is only whitespace becomes the servant name when a
        // servant exists.
        if ((title.trim().length() == 0) && (serv != null)) {
            title = serv.getAsString(context.getResources().getString(R.string.tc_servant_surname)) +
                    serv.getAsString(context.getResources().getString(R.string.tc_servant_name));
        }
        if (title.trim().length() == 0)
            title = " ...";

        return title;
    }

    /**
     * Schedules the alarm for one reminder.
     */
    private void setAlarm(Context context, ScheduledReminder reminder, int alarmID, boolean appStarted) {
        // Only the four known type codes produce an intent.
        AlarmManager myAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = null;
        if ((reminder.getAlarmType() == REMINDER_TYPE_NOTIFICATION) || (reminder.getAlarmType() == REMINDER_TYPE_SMS) ||
                (reminder.getAlarmType() == REMINDER_TYPE_FIFTEEN_NOTIFICATION) ||
                (reminder.getAlarmType() == REMINDER_TYPE_TODOTASK_NOTIFICATION)) {
            alarmIntent = new Intent(context, ReminderReceiver2.class);
            alarmIntent.setAction("AT");
        }
        alarmIntent.setData(Uri.parse("myalarms://" + alarmID));
        alarmIntent.putExtra("at", reminder.getAlarmType());
        // The alarm ID is also the request code. FLAG_UPDATE_CURRENT lets a later call with the
        // same ID reuse the slot and replace its extras.
        PendingIntent sender = PendingIntent.getBroadcast(context, alarmID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String mode = "";
        switch (reminder.getAlarmType()) {
            case REMINDER_TYPE_NOTIFICATION: {
                mode = "RSV-NOTY ";
                break;
            }
            case REMINDER_TYPE_SMS: {
                mode = "RSV-SMS  ";
                break;
            }
            case REMINDER_TYPE_FIFTEEN_NOTIFICATION: {
                mode = "RSV-TIMR ";
                break;
            }
            case REMINDER_TYPE_TODOTASK_NOTIFICATION: {
                mode = "TDO-NOTY ";
                break;
            }
        }
        // An exact RTC wake-up alarm that still fires while the device idles; the timestamp is
        // wall-clock epoch milliseconds.
        androidx.core.app.AlarmManagerCompat.setExactAndAllowWhileIdle(myAlarmManager, AlarmManager.RTC_WAKEUP,
                reminder.getTimestamp(),
                sender);
        switch (reminder.getAlarmType()) {
            case REMINDER_TYPE_NOTIFICATION: {
                break;
            }
            case REMINDER_TYPE_SMS: {
                break;
            }
            case REMINDER_TYPE_FIFTEEN_NOTIFICATION: {
                break;
            }
            case REMINDER_TYPE_TODOTASK_NOTIFICATION: {
                break;
            }
        }
        new Date(reminder.getTimestamp()).toString();
    }

    /**
     * Rebuilds the PendingIntent that setAlarm made for alarmID and cancels it. PendingIntent
     * matching looks at the request code, action, target class and data URI but not at extras, so
     * any of the four type codes cancels the same alarm. This is why rescheduleAlarms always
     * passes REMINDER_TYPE_NOTIFICATION.
     */
    private void cancelAlarm(Context context, int type, int alarmID) {
        AlarmManager myAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = null;
        if ((type == REMINDER_TYPE_NOTIFICATION) || (type == REMINDER_TYPE_SMS) ||
                (type == REMINDER_TYPE_FIFTEEN_NOTIFICATION) ||
                (type == REMINDER_TYPE_TODOTASK_NOTIFICATION)) {
            alarmIntent = new Intent(context, ReminderReceiver2.class);
            alarmIntent.setAction("AT");
        }
        alarmIntent.setData(Uri.parse("myalarms://" + alarmID));
        alarmIntent.putExtra("at", type);
        PendingIntent sender = PendingIntent.getBroadcast(context, alarmID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String mode = "";
        switch (type) {
            case REMINDER_TYPE_NOTIFICATION: {
                mode = "RSV-NOTY ";
                break;
            }
            case REMINDER_TYPE_SMS: {
                mode = "RSV-SMS ";
                break;
            }
            case REMINDER_TYPE_FIFTEEN_NOTIFICATION: {
                mode = "RSV-TIMR ";
                break;
            }
            case REMINDER_TYPE_TODOTASK_NOTIFICATION: {
                mode = "TDO-NOTY ";
                break;
            }
        }
        myAlarmManager.cancel(sender);
    }

    private void showNotification(Context invoker, DatabaseHelper db, long dbID, String dateText, int alarmType, int notyID) {
        String title = "";
        ContentValues rsvValues = null;
        ContentValues todoValues = null;
        if ((alarmType == REMINDER_TYPE_NOTIFICATION) || (alarmType == REMINDER_TYPE_FIFTEEN_NOTIFICATION) ||
                (alarmType == REMINDER_TYPE_SMS)) {
            rsvValues = AppointmentRepository.loadAppointment(dbID, invoker, db);
            if (rsvValues == null || rsvValues.size() == 0)
                return;
        } else if (alarmType == REMINDER_TYPE_TODOTASK_NOTIFICATION) {
            todoValues = TodoTaskRepository.getTodoTaskValues(dbID, invoker, db);
            if (todoValues == null || todoValues.size() == 0)
                return;
        }
        if ((alarmType == REMINDER_TYPE_NOTIFICATION) || (alarmType == REMINDER_TYPE_FIFTEEN_NOTIFICATION)) {
            title = buildTitle(dbID, invoker, db);
            if (title.trim().length() == 0) {
                title = " ...";
            }
            title = dateText + "  " + title;
            NotificationHelper.showReminderNotification(invoker,
                    invoker.getString(R.string.text_NC_ID_Notifications_stbar),
                    invoker.getString(R.string.text_NCname_Notifications_stbar),
                    notyID,
                    title,
                    R.drawable.notify_ico_rsv);
        } else if (alarmType == REMINDER_TYPE_TODOTASK_NOTIFICATION) {
            if ((todoValues == null) || (todoValues.size() == 0))
                return;

            String ttl = todoValues.getAsString(invoker.getString(R.string.tc_todotask_title));
            if (ttl.trim().length() == 0)
                ttl = " ...";
            ttl = dateText + "  " + ttl;
            NotificationHelper.showReminderNotification(invoker,
                    invoker.getString(R.string.text_NC_ID_Notifications_stbar),
                    invoker.getString(R.string.text_NCname_Notifications_stbar),
                    notyID,
                    ttl,
                    R.drawable.task_noty_ico);
        }
    }

    /**
     * Delegates to ScheduledReminder's timestamp order; used by the sort in rescheduleAlarms.
     */
    private static int compareReminders(ScheduledReminder a1, ScheduledReminder a2) {
        return a1.compareTo(a2);
    }

    /**
     * Shows notifications and sends SMS for the reminders that should fire,
     * then rebuilds the reminders and reschedules the alarms.
     */
    public void fireDueReminders(Context invoker) {
        // This timestamp is taken once per run and is used for the one-minute SMS check on every
        // row.
        long current = System.currentTimeMillis();
        DatabaseHelper ddbb = new DatabaseHelper(invoker);
        Calendar cal1 = Calendar.getInstance();
        ArrayList<PendingRow> reminders;
        SharedPreferences shPrefs = invoker.getSharedPreferences(invoker.getPackageName(), Context.MODE_PRIVATE);
        final int rsv_startNotyficationID = 10;
        // Notification IDs cycle from 10 to 200 and resume from the value saved by the previous
        // run.
        int notifyID = shPrefs.getInt(invoker.getString(R.string.shPref_lastUsedRsvNotyficationID), rsv_startNotyficationID);
        int lastNotyID = rsv_startNotyficationID;
        boolean fired_sound = false;

        ContentValues values = new ContentValues();
        ReminderDao.clearReminders(invoker, ddbb);

        // Locate All OverDue reminders
        reminders = ReminderDao.getReminders(invoker, ddbb, REMINDER_STATE_SHOULD_FIRE);
        for (PendingRow row : reminders) {
            ContentValues values_rsv = null, values_todo = null;
            long dbID = row.getValues().getAsLong(invoker.getString(R.string.tc_rmd_parent_id));
            int type = row.getValues().getAsInteger(invoker.getString(R.string.tc_rmd_type));
            String dateRowText = "";
            long dueTime = 0;
            if ((type == REMINDER_TYPE_NOTIFICATION) || (type == REMINDER_TYPE_FIFTEEN_NOTIFICATION) ||
                    (type == REMINDER_TYPE_SMS)) {
                values_rsv = AppointmentRepository.loadAppointment(dbID, invoker, ddbb);
                if (values_rsv == null || values_rsv.size() == 0)
                    continue;
                // Only appointments whose state equals APPOINTMENT_STATE_OK are handled. Others
                // are skipped without a last-fired stamp.
                if (values_rsv.getAsInteger(invoker.getString(R.string.tc_rsv_state)) != invoker.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK))
                    continue;
                // cal1 is reused across rows. Seconds are zeroed and the date and time fields come
                // from the appointment, but the milliseconds are left over from the start of the
                // run. The stored month goes straight into Calendar.set, so it must be Calendar's
                // zero-based month.
                cal1.set(Calendar.SECOND, 0);
                cal1.set(values_rsv.getAsInteger(invoker.getString(R.string.tc_rsv_year)),
                        values_rsv.getAsInteger(invoker.getString(R.string.tc_rsv_month)),
                        values_rsv.getAsInteger(invoker.getString(R.string.tc_rsv_day)),
                        values_rsv.getAsInteger(invoker.getString(R.string.tc_rsv_hour)),
                        values_rsv.getAsInteger(invoker.getString(R.string.tc_rsv_minute)));
                dueTime = cal1.getTimeInMillis();
                dateRowText = DateTimeFormats.formatDateTime(invoker, cal1);
            } else if (type == REMINDER_TYPE_TODOTASK_NOTIFICATION) {
                values_todo = TodoTaskRepository.getTodoTaskValues(dbID, invoker, ddbb);
                if (values_todo == null)
                    continue;
                if (values_todo.size() == 0)
                    continue;
                if (values_todo.getAsInteger(invoker.getString(R.string.tc_todotask_done_ts)) != -1)
                    continue;
                cal1.setTimeInMillis(values_todo.getAsLong(invoker.getString(R.string.tc_todotask_due_ts)));
                dueTime = cal1.getTimeInMillis();
                dateRowText = DateTimeFormats.formatDateTime(invoker, cal1);
            }
            // Skip SMS reminders whose appointment is less than a minute away.
            if (type == REMINDER_TYPE_SMS && (dueTime - current < 60 * 1000)) {
                // For example, an appointment 30 seconds away, or already past, gives dueTime -
                // current below 60000, so no SMS is sent and the row gets no last-fired stamp.
                continue;
            }

            boolean reschedule = false;
            if (type == REMINDER_TYPE_SMS) {
                ReminderSmsSender sender = new ReminderSmsSender();
                // An SMS is sent only when the device has the SMS service and the permissions.
                // Otherwise reschedule stays false and the row is left unstamped.
                if (ReminderSmsSender.hasSmsService(invoker) && ReminderSmsSender.hasSmsPermissions(invoker)) {
                    sender.sendReminders(invoker, ddbb, dbID);
                    reschedule = true;
                }
            } else if (type == REMINDER_TYPE_NOTIFICATION || type == REMINDER_TYPE_FIFTEEN_NOTIFICATION
                    || type == REMINDER_TYPE_TODOTASK_NOTIFICATION) {
                // The current ID is used first and the counter then advances. With notifyID at
                // 200, this notification gets 200 and the counter wraps to 10.
                lastNotyID = notifyID;
                notifyID = notifyID + 1;
                showNotification(invoker, ddbb, dbID, dateRowText, type, lastNotyID);
                if (notifyID > 200) {
                    notifyID = rsv_startNotyficationID;
                }
                // Only one alarm sound is started per run, however many notifications are posted.
                if (fired_sound == false)
                    startAlarmSound(invoker);
                fired_sound = true;
                reschedule = true;
            }
            if (reschedule == true) {
                values.clear();
                // Each handled row is stamped with the time it fired, which the reminder queries
                // can use to tell it apart from rows not yet handled.
                values.put(invoker.getString(R.string.tc_rmd_lastfired_ts), Long.valueOf(System.currentTimeMillis()));
                ReminderDao.updateReminder(row.getId(), values, invoker, ddbb);
            }
        }

        SharedPreferences.Editor editor = shPrefs.edit();
        // commit writes synchronously, so the next notification ID is stored before the refresh
        // and the close that follow.
        editor.putInt(invoker.getString(R.string.shPref_lastUsedRsvNotyficationID), notifyID);
        editor.commit();
        // The rebuild reuses the same database helper, so close must come last.
        refreshNotifications(invoker, ddbb);
        ddbb.close();
    }

    /**
     * Rebuilds the reminders of appointments and todo tasks and reschedules the alarms.
     */
    public void refreshNotifications(Context invoker, DatabaseHelper ddbb) {
        ReminderDao.deleteOldReminders(invoker, ddbb);

        ArrayList<ContentValues> reminders = AppointmentRepository.buildReminderValues(invoker, ddbb);

        for (ContentValues reminder1 : reminders) {
            ReminderDao.insertReminder(reminder1, invoker, ddbb);
        }
        // Add the todo list entries to remiders
        reminders = TodoTaskRepository.getPendingReminders(invoker, ddbb);
        for (ContentValues rem : reminders) {
            ReminderDao.insertReminder(rem, invoker, ddbb);
        }

        rescheduleAlarms(invoker, ddbb);
    }

    /**
     * Cancels the previously set alarms and sets alarms for the reminders waiting for one,
     * plus the midnight reset alarm.
     * Does not show any notification.
     */
    public void rescheduleAlarms(Context invoker, DatabaseHelper ddbb) {
        long current = System.currentTimeMillis();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); // sunday 1 , monday 2  .. sat 7
        final int rsv_startAlarmID = 10;

        ArrayList<ScheduledReminder> at_rows = new ArrayList<ScheduledReminder>();

        SharedPreferences shPrefs = invoker.getSharedPreferences(invoker.getPackageName(), Context.MODE_PRIVATE);
        // -1 means no alarm range has been saved yet, so nothing is cancelled.
        int lastUsedAlarmID = shPrefs.getInt(invoker.getString(R.string.shPref_lastSetAlarmID),
                -1);

        // Delete existing alarms.
        if (lastUsedAlarmID != -1) {
            // The saved value is one past the last alarm ID set. For example, three alarms last
            // run saved 13, and this loop cancels IDs 10, 11 and 12.
            for (int i = rsv_startAlarmID; i < lastUsedAlarmID; i++) {
                cancelAlarm(invoker, REMINDER_TYPE_NOTIFICATION, i);
            }
        }

        lastUsedAlarmID = rsv_startAlarmID + 1;
        long parentID = 0;
        Calendar dueTimeCal = Calendar.getInstance();
        ContentValues rsvValues = new ContentValues();
        ArrayList<PendingRow> reminders = ReminderDao.getReminders(invoker, ddbb, REMINDER_STATE_WAIT_ALARM);
        for (PendingRow row : reminders) {
            ContentValues values_rsv = null;
            ContentValues values_todo = null;
            parentID = row.getValues().getAsLong(invoker.getString(R.string.tc_rmd_parent_id));
            int type = row.getValues().getAsInteger(invoker.getString(R.string.tc_rmd_type));
            if ((type == REMINDER_TYPE_NOTIFICATION) || (type == REMINDER_TYPE_FIFTEEN_NOTIFICATION) ||
                    (type == REMINDER_TYPE_SMS)) {
                values_rsv = AppointmentRepository.loadAppointment(parentID, invoker, ddbb);
                if (values_rsv == null || values_rsv.size() == 0)
                    continue;
                dueTimeCal.setTimeInMillis(row.getValues().getAsLong(invoker.getString(R.string.tc_rmd_ts)));
            } else if (type == REMINDER_TYPE_TODOTASK_NOTIFICATION) {
                values_todo = TodoTaskRepository.getTodoTaskValues(parentID, invoker, ddbb);
                if (values_todo == null)
                    continue;
                if (values_todo.size() == 0)
                    continue;
            }
            // Each kept row becomes a ScheduledReminder with the reminder row's own ID and its
            // timestamp column, whatever its type.
            at_rows.add(new ScheduledReminder(row.getId(),
                    parentID,
                    row.getValues().getAsLong(invoker.getString(R.string.tc_rmd_ts)), type));
        }

        // List.sort needs API level 24. Below that, alarm IDs follow the order in which
        // ReminderDao returned the rows.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            at_rows.sort((ScheduledReminder a1, ScheduledReminder a2) -> compareReminders(a1, a2));
        }

        // IDs are handed out one per reminder, starting at 10, in sorted order.
        int alarmID = rsv_startAlarmID;
        for (ScheduledReminder r : at_rows) {
            setAlarm(invoker, r, alarmID, false);
            alarmID++;
        }

        // Schedule next midnight reset alarm.
        scheduleMidnightReset(invoker, rsv_startAlarmID);
        SharedPreferences.Editor editor = shPrefs.edit();
        // Stores one past the last ID set, which the next run uses as the end of its cancel range.
        // With no waiting rows it stores 10, and the next run cancels nothing.
        editor.putInt(invoker.getString(R.string.shPref_lastSetAlarmID), alarmID);
        editor.commit();
    }

    /**
     * Sets an exact wake-up alarm for BootCompleteReceiver with its own action. It shares request
     * code uniqueCode with the first reminder alarm, but the different action and target class
     * keep the two PendingIntents apart.
     */
    private void scheduleMidnightReset(Context invoker, int uniqueCode) {
        AlarmManager myAlarmManager = (AlarmManager) invoker.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(invoker, BootCompleteReceiver.class);
        intent.setAction("hr2gf938uk9fd5");
        intent.setData(Uri.parse("myalarms://" + uniqueCode));
        PendingIntent sender = PendingIntent.getBroadcast(invoker, uniqueCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar midnight = Calendar.getInstance();
        // Resets the time to 00:00:12 today, then adds a day. A run at 15:40 gives 00:00:12 the
        // next morning, and add rolls over month and year ends.
        midnight.set(Calendar.SECOND, 12);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        androidx.core.app.AlarmManagerCompat.setExactAndAllowWhileIdle(
                myAlarmManager,
                AlarmManager.RTC_WAKEUP,
                midnight.getTimeInMillis(),
                sender);
    }

    /**
     * Sets the "alen" flag in the package preferences with a synchronous commit before preparing
     * and starting AlarmAudioService, so the flag is stored before the service starts.
     */
    private void startAlarmSound(Context c) {
        SharedPreferences shPrefs = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor e = shPrefs.edit();
        e.putBoolean("alen", true);
        e.commit();
        AlarmAudioService.prepare(c);
        c.startService(new Intent(c, AlarmAudioService.class));
    }
}
