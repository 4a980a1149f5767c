/*
 * Drives the customer screens end to end: creating a customer through the form, editing one from
 * the list popup, deleting customers with and without appointments, and filtering and picking in
 * the list. Child activities are built by hand from the intent the parent recorded. Their results
 * are handed back with receiveResult so the list can reload. Stored state is checked straight in
 * the database through CustNav's row, column and customerId helpers, not only through the views.
 */
package gmin.app.reservations.hr2g.free;

import static gmin.app.reservations.hr2g.free.CustNav.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.core.DatabaseHelper;
import app.core.ServantDao;
import java.util.List;

/** C1 create / edit / delete a customer, C2 the customers list (filter, pick). */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {

    @Test
    public void createCustomerThroughTheForm() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        CustomersActivity list = openCustomers(main);
        list.findViewById(R.id.add_new_btn).performClick();
        // The add button only records a start-for-result, so the form is built from that recorded
        // intent. Its result is handed back to the list later.
        ShadowActivity.IntentForResult req = shadowOf(list).getNextStartedActivityForResult();
        CreateUserActivity form = Robolectric.buildActivity(CreateUserActivity.class, req.intent).setup().get();

        type(form, R.id.first_name, "Anna");
        type(form, R.id.name, "Berg");
        type(form, R.id.tel_no, "+49301234567");
        type(form, R.id.email, "anna@example.org");
        type(form, R.id.address, "Hauptstr. 1");
        type(form, R.id.note, "first visit");
        // the group: the dialog lists the staff, pick the third
        click(form.findViewById(R.id.customer_group_sel_btn));
        // The group dialog lists groups in loadServants order, so the third button should store
        // the id of the third servant, as checked below.
        click(groupButtons().getChildAt(2));
        click(form.findViewById(R.id.ok_btn));

        // OK must finish the form and put the new row id in user_db_id. If the extra were missing,
        // the id would be -1 and row would return null.
        assertTrue(form.isFinishing());
        Intent result = shadowOf(form).getResultIntent();
        long id = result.getLongExtra("user_db_id", -1);
        ContentValues row = row(R.string.db_tbl_user, id);
        assertEquals("Anna", row.getAsString(s(R.string.tc_user_surname)));
        assertEquals("Berg", row.getAsString(s(R.string.tc_user_name)));
        assertEquals("+49301234567", row.getAsString(s(R.string.tc_user_tel_no)));
        assertEquals("anna@example.org", row.getAsString(s(R.string.tc_user_email)));
        assertEquals("Hauptstr. 1", row.getAsString(s(R.string.tc_user_address)));
        assertEquals("first visit", row.getAsString(s(R.string.tc_user_note)));
        // The form writes -1 to the phone-book column, the same value addCustomer writes. Every
        // value reads back as a string, because row fetches each column with getString.
        assertEquals("-1", row.getAsString(s(R.string.tc_user_phonebook_id)));
        DatabaseHelper db = new DatabaseHelper(list);
        assertEquals("" + ServantDao.loadServants(list, db).get(2).getId(), row.getAsString(s(R.string.tc_user_group_id)));
        db.close();

        // back in the list, the new customer is shown
        shadowOf(list).receiveResult(req.intent, Activity.RESULT_OK, result);
        assertTrue(shown(list).contains(id));
    }

    @Test
    public void editCustomerFromTheList() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        CustomersActivity list = openCustomers(main);
        // The first customer shown is used, so this test needs no setup beyond the sample data.
        long id = shown(list).get(0);
        ContentValues before = row(R.string.db_tbl_user, id);
        click(tapCustomer(list, id).findViewById(R.id.edit_btn));
        CreateUserActivity form = TestApp.startNext(list, CreateUserActivity.class).get();

        // the form shows the stored customer
        assertEquals(before.getAsString(s(R.string.tc_user_surname)), ((EditText) form.findViewById(R.id.first_name)).getText().toString());
        assertEquals(before.getAsString(s(R.string.tc_user_tel_no)), ((EditText) form.findViewById(R.id.tel_no)).getText().toString());
        type(form, R.id.tel_no, "+4917000000");
        type(form, R.id.note, "moved");
        click(form.findViewById(R.id.ok_btn));

        ContentValues after = row(R.string.db_tbl_user, id);
        assertEquals("+4917000000", after.getAsString(s(R.string.tc_user_tel_no)));
        assertEquals("moved", after.getAsString(s(R.string.tc_user_note)));
        // Unchanged fields survive, and the result carries the same id. Together these show that
        // editing updates the existing row instead of inserting a new one.
        assertEquals(before.getAsString(s(R.string.tc_user_name)), after.getAsString(s(R.string.tc_user_name)));
        assertEquals(id, shadowOf(form).getResultIntent().getLongExtra("user_db_id", -1));
    }

    @Test
    public void deleteCustomerWithAndWithoutAppointments() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        CustomersActivity list = openCustomers(main);
        // The sample data must hold an appointment listing c3 alone and one whose persons list is
        // c2 then c3 joined by a comma. For example, with ids 2 and 3 that list is "2,3".
        long c2 = customerId(s(R.string.test_customer2_name)), c3 = customerId(s(R.string.test_customer3_name));
        List<String> persons = column(R.string.db_tbl_appointment, R.string.tc_rsv_persons_list, null);
        // alone counts the persons lists that are exactly c3's id. These are the appointments that
        // deleting c3 should remove entirely.
        int appointments = persons.size(), alone = count(persons, "" + c3);
        assertTrue(alone > 0 && persons.contains(c2 + "," + c3));

        // a customer named in no appointment: only the customer row goes
        long solo = addCustomer(list, "Solo", "", "", "");
        type(list, R.id.cu_filter_input, "");
        delete(list, solo);
        assertNull(row(R.string.db_tbl_user, solo));
        // Every persons list, and their order, is unchanged: deleting a customer named nowhere
        // touches no appointment.
        assertEquals(persons, column(R.string.db_tbl_appointment, R.string.tc_rsv_persons_list, null));

        // customer 3: appointments naming only them go, the others lose the name
        delete(list, c3);
        assertNull(row(R.string.db_tbl_user, c3));
        List<String> left = column(R.string.db_tbl_appointment, R.string.tc_rsv_persons_list, null);
        // Only the appointments that named c3 alone disappear. For example, 10 appointments of
        // which 2 name only c3 leave 8.
        assertEquals(appointments - alone, left.size());
        // Splitting on commas compares whole ids, so an id such as 13 is not mistaken for 3.
        for (String p : left) assertFalse(p, Arrays.asList(p.split(",")).contains("" + c3));
        // At least one list now reads as c2's id alone, which is what "c2,c3" becomes once c3 is
        // removed.
        assertTrue(left.contains("" + c2));
        assertFalse(shown(list).contains(c3));
    }

    /**
     * Counts exact matches only. A list that merely contains the value among other ids is not
     * counted.
     */
    private static int count(List<String> list, String value) {
        int n = 0;
        for (String s : list) if (s.equals(value)) n++;
        return n;
    }

    /**
     * Deletion goes through the form: the popup's edit button opens the form, then delete, then OK
     * in the confirm dialog. The form's result is handed back so the list drops the row.
     */
    private static void delete(CustomersActivity list, long id) {
        click(tapCustomer(list, id).findViewById(R.id.edit_btn));
        ShadowActivity.IntentForResult req = shadowOf(list).getNextStartedActivityForResult();
        CreateUserActivity form = Robolectric.buildActivity(CreateUserActivity.class, req.intent).setup().get();
        click(form.findViewById(R.id.delete_btn));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn));
        assertTrue(form.isFinishing());
        // The default here is 0, so this passes only if the form really puts -1 in user_db_id.
        assertEquals(-1, shadowOf(form).getResultIntent().getLongExtra("user_db_id", 0));
        shadowOf(list).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
    }

    @Test
    public void listFilterAndPick() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        CustomersActivity list = openCustomers(main);
        long c2 = customerId(s(R.string.test_customer2_name));
        // The sample data shows seven customers when no filter is set.
        assertEquals(7, shown(list).size());
        // by name, either case
        type(list, R.id.cu_filter_input, s(R.string.test_customer2_surname).toUpperCase());
        assertEquals(Arrays.asList(c2), shown(list));
        // by phone number
        String tel = row(R.string.db_tbl_user, c2).getAsString(s(R.string.tc_user_tel_no));
        // Six characters from index 3 of the stored number also match, so the filter searches
        // inside the number and not only from its start.
        type(list, R.id.cu_filter_input, tel.substring(3, 9));
        assertEquals(Arrays.asList(c2), shown(list));
        type(list, R.id.cu_filter_input, "no such customer");
        assertEquals(0, shown(list).size());
        type(list, R.id.cu_filter_input, "");
        assertEquals(7, shown(list).size());

        // pick mode, from the appointment form: a tap returns the customer
        click(main.findViewById(R.id.main_add_round_btn));
        AddAppointmentActivity appt = TestApp.startNext(main, AddAppointmentActivity.class).get();
        click(appt.findViewById(R.id.add_cu_iv));
        CustomersActivity picker = TestApp.startNext(appt, CustomersActivity.class).get();
        // When opened from the appointment form, the list hides the import button. A tap then
        // finishes it with the customer id in pid instead of opening the action popup.
        assertEquals(View.GONE, picker.findViewById(R.id.import_btn).getVisibility());
        tapCustomer(picker, c2);
        assertTrue(picker.isFinishing());
        assertEquals(c2, shadowOf(picker).getResultIntent().getLongExtra("pid", -1));
    }
}
