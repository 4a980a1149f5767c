/*
 * Sends one SMS to a chosen set of customers. onCreate opens the database and shows the target
 * dialog; targetCallback stores the chosen mode and then opens either the group picker, whose
 * answer reaches groupCallback, or DatePickerAct, whose result reaches onActivityResult. Both of
 * these end in showRecipients, which fills the list with one ticked row per phone number. The ok
 * button opens the SMS dialog only when something is ticked, and sendCallback passes the text to
 * send. send reads the ticked ids back from the rows and hands them to the SMS service or the
 * phone's SMS app, then closes the screen. The mode field is the state shared between the two
 * dialog callbacks.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;

import app.core.ConfigDatabase;
import app.core.CustomerTable;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import app.core.GroupSelectDialog;
import app.core.MassMsgTargetDialog;
import app.core.PendingRow;
import app.core.PhoneActions;
import app.core.ServantDao;
import app.core.SmsGroupDialog;
import app.core.UiHelper;
import app.core.UserQueries;
import app.reminder.ReminderSmsSender;
import widget.ItemCheckBox;

/**
 * Group message (main menu "group message"): choose the recipients – the customers of a group,
 * the customers of the group's coming appointments, or the customers of the appointments on a
 * date – untick any, then write one SMS that goes to all of them: through the SMS helper app's
 * service when it is installed, else through the phone's SMS app.
 */
public class MassMessageActivity2 extends Activity {

    /**
     * These mode values are set by targetCallback and read by groupCallback, which decides from
     * them whether a picked group means its own customers or the customers of its appointments.
     */
    static final int MODE_CUSTOMER_GROUP = 1;
    static final int MODE_APPOINTMENT_GROUP = 2;
    static final int MODE_APPOINTMENT_DATE = 3;
    /**
     * onActivityResult accepts a date only for this request code.
     */
    static final int DATE_PICKER_REQUEST = 13927;

    private final Activity activity = this;
    private DatabaseHelper db = null;
    /**
     * Stays 0 until a target is chosen; groupCallback treats any value other than
     * MODE_CUSTOMER_GROUP as the appointment-group case.
     */
    private int mode = 0;

    /**
     * The target dialog reports the clicked button id in arg1. The two group modes go on to the
     * group picker. The date mode starts the date picker, prefilled with today's date, and returns
     * early so no group is asked for. An unknown id returns false and leaves mode unchanged.
     */
    Handler.Callback targetCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == R.id.btn_grpmsg_mode_cugrp) {
                mode = MODE_CUSTOMER_GROUP;
            } else if (msg.arg1 == R.id.btn_grpmsg_mode_rsvgrp) {
                mode = MODE_APPOINTMENT_GROUP;
            } else if (msg.arg1 == R.id.btn_grpmsg_mode_rsvdate) {
                mode = MODE_APPOINTMENT_DATE;
                Calendar today = Calendar.getInstance();
                Intent intent = new Intent(activity, DatePickerAct.class);
                intent.putExtra("svi", R.id.btn_grpmsg_mode_rsvdate);
                intent.putExtra("y", today.get(Calendar.YEAR));
                intent.putExtra("m", today.get(Calendar.MONTH));
                intent.putExtra("d", today.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(intent, DATE_PICKER_REQUEST);
                return true;
            } else {
                return false;
            }
            GroupSelectDialog.showGroupSelectDialog(activity, db, groupCallback);
            return true;
        }
    };

    /**
     * The group picker is expected to put the servant id as a Long in obj; any other message is
     * ignored. In appointment mode only appointments from now on are used, with -1 leaving the
     * range open at the end.
     */
    Handler.Callback groupCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (!(msg.obj instanceof Long)) {
                return false;
            }
            long groupId = (Long) msg.obj;
            String groupName = "";
            ContentValues gv = ServantDao.getServant(groupId, activity, db);
            if (gv != null) {
                // Surname and name are joined with no separator to form the header label.
                groupName = gv.getAsString(getString(R.string.tc_servant_surname)) + gv.getAsString(getString(R.string.tc_servant_name));
            }
            ArrayList<Long> ids;
            if (mode == MODE_CUSTOMER_GROUP) {
                ids = customersOfGroup(groupId);
            } else {
                ids = customersOfAppointments(groupId, System.currentTimeMillis(), -1);
            }
            showRecipients(groupName, ids);
            return true;
        }
    };

    /**
     * Only the send button with a String text leads to sending; any other button id returns false
     * and sends nothing.
     */
    Handler.Callback sendCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 != R.id.send_msg_btn || !(msg.obj instanceof String)) {
                return false;
            }
            send((String) msg.obj);
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mass_msg_act);

        // Opened here and closed in onDestroy; every query and insert of this screen goes through
        // this one helper.
        db = new DatabaseHelper(getApplicationContext());
        ((TextView) findViewById(R.id.hdr_label)).setText(getString(R.string.text_sms2all));

        findViewById(R.id.target_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTarget();
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no ticked rows the SMS dialog is not opened at all.
                if (checkedRecipients().isEmpty()) {
                    return;
                }
                // The dialog gets the current header, which includes the chosen target, and the
                // configured SMS signature preceded by a line break.
                SmsGroupDialog.showSmsGroupDialog(activity,
                        ((TextView) findViewById(R.id.hdr_label)).getText().toString(),
                        "\n" + ConfigDatabase.getConfigValue(activity, getString(R.string.app_cfg_param_sms_sign)),
                        sendCallback);
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The target dialog opens at once, so the screen starts with a recipient choice;
        // target_btn opens it again later.
        chooseTarget();
    }

    private void chooseTarget() {
        MassMsgTargetDialog.showMassMsgTargetDialog(activity, getString(R.string.text_sms2all), targetCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, another request code or a missing result leaves the current list
        // unchanged.
        if (requestCode != DATE_PICKER_REQUEST || resultCode != RESULT_OK || data == null) {
            return;
        }
        Calendar day = Calendar.getInstance();
        // Each missing extra falls back to the same field of today. The time is set to noon, and
        // that one instant is passed as both bounds of the range, with -1 for no servant filter.
        day.set(data.getIntExtra("to_year", day.get(Calendar.YEAR)),
                data.getIntExtra("to_month", day.get(Calendar.MONTH)),
                data.getIntExtra("to_day", day.get(Calendar.DAY_OF_MONTH)), 12, 0, 0);
        showRecipients(DateTimeFormats.formatDayMonthYear(activity, day),
                customersOfAppointments(-1, day.getTimeInMillis(), day.getTimeInMillis()));
    }

    /** Customers whose group is the given servant. */
    private ArrayList<Long> customersOfGroup(long groupId) {
        ArrayList<Long> ids = new ArrayList<Long>();
        // Each row is a "|"-separated record; field 0 is read as the customer id and field 4 as
        // its group id. For example, with groupId 3 a row whose field 0 is 12 and field 4 is 3
        // adds 12. Rows with fewer than five fields or with numbers that do not parse are skipped.
        String[] rows = UserQueries.listUserNames(getApplicationContext(), db);
        if (rows == null) {
            return ids;
        }
        for (String row : rows) {
            // The pipe is put in a character class because String.split takes a regex, and a bare
            // "|" would be read as alternation.
            String[] f = row.split("[|]");
            if (f.length < 5) {
                continue;
            }
            try {
                if (Long.parseLong(f[4].trim()) == groupId) {
                    ids.add(Long.parseLong(f[0].trim()));
                }
            } catch (Exception e) {
            }
        }
        return ids;
    }

    /** Persons of the appointments between the two dates (ms; -1 = open), of one servant (-1 = any). */
    private ArrayList<Long> customersOfAppointments(long groupId, long from, long to) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (PendingRow row : AppointmentRepository.getAppointmentsInRange(activity, db, from, to)) {
            ContentValues v = row.getValues();
            // -1 turns off the servant filter; with a filter set, an appointment without a group
            // value is skipped.
            if (groupId != -1) {
                Long g = v.getAsLong(getString(R.string.tc_rsv_grp_id));
                if (g == null || g != groupId) {
                    continue;
                }
            }
            // Person ids from all matching appointments are merged; the contains check keeps each
            // person once, in first-seen order.
            for (Long id : AppointmentRepository.parseIdList(v.getAsString(getString(R.string.tc_rsv_persons_list)))) {
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** One ticked row per customer with a phone number (each number once). */
    private void showRecipients(String target, ArrayList<Long> customerIds) {
        ((TextView) findViewById(R.id.hdr_label)).setText(getString(R.string.text_sms2all) + ":  " + target);
        LinearLayout list = (LinearLayout) findViewById(R.id.items_list_ll);
        list.removeAllViews();
        ArrayList<String> phones = new ArrayList<String>();
        int textColor = UiHelper.getThemeAttrColor(activity, R.attr.textWhiteColor);

        // A customer gets a row only if the record loads and its trimmed phone has at least four
        // characters and is not listed yet. So two customers sharing a number give one row, for
        // whichever comes first.
        for (Long id : customerIds) {
            ContentValues cu = CustomerTable.loadUserValues(id, activity, db);
            if (cu == null) {
                continue;
            }
            String phone = cu.getAsString(getString(R.string.tc_user_tel_no));
            if (phone == null || phone.trim().length() < 4 || phones.contains(phone.trim())) {
                continue;
            }
            phones.add(phone.trim());

            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The checkbox carries the customer id, which checkedRecipients reads back as itemId;
            // every row starts ticked.
            ItemCheckBox cb = new ItemCheckBox(activity, id);
            cb.setChecked(true);
            TextView label = new TextView(activity);
            UiHelper.applyTextStyle(activity, label, R.style.dataForm_labelStyle);
            label.setTextColor(textColor);
            label.setSingleLine(true);
            label.setText(CustomerTable.getDisplayName(activity, db, id, 2) + "  " + phone.trim());
            row.addView(cb);
            row.addView(label);
            list.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Walks the rows built by showRecipients and collects the ids of ticked boxes; the view tree
     * is the only record of who is selected.
     */
    private ArrayList<Long> checkedRecipients() {
        ArrayList<Long> ids = new ArrayList<Long>();
        LinearLayout list = (LinearLayout) findViewById(R.id.items_list_ll);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!(list.getChildAt(i) instanceof LinearLayout)) {
                continue;
            }
            LinearLayout row = (LinearLayout) list.getChildAt(i);
            for (int k = 0; k < row.getChildCount(); k++) {
                if (row.getChildAt(k) instanceof ItemCheckBox && ((ItemCheckBox) row.getChildAt(k)).isChecked()) {
                    ids.add(((ItemCheckBox) row.getChildAt(k)).itemId);
                }
            }
        }
        return ids;
    }

    private void send(String text) {
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> numbers = new ArrayList<String>();
        ArrayList<String> texts = new ArrayList<String>();
        // Each customer is loaded again to read the number. The three lists stay index-aligned,
        // with one entry per recipient and the same text in every slot.
        for (Long id : checkedRecipients()) {
            ContentValues cu = CustomerTable.loadUserValues(id, activity, db);
            if (cu == null) {
                continue;
            }
            names.add(CustomerTable.getDisplayName(activity, db, id, 2));
            numbers.add(cu.getAsString(getString(R.string.tc_user_tel_no)).trim());
            texts.add(text);
        }
        if (numbers.isEmpty()) {
            return;
        }

        // When the service is there, names, numbers and texts go as parallel lists. From API 26 a
        // foreground-service start is used, as that Android version restricts starting services
        // from the background.
        if (ReminderSmsSender.hasSmsService(activity)) {
            Intent intent = new Intent();
            intent.setClassName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc");
            intent.putExtra("an", getString(R.string.app_name));
            intent.putExtra("cn", names);
            intent.putExtra("tn", numbers);
            intent.putExtra("ts", texts);
            intent.setAction("RUN");
            if (Build.VERSION.SDK_INT < 26) {
                startService(intent);
            } else {
                ContextCompat.startForegroundService(activity, intent);
            }
        } else {
            // Without the service, the numbers are joined with commas into one recipient string
            // for the phone's SMS app.
            PhoneActions.sendSms(activity, TextUtils.join(",", numbers), text, true);
        }
        // The screen closes after the messages are handed off, on either path.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closes the helper opened in onCreate.
        if (db != null) {
            db.close();
        }
        super.onDestroy();
    }
}
