/*
 * Robolectric tests of the contact actions offered from the customer list, from an appointment's
 * long-press menu, and from the group message screen. Each action is checked through the intent
 * the app starts. Fake dialer, SMS and WhatsApp packages are registered first so the intents have
 * handlers. The expected numbers, addresses and texts come from the user and appointment tables
 * through the CustNav helpers, with the message template filled here the way the app is expected
 * to fill it. Actions are triggered by clicking views in the latest dialog, and the started intent
 * is taken with shadowOf(...).getNextStartedActivity().
 */
package gmin.app.reservations.hr2g.free;

import static gmin.app.reservations.hr2g.free.CustNav.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.core.ConfigDatabase;
import app.core.DatabaseHelper;
import widget.ItemCheckBox;

/** C8: call, SMS, e-mail and WhatsApp a customer; message the persons of an appointment; group SMS. */
@RunWith(RobolectricTestRunner.class)
public class ContactActionsTest {

    /** The phone's dialer, SMS and WhatsApp apps (hosts). */
    static void installPhoneApps() {
        // Registers one handler for each action and scheme pair the app uses: ACTION_DIAL on tel,
        // ACTION_SENDTO on smsto, and ACTION_VIEW on https under the WhatsApp package name from
        // resources.
        installApp("com.example.dialer", Intent.ACTION_DIAL, "tel");
        installApp("com.example.sms", Intent.ACTION_SENDTO, "smsto");
        installApp(s(R.string.whatsApp_pkg_name), Intent.ACTION_VIEW, "https");
    }

    /** The simple template as the app fills it for one customer. */
    static String simpleMessage(long id) {
        // The fname placeholder is replaced from the surname column and the name placeholder from
        // the name column, followed by the configured signature.
        ContentValues c = row(R.string.db_tbl_user, id);
        return s(R.string.msgText_simpleMessage_default)
                .replace(s(R.string.smsPattern_fname), c.getAsString(s(R.string.tc_user_surname)))
                .replace(s(R.string.smsPattern_name), c.getAsString(s(R.string.tc_user_name)))
                .replace(s(R.string.smsPattern_signature), sign());
    }

    static String sign() {
        // The signature is read from the config database at run time, so expected texts end with
        // whatever value is stored there.
        return ConfigDatabase.getConfigValue(org.robolectric.RuntimeEnvironment.getApplication(), s(R.string.app_cfg_param_sms_sign));
    }

    @Test
    public void callSmsEmailWhatsAppFromTheCustomerList() throws Exception {
        installPhoneApps();
        CsAppMl21Activity main = TestApp.startMain().get();
        CustomersActivity list = openCustomers(main);
        long id = customerId(s(R.string.test_customer2_name));
        ContentValues c = row(R.string.db_tbl_user, id);
        String tel = c.getAsString(s(R.string.tc_user_tel_no));

        // Choosing an action closes the popup, so each later action taps the customer again to get
        // a fresh popup.
        Dialog popup = tapCustomer(list, id);
        click(popup.findViewById(R.id.call_btn));
        assertFalse(popup.isShowing());
        Intent call = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:" + tel), call.getData());

        click(tapCustomer(list, id).findViewById(R.id.sms_btn));
        Intent sms = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:" + tel), sms.getData());
        // The SMS body travels in the "sms_body" extra and must equal the filled template exactly.
        assertEquals(simpleMessage(id), sms.getStringExtra("sms_body"));

        click(tapCustomer(list, id).findViewById(R.id.email_btn));
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The e-mail is wrapped in a chooser. Its recipients are a one-element array holding the
        // customer's address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{c.getAsString(s(R.string.tc_user_email))}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(simpleMessage(id), mail.getStringExtra(Intent.EXTRA_TEXT));

        click(tapCustomer(list, id).findViewById(R.id.whatsapp_btn));
        // The WhatsApp button opens a second dialog, and its message button starts a VIEW intent
        // bound to the WhatsApp package. Only the URL prefix, the number and the start of the text
        // parameter are checked, not the text itself.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.msg_btn));
        Intent wa = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        assertEquals(s(R.string.whatsApp_pkg_name), wa.getPackage());
        assertTrue(wa.getDataString(), wa.getDataString().startsWith(s(R.string.whatsApp_txMsgURL_prefix) + tel + "&text="));
    }

    /** Check boxes of the persons in the appointment contact dialog. */
    static List<ItemCheckBox> personBoxes(Dialog d) {
        List<ItemCheckBox> out = new ArrayList<ItemCheckBox>();
        ViewGroup items = d.findViewById(R.id.items_list_ll);
        // A row counts only when it is a ViewGroup whose first child is an ItemCheckBox. Other
        // rows are skipped, so the box order follows the dialog rows.
        for (int i = 0; i < items.getChildCount(); i++)
            if (items.getChildAt(i) instanceof ViewGroup && ((ViewGroup) items.getChildAt(i)).getChildAt(0) instanceof ItemCheckBox)
                out.add((ItemCheckBox) ((ViewGroup) items.getChildAt(i)).getChildAt(0));
        return out;
    }

    /**
     * Depth-first search returning the first AppointmentButton whose stored persons list splits
     * into exactly the given number of comma-separated ids, or null if none does. For example,
     * "4,9" splits into two parts, while an empty string still splits into one.
     */
    static AppointmentButton appointmentWith(View v, int persons) {
        if (v instanceof AppointmentButton) {
            ContentValues a = row(R.string.db_tbl_appointment, ((AppointmentButton) v).getAppointmentId());
            if (a.getAsString(s(R.string.tc_rsv_persons_list)).split(",").length == persons) return (AppointmentButton) v;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AppointmentButton b = appointmentWith(((ViewGroup) v).getChildAt(i), persons);
                if (b != null) return b;
            }
        return null;
    }

    @Test
    public void smsAndCallThePersonsOfAnAppointment() throws Exception {
        installPhoneApps();
        CsAppMl21Activity main = TestApp.startMain().get();
        // Needs an appointment with exactly two persons shown on the main screen.
        AppointmentButton appt = appointmentWith(main.getWindow().getDecorView(), 2);
        String[] persons = row(R.string.db_tbl_appointment, appt.getAppointmentId())
                .getAsString(s(R.string.tc_rsv_persons_list)).split(",");
        String tel0 = row(R.string.db_tbl_user, Long.parseLong(persons[0])).getAsString(s(R.string.tc_user_tel_no));
        String tel1 = row(R.string.db_tbl_user, Long.parseLong(persons[1])).getAsString(s(R.string.tc_user_tel_no));

        // long press → SMS → tick all → OK: one SMS to both numbers
        appt.performLongClick();
        TestApp.idle();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.hour_item_menu_send_sms));
        Dialog pick = ShadowDialog.getLatestDialog();
        List<ItemCheckBox> boxes = personBoxes(pick);
        // There are three boxes: an "all" box first, then one box per person.
        assertEquals(3, boxes.size());
        // OK stays disabled until a person is ticked.
        assertFalse(pick.findViewById(R.id.ok_btn).isEnabled());
        boxes.get(0).setChecked(true); // "all"
        // Ticking "all" ticks every person box.
        assertTrue(boxes.get(1).isChecked() && boxes.get(2).isChecked());
        click(pick.findViewById(R.id.ok_btn));
        Intent sms = shadowOf(main).getNextStartedActivity();
        // A single SMS goes to both numbers, comma-joined in persons-list order.
        assertEquals(Uri.parse("smsto:" + tel0 + "," + tel1), sms.getData());
        String body = sms.getStringExtra("sms_body");
        // The body must contain no "[" and must end with the signature.
        assertFalse(body, body.contains("["));
        assertTrue(body, body.endsWith(sign()));

        // long press → call → tap the second person
        appt.performLongClick();
        TestApp.idle();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.hour_item_menu_call));
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.items_list_ll);
        List<View> people = new ArrayList<View>();
        // Only the person rows carry click listeners, so other rows in the list are left out and
        // exactly two remain.
        for (int i = 0; i < rows.getChildCount(); i++) if (rows.getChildAt(i).hasOnClickListeners()) people.add(rows.getChildAt(i));
        assertEquals(2, people.size());
        click(people.get(1));
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:" + tel1), call.getData());
    }

    @Test
    public void groupSmsToTheCustomersOfAGroup() throws Exception {
        installPhoneApps();
        CsAppMl21Activity main = TestApp.startMain().get();
        long id = customerId(s(R.string.test_customer2_name));
        // The expected numbers are those of every user in test customer 2's group, in the order
        // the column helper returns them.
        String group = row(R.string.db_tbl_user, id).getAsString(s(R.string.tc_user_group_id));
        List<String> tels = column(R.string.db_tbl_user, R.string.tc_user_tel_no, s(R.string.tc_user_group_id) + "=?", group);

        option(main, R.id.app_opt_grpmsg);
        MassMessageActivity2 mass = TestApp.startNext(main, MassMessageActivity2.class).get();
        // The first dialog of the mass message screen chooses the customer-group mode.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_grpmsg_mode_cugrp));
        // the group dialog: a button per group, in list order
        DatabaseHelper db = new DatabaseHelper(main);
        int index = 0;
        while (app.core.ServantDao.loadServants(main, db).get(index).getId() != Long.parseLong(group)) index++;
        // Closes the helper opened only for this lookup.
        db.close();
        click(groupButtons().getChildAt(index));
        ViewGroup rows = mass.findViewById(R.id.items_list_ll);
        // The screen lists one row per phone number in the group.
        assertEquals(tels.size(), rows.getChildCount());

        click(mass.findViewById(R.id.ok_btn));
        Dialog text = ShadowDialog.getLatestDialog();
        // The message box is prefilled with a newline followed by the signature, leaving the first
        // line empty for the text.
        assertEquals("\n" + sign(), ((EditText) text.findViewById(R.id.msg_text_et)).getText().toString());
        ((EditText) text.findViewById(R.id.msg_text_et)).setText("Closed on Monday");
        click(text.findViewById(R.id.send_msg_btn));
        Intent sms = shadowOf(mass).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The typed text replaces the prefill entirely and is sent as the body to all group
        // numbers, after which the screen finishes.
        assertEquals(Uri.parse("smsto:" + String.join(",", tels)), sms.getData());
        assertEquals("Closed on Monday", sms.getStringExtra("sms_body"));
        assertTrue(mass.isFinishing());
    }
}
