package gmin.app.reservations.hr2g.free;

import static gmin.app.reservations.hr2g.free.CustNav.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** C3: import from the phone book, and a customer kept in the phone book (copy, update, delete). */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {

    /**
     * Each child's text is followed by ';', so two rows give "Carla Diaz;Emil Frank;" and an empty
     * list gives "". Every child must be a TextView, or the cast fails.
     */
    private static String texts(ViewGroup list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) sb.append(((TextView) list.getChildAt(i)).getText()).append(';');
        return sb.toString();
    }

    @Test
    public void importContactsNotYetLinked() throws Exception {
        TestContacts book = TestContacts.install();
        // add returns the new contact's id, which is kept to check the link column later.
        long carla = book.add("Carla Diaz", "+4915111111", "carla@example.org");
        book.add("Emil Frank", "+4915122222", "emil@example.org");
        CsAppMl21Activity main = TestApp.startMain().get();
        CustomersActivity customers = openCustomers(main);
        click(customers.findViewById(R.id.import_btn));
        PhoneContactsListAct act = TestApp.startNext(customers, PhoneContactsListAct.class).get();
        ViewGroup list = act.findViewById(R.id.items_list_ll);
        assertEquals("Carla Diaz;Emil Frank;", texts(list));

        // Tapping the first row imports Carla Diaz as a customer and drops her from this list.
        click(list.getChildAt(0));
        long id = customerId("Carla");
        ContentValues row = row(R.string.db_tbl_user, id);
        // Only the surname lands in the name column. The first name is what customerId looks the
        // customer up by.
        assertEquals("Diaz", row.getAsString(s(R.string.tc_user_name)));
        assertEquals("+4915111111", row.getAsString(s(R.string.tc_user_tel_no)));
        assertEquals("carla@example.org", row.getAsString(s(R.string.tc_user_email)));
        // The link column holds the contact id as text, hence the "" + carla comparison.
        assertEquals("" + carla, row.getAsString(s(R.string.tc_user_phonebook_id)));
        // a linked contact is no longer offered
        assertEquals("Emil Frank;", texts(list));

        // edited: an address that the contact had no row for is added to it
        type(customers, R.id.cu_filter_input, "");
        // The customer row is reached again by id so that the edit form opens for this customer.
        click(tapCustomer(customers, id).findViewById(R.id.edit_btn));
        CreateUserActivity form = TestApp.startNext(customers, CreateUserActivity.class).get();
        type(form, R.id.address, "Main St 1");
        click(form.findViewById(R.id.ok_btn));
        // getContactValues takes the id as an int, and the address comes back under the key "ad".
        assertEquals("Main St 1", app.core.ContactsHelper.getContactValues(form, (int) carla).getAsString("ad"));
    }

    @Test
    public void customerKeptInThePhoneBook() throws Exception {
        TestContacts book = TestContacts.install();
        CsAppMl21Activity main = TestApp.startMain().get();
        CustomersActivity customers = openCustomers(main);
        click(customers.findViewById(R.id.add_new_btn));
        CreateUserActivity form = TestApp.startNext(customers, CreateUserActivity.class).get();
        type(form, R.id.first_name, "Gina");
        type(form, R.id.name, "Hahn");
        type(form, R.id.tel_no, "+4916033333");
        ((CheckBox) form.findViewById(R.id.chk_cp_to_phone)).setChecked(true);
        click(form.findViewById(R.id.ok_btn));
        long id = customerId("Gina");
        // The link column is text, so it is parsed. A positive value shows that saving created a
        // contact.
        long contact = Long.parseLong(row(R.string.db_tbl_user, id).getAsString(s(R.string.tc_user_phonebook_id)));
        assertTrue(contact > 0);
        assertEquals("Gina Hahn", book.value(contact, StructuredName.CONTENT_ITEM_TYPE));
        assertEquals("+4916033333", book.value(contact, Phone.CONTENT_ITEM_TYPE));

        // edited: the contact follows
        type(customers, R.id.cu_filter_input, "");
        click(tapCustomer(customers, id).findViewById(R.id.edit_btn));
        form = TestApp.startNext(customers, CreateUserActivity.class).get();
        // The reopened form shows the box still ticked because the customer is linked.
        assertTrue(((CheckBox) form.findViewById(R.id.chk_cp_to_phone)).isChecked());
        type(form, R.id.tel_no, "+4916044444");
        click(form.findViewById(R.id.ok_btn));
        assertEquals("+4916044444", book.value(contact, Phone.CONTENT_ITEM_TYPE));
        // A count of 1 shows that the edit changed the linked contact in place rather than adding
        // a second one.
        assertEquals(1, book.count());

        // deleted, with "also from the phone book" ticked
        click(tapCustomer(customers, id).findViewById(R.id.edit_btn));
        form = TestApp.startNext(customers, CreateUserActivity.class).get();
        click(form.findViewById(R.id.delete_btn));
        // Delete asks for confirmation in a dialog, taken here as the latest one shown.
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.del_pbook_also_cb)).setChecked(true);
        click(confirm.findViewById(R.id.ok_btn));
        assertNull(row(R.string.db_tbl_user, id));
        assertEquals(0, book.count());
        // A result intent is set for the customers screen once the delete has gone through.
        assertNotNull(shadowOf(form).getResultIntent());
    }
}
