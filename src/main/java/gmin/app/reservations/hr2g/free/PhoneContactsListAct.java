/*
 * Lists the address-book contacts that ContactsHelper returns as not yet linked, and turns a
 * tapped one into a customer. onCreate asks for permissions first; if a request is started it
 * returns, and onRequestPermissionsResult fills the list when the helper reports 0. Each tap
 * inserts a customer through importContact and then rebuilds the list from the helper. The
 * database helper opened in onCreate is used by both steps and closed in onDestroy.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ContactsHelper;
import app.core.CustomerTable;
import app.core.DatabaseHelper;
import app.core.PermissionHelper;
import app.core.ServantRepo;
import app.core.UiHelper;

/**
 * Imports customers from the phone's address book (CustomersActivity "import").
 * Lists the contacts not yet linked to a customer; a tap on one creates a customer of the
 * default group from the contact's name, phone, e-mail and address, linked to the contact.
 */
public class PhoneContactsListAct extends Activity {

    private final Activity activity = this;
    private DatabaseHelper db = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.phone_contacts_list_act);

        db = new DatabaseHelper(getApplicationContext());
        ((TextView) findViewById(R.id.hdr_label)).setText(getString(R.string.text_CustomerC));

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A true result means a permission request is pending, so the contacts are not read yet;
        // the list is filled from onRequestPermissionsResult instead.
        if (PermissionHelper.requestPermissions(activity, new Handler(), 1)) {
            return; // the list is filled once the permission is granted
        }
        refreshList();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a result of 0 fills the list; any other result leaves it empty.
        if (PermissionHelper.onRequestPermissionsResult(this, new Handler(), requestCode, permissions, grantResults) == 0) {
            refreshList();
        }
    }

    private void refreshList() {
        LinearLayout list = (LinearLayout) findViewById(R.id.items_list_ll);
        list.removeAllViews();

        // Each entry is a display name followed by " cxn:" and the numeric contact id, e.g. "Name
        // cxn:42" gives name "Name" and id 42. lastIndexOf uses the last marker, so a name that
        // contains the marker still splits at the id. Entries without the marker or with an id
        // that does not parse are skipped.
        String[] contacts = ContactsHelper.listContactsExcluding(activity, db);
        int textColor = UiHelper.getThemeAttrColor(activity, R.attr.textWhiteColor);
        int pad = getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);

        for (String entry : contacts) {
            int sep = entry.lastIndexOf(" cxn:");
            if (sep < 0) {
                continue;
            }
            final String name = entry.substring(0, sep);
            final int contactId;
            try {
                contactId = Integer.parseInt(entry.substring(sep + " cxn:".length()).trim());
            } catch (Exception e) {
                continue;
            }

            TextView row = new TextView(activity);
            UiHelper.applyTextStyle(activity, row, R.style.dataForm_labelStyle);
            row.setTextColor(textColor);
            row.setSingleLine(true);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            row.setText(name);
            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The import comes before the rebuild, so the new list is read from the helper
                    // only after the new customer is stored.
                    importContact(contactId);
                    refreshList();
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        list.invalidate();
    }

    private long importContact(int contactId) {
        // Without a default group (-1) nothing is inserted and the list stays as it was.
        long groupId = ServantRepo.getDefaultServantId(getApplicationContext());
        if (groupId == -1) {
            return -1;
        }
        // The contact's fields come back under short keys, which are copied to customer columns:
        // fn to surname, nm to name, tn to phone, em to e-mail and ad to address.
        ContentValues contact = ContactsHelper.getContactValues(activity, contactId);

        ContentValues values = new ContentValues();
        values.put(getString(R.string.tc_user_group_id), groupId);
        values.put(getString(R.string.tc_user_phonebook_id), contactId);
        values.put(getString(R.string.tc_user_surname), contact.getAsString("fn"));
        values.put(getString(R.string.tc_user_name), contact.getAsString("nm"));
        values.put(getString(R.string.tc_user_tel_no), contact.getAsString("tn"));
        values.put(getString(R.string.tc_user_email), contact.getAsString("em"));
        values.put(getString(R.string.tc_user_address), contact.getAsString("ad"));
        values.put(getString(R.string.tc_user_note), "");
        values.put(getString(R.string.tc_user_loc_lat), -1.0d);
        values.put(getString(R.string.tc_user_loc_lng), -1.0d);
        long id = CustomerTable.insertUser(values, activity, db);
        // Set after each insert that gets past the group check, whatever id insertUser returns.
        setResult(RESULT_OK);
        return id;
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
