/*
 * Checks the rules the customer features depend on, through the running app: CustomerTable's
 * display-name modes and contact flags, which popup rows the list offers per contact flag, and how
 * the extended SMS template fills its placeholders. Each test opens real screens, sets up data
 * with the CustNav helpers or with an appointment picked by appointmentWith, and then compares
 * what the app produces with values built from the stored rows. The template test drives the
 * appointment's long-press SMS flow through smsTo, which reads the message body from the next
 * activity main started.
 */
package gmin.app.reservations.hr2g.free;

import static gmin.app.reservations.hr2g.free.ContactActionsTest.*;
import static gmin.app.reservations.hr2g.free.CustNav.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import app.core.ConfigDatabase;
import app.core.CustomerTable;
import app.core.DatabaseHelper;
import app.core.DateTimeFormats;
import widget.ItemCheckBox;

/** Rules the customer jobs rest on: display-name formats, contact flags, template placeholders. */
@RunWith(RobolectricTestRunner.class)
public class CustomerRulesTest {

    @Test
    public void displayNameFormats() throws Exception {
        // addCustomer needs an Activity context, so the list screen is opened first and reused.
        // The second customer has an empty first name to cover that case.
        CustomersActivity list = openCustomers(TestApp.startMain().get());
        long both = addCustomer(list, "Anna", "Berg", "", ""), noFirst = addCustomer(list, "", "Berg", "", "");
        DatabaseHelper db = new DatabaseHelper(list);
        // The last argument selects the mode. Per these assertions, 0 gives the first-name column,
        // 1 the name column, 2 both joined by a space, and 3 both joined with no separator.
        assertEquals("Anna", CustomerTable.getDisplayName(list, db, both, 0));
        assertEquals("Berg", CustomerTable.getDisplayName(list, db, both, 1));
        assertEquals("Anna Berg", CustomerTable.getDisplayName(list, db, both, 2));
        assertEquals("AnnaBerg", CustomerTable.getDisplayName(list, db, both, 3));
        // With an empty first name, mode 2 gives the name alone with no leading space. An id with
        // no row gives an empty string rather than null.
        assertEquals("Berg", CustomerTable.getDisplayName(list, db, noFirst, 2));
        assertEquals("", CustomerTable.getDisplayName(list, db, 99999, 2));
        db.close();
    }

    @Test
    public void contactFlagsDecideTheActionsOffered() throws Exception {
        installPhoneApps();
        CustomersActivity list = openCustomers(TestApp.startMain().get());
        long all = addCustomer(list, "Tel", "Mail", "+4930111", "a@b.de"), tel = addCustomer(list, "Tel", "Only", "+4930222", ""),
                mail = addCustomer(list, "Mail", "Only", "", "m@b.de"), none = addCustomer(list, "No", "Contact", "", "");
        DatabaseHelper db = new DatabaseHelper(list);
        // Flags follow which contact fields are non-empty: phone only gives 1, e-mail only gives
        // 2, both give 3 and neither gives 0. The id -1 and an id with no row also give 0.
        assertEquals(3, CustomerTable.getContactFlags(all, list, db));
        assertEquals(1, CustomerTable.getContactFlags(tel, list, db));
        assertEquals(2, CustomerTable.getContactFlags(mail, list, db));
        assertEquals(0, CustomerTable.getContactFlags(none, list, db));
        assertEquals(0, CustomerTable.getContactFlags(-1, list, db));
        assertEquals(0, CustomerTable.getContactFlags(99999, list, db));
        db.close();

        // The filter is applied again with no text, after which the customers added above are
        // expected among the rows that tapCustomer searches by index.
        type(list, R.id.cu_filter_input, "");
        int[] rows = {R.id.call_btn_ll, R.id.sms_btn_ll, R.id.whatsapp_ll, R.id.email_btn_ll};
        long[] ids = {all, tel, mail, none};
        // Each row of this table is one customer, and its columns follow rows[]: call, SMS,
        // WhatsApp, e-mail. A phone number alone shows the first three, an e-mail alone shows only
        // the last, and a customer with no contact shows none.
        boolean[][] shown = {{true, true, true, true}, {true, true, true, false}, {false, false, false, true},
                {false, false, false, false}};
        for (int c = 0; c < ids.length; c++) {
            Dialog popup = tapCustomer(list, ids[c]);
            for (int r = 0; r < rows.length; r++)
                assertEquals("customer " + c + " row " + r, shown[c][r], popup.findViewById(rows[r]).getVisibility() == View.VISIBLE);
            // tapCustomer returns ShadowDialog.getLatestDialog, so this popup is closed before the
            // next tap opens a fresh one.
            popup.dismiss();
        }
    }

    @Test
    public void extendedTemplatePlaceholders() throws Exception {
        installPhoneApps();
        CsAppMl21Activity main = TestApp.startMain().get();
        AppointmentButton appt = appointmentWith(main.getWindow().getDecorView(), 2);
        ContentValues a = row(R.string.db_tbl_appointment, appt.getAppointmentId());
        String[] persons = a.getAsString(s(R.string.tc_rsv_persons_list)).split(",");
        ContentValues p0 = row(R.string.db_tbl_user, Long.parseLong(persons[0])), p1 = row(R.string.db_tbl_user, Long.parseLong(persons[1]));
        Calendar when = Calendar.getInstance();
        // The stored month is passed unchanged, since the stored value matches Calendar's
        // zero-based month. Seconds are set to 0 so the formatted date depends only on stored
        // fields.
        when.set(a.getAsInteger(s(R.string.tc_rsv_year)), a.getAsInteger(s(R.string.tc_rsv_month)), a.getAsInteger(s(R.string.tc_rsv_day)),
                a.getAsInteger(s(R.string.tc_rsv_hour)), a.getAsInteger(s(R.string.tc_rsv_minute)), 0);
        String date = DateTimeFormats.formatDateTime(main, when);
        String duration = DateTimeFormats.formatDuration(main, a.getAsInteger(s(R.string.tc_rsv_duration)));
        ConfigDatabase.setConfigValue(main, s(R.string.app_cfg_param_sms_sign), "Salon");
        // The bars separate the placeholders, so an empty value shows as two adjacent bars.
        // [location] is expected to be empty in every case here.
        ConfigDatabase.setConfigValue(main, s(R.string.appCfg_msgExtTemplate), "[fname]|[name]|[date]|[duration]|[location]|[signature]");

        // one recipient: first name and name each in their place
        assertEquals(p1.getAsString(s(R.string.tc_user_surname)) + "|" + p1.getAsString(s(R.string.tc_user_name)) + "|" + date
                + "|" + duration + "||Salon", smsTo(main, appt, 2));
        // several: all full names in [fname], [name] empty
        String names = p0.getAsString(s(R.string.tc_user_surname)) + " " + p0.getAsString(s(R.string.tc_user_name)) + ", "
                + p1.getAsString(s(R.string.tc_user_surname)) + " " + p1.getAsString(s(R.string.tc_user_name));
        // Box 0 selects every recipient. [fname] then holds each full name in persons-list order,
        // joined by comma and space, and [name] is left empty.
        assertEquals(names + "||" + date + "|" + duration + "||Salon", smsTo(main, appt, 0));
        // several, and no [fname] in the template: the names go to [name]
        ConfigDatabase.setConfigValue(main, s(R.string.appCfg_msgExtTemplate), "Dear [name]");
        assertEquals("Dear " + names, smsTo(main, appt, 0));
    }

    /** Long press → SMS → tick one box (0 = all) → OK; returns the SMS text. */
    private static String smsTo(CsAppMl21Activity main, AppointmentButton appt, int box) {
        // Each dialog step is followed by idle so that the next getLatestDialog returns the dialog
        // that step just opened.
        appt.performLongClick();
        TestApp.idle();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.hour_item_menu_send_sms));
        Dialog pick = ShadowDialog.getLatestDialog();
        // Index 0 is the box that selects everyone. Box 2 yields the customer at persons[1], as
        // the first assertion expects.
        List<ItemCheckBox> boxes = personBoxes(pick);
        boxes.get(box).setChecked(true);
        click(pick.findViewById(R.id.ok_btn));
        // getNextStartedActivity removes one intent from the queue of started activities, so each
        // smsTo call reads the intent its own OK started.
        return shadowOf(main).getNextStartedActivity().getStringExtra("sms_body");
    }
}
