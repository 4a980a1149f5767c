/*
 * Reads, creates, updates and deletes entries in the Android contacts provider by contact id, and
 * lists device contacts not yet linked to a customer record. Writes are lists of
 * ContentProviderOperation applied in one applyBatch under ContactsContract.AUTHORITY, while reads
 * query Data rows filtered by CONTACT_ID and MIME type. addContact first asks findContactId for a
 * contact whose display name and phone match and returns it, otherwise it inserts a raw contact
 * with name, phone, email and street rows and maps the new raw id to a contact id through
 * findContactIdByRawId. updateContact relies on dataRow to pick update or insert for each kind of
 * row. Names are stored as one display name "first last" and split back by getContactValues.
 */
package app.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds only static methods and no fields, so calls share no state; each method reaches the
 * provider through the ContentResolver of the Activity it is given.
 */
public class ContactsHelper {


    /**
     * Deletes every raw contact whose CONTACT_ID equals cacn in one batch; a failing batch is
     * printed and not rethrown, so the caller cannot tell whether anything was removed.
     */
    @SuppressLint("NewApi")
    public static void deleteContact(Activity appCtx, int cacn) {

        ArrayList<ContentProviderOperation> contentProviderOperation = new ArrayList<ContentProviderOperation>();
        String selectionLocal = ContactsContract.RawContacts.CONTACT_ID + "=?";
        // The id is bound as a selection argument string, for example 42 becomes "42".
        String[] selectionArgs = new String[] { cacn + "" };
        contentProviderOperation.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI).withSelection(selectionLocal, selectionArgs).build());


        try
        {
            appCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, contentProviderOperation);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Runs four queries on Data, one per kind (name, phone, email, postal), and keeps only the
     * first row each returns, so a contact with two numbers yields whichever the provider lists
     * first; a kind with no row stays "". The result uses the keys fn, nm, tn, em and ad.
     */
    public static ContentValues getContactValues(Activity appCtx, int cacn)
    {


        ArrayList<ContentProviderOperation> contentProviderOperation = new ArrayList<ContentProviderOperation>();
        StringBuilder builder = new StringBuilder();


        builder.append("").append(cacn);
        ContentValues val = new ContentValues();

        String fullname = "";
        // The contact id is bound through "?", while the MIME type is written into the selection
        // as a quoted literal taken from the platform constant.
        Cursor cursor = appCtx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data._ID,
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME},
                ContactsContract.Data.CONTACT_ID + "=? " + "AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
                new String[]{String.valueOf(cacn)}, null);

        if (cursor != null) {
            if (cursor.moveToNext()) {
                fullname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
            }
        }
        // Each cursor is closed before the variable is reused for the next query, so no query
        // leaves its cursor open.
        if (cursor != null)
            cursor.close();

        String telnumber = "";
        cursor = appCtx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data._ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.Data.CONTACT_ID + "=?" + " AND "
                + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'", new String[]{String.valueOf(cacn)}, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                telnumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }
        }
        if (cursor != null)
            cursor.close();

        String email = "";
        cursor = appCtx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data._ID,
                ContactsContract.CommonDataKinds.Email.DATA}, ContactsContract.Data.CONTACT_ID + "=?" + " AND "
                + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'", new String[]{String.valueOf(cacn)}, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            }
        }
        if (cursor != null)
            cursor.close();

        String address = "";
        String street ="";
        cursor = appCtx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data._ID,
                ContactsContract.CommonDataKinds.StructuredPostal.STREET}, ContactsContract.Data.CONTACT_ID + "=?" + " AND "
                + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'", new String[]{String.valueOf(cacn)}, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                street = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
            }
        }
        if (cursor != null)
            cursor.close();
        // The address returned is only the postal row's STREET column; other postal columns are
        // not read.
        address = address+street;
        street="";

        // Splits the display name at each single space or tab: "Ana Maria Lopez" gives first "Ana"
        // and last "Maria Lopez". An empty name gives one empty token, so both parts are "".
        String names[] = fullname.split("[" + " " + "\t" + "]");
        String last_name = "";
        String first_name = "";

        for (int i = 0; i < names.length; i++) {
            if (i == 0) {
                first_name = names[i];
            } else {
                // Later tokens are joined with one space; an empty token from doubled spaces adds
                // nothing while last_name is still empty, e.g. "Ana  Lopez" gives last name
                // "Lopez".
                last_name = last_name + ((last_name.length() > 0) ? " " : "") + names[i];
            }
        }

        val.put("fn", first_name);
        val.put("nm", last_name);
        val.put("tn", telnumber);
        val.put("em", email);
        val.put("ad", address);

        if (cursor != null)
            cursor.close();

        return val;
    }



    /**
     * Lists every contact whose _ID is not among CustomerTable.getPhonebookIds, as "name cxn:id"
     * strings. Any exception ends the scan and the entries gathered so far are still returned,
     * sorted.
     */
    public static String[] listContactsExcluding(Activity appCtx, DatabaseHelper dbHelper)
    {
        ArrayList<String> itemsList = new ArrayList<String>();
        int[] excludedIds = CustomerTable.getPhonebookIds(appCtx, dbHelper);

        ContentResolver cr;
        try
        {
            cr = appCtx.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null,  null);

            if (cur != null && cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String id =  cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name =  cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    boolean used = false;
                    // A linear scan of the excluded ids for every contact, so the cost grows with
                    // contacts times excluded ids.
                    for (int usedId: excludedIds)
                    {
                        if (Integer.parseInt(id) == usedId) {
                            used = true;
                            break;
                        }
                    }
                    if (!used)
                    {
                        // The id follows the marker " cxn:" so it travels inside the same string
                        // the list is sorted and shown by; a null display name becomes "null
                        // cxn:5" through string concatenation.
                        itemsList.add(name + " cxn:" + id);
                    }
                }
            }

            if (cur != null)
            {
                cur.close();
            }
        }
        catch (Exception ex)
        {
        }
        String[] ret = new String[itemsList.size()];
        for (int i = 0; i < itemsList.size(); i++) {ret[i] = itemsList.get(i);}
        // String natural order sorts by the leading display name, case-sensitively, with the id
        // only breaking ties between equal names.
        Arrays.sort(ret);
        return ret;
    }



    /**
     * Scans every Data row with no selection and returns the CONTACT_ID of the first row whose
     * RAW_CONTACT_ID equals rawId, or -1 when none matches or the query returns null. Rows without
     * a CONTACT_ID are skipped before the raw id is read.
     */
    @SuppressLint("NewApi")
    private static int findContactIdByRawId(Activity appctx, int rawId)
    {
        int retval = -1;
        Cursor c = appctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, null, null, null);
        if(c == null)
        {
            return retval;
        }
        while (c.moveToNext()) {
            String cpc = c.getString(c.getColumnIndex(ContactsContract.Data.CONTACT_ID));
            if(cpc != null)
            {

                int rid = c.getInt(c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                if (rid == rawId) {
                    retval = c.getInt(c.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    break;
                }
            }
        }
        c.close();

        return retval;
    }

    /**
     * Returns the id of an existing contact when findContactId matches name and phone, so repeated
     * calls with the same data do not create duplicates. Otherwise it inserts a raw contact with
     * null account type and name and with aggregation disabled, so the provider does not merge it
     * into another contact, and returns its contact id, or -1 if the batch fails.
     */
    @SuppressLint("NewApi")
    public static int addContact(Activity appCtx, String first_name, String last_name, String telnumber, String email, String address) {


        int _contact_id = findContactId(first_name, last_name, telnumber, appCtx);
        if (_contact_id != -1) {
            return _contact_id;
        }


        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();
        // The raw contact insert is operation 0; every data insert below uses a back reference to
        // this index, so its RAW_CONTACT_ID is filled with the id that operation produces within
        // the same batch.
        int rawContactInsertIndex = contentProviderOperations.size();
        contentProviderOperations.add(ContentProviderOperation
                .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
                .build());

        contentProviderOperations.add(ContentProviderOperation
                .newInsert(Data.CONTENT_URI)
                .withValueBackReference(StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, first_name + " " + last_name)
                .build());

        contentProviderOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(Phone.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, telnumber)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                .build());

        contentProviderOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(Email.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                .withValue(Email.DATA, email)
                .build());

        // The back reference names StructuredName.RAW_CONTACT_ID; it is the same raw_contact_id
        // column of Data that the other rows fill.
        contentProviderOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(StructuredPostal.STREET, address)
                .build());


        Uri newContactUri = null;
        int newcon = -1;

        // Ask the contact provider to create a new contact
        try {
            ContentProviderResult[] r = appCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, contentProviderOperations);

            // Result 0 belongs to the raw contact insert; its URI ends in the new raw id, e.g.
            // ".../raw_contacts/57".
            newContactUri = r[0].uri;


            int index = newContactUri.toString().lastIndexOf("/");
            int len = newContactUri.toString().length();
            // Takes the text after the last "/" and parses it: "57" gives newcon 57. A parse
            // failure lands in the empty catch and newcon stays -1.
            newcon = Integer.parseInt((String) newContactUri.toString().subSequence(index + 1, len));

            // This raw id is replaced by the contact id below whenever it is positive, so the
            // method returns a contact id or -1, not a raw id.
            _contact_id = newcon;

        } catch (Exception e) {
        }

        // The batch returns the new raw contact id; map it to its contact id
        if (newcon > 0) {
            _contact_id = ContactsHelper.findContactIdByRawId(appCtx, newcon);
        }

        return _contact_id;

    }

    /**
     * Walks every phone row ordered by display name and returns the CONTACT_ID of the first row
     * whose display name equals the trimmed "first last" and whose number matches, or -1 if none
     * does or the query returns null.
     */
    @SuppressWarnings("deprecation")
    public static int findContactId(String first_name, String last_name, String phone_number, Context appContext) {


        Cursor cursor = appContext.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, new String[]{Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME);
        // Each part is trimmed before joining: "  Ana " and " Lopez" give "Ana Lopez", compared
        // exactly and case-sensitively with DISPLAY_NAME.
        String fn_ln = first_name.trim() + " " + last_name.trim();


        boolean foundId = false;
        int contactId = -1;

        if (cursor != null) {
          if (cursor.moveToFirst()) {
              do {

                if ( (cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME)) != null)) {

                    int sz = 0;
                    // The number counts as matching when either side has none or their caller-ID tails agree
                    if (phone_number == null || phone_number.isEmpty()
                            || cursor.getString(cursor.getColumnIndex(Phone.NUMBER)) == null
                            || PhoneNumberUtils.toCallerIDMinMatch(phone_number)
                            .equals(PhoneNumberUtils.toCallerIDMinMatch(cursor.getString(cursor.getColumnIndex(Phone.NUMBER))))) {
                        sz = 1;
                    }

                    if (cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME)).equals(fn_ln))
                        sz += 1;

                    // sz reaches 2 only when both the phone test and the exact name test passed
                    // for the same row.
                    if (sz == 2) {

                      contactId = cursor.getInt(cursor.getColumnIndex(Phone.CONTACT_ID));
                      foundId = true;


                      break;
                    }
                }
              } while (cursor.moveToNext());
          }
        }

        if (cursor != null) cursor.close();
        return (foundId)?contactId:-1;
    }

    /** Update of the contact's data row of this kind, or an insert into its raw contact where it has none yet. */
    private static ContentProviderOperation.Builder dataRow(Activity appCtx, String whereCondition, int contactId, String mimeType) {
        long rawId = -1;
        boolean found = false;
        Cursor c = appCtx.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.RAW_CONTACT_ID, Data.MIMETYPE},
                Data.CONTACT_ID + "=?", new String[]{contactId + ""}, null);
        while (c != null && c.moveToNext()) {
            rawId = c.getLong(0);
            found |= mimeType.equals(c.getString(1));
        }
        if (c != null) c.close();
        // Update when the kind already exists, and also when the contact has no rows at all, in
        // which case the update matches nothing. Otherwise a new row is inserted into the raw
        // contact of the last row read, e.g. a contact with name and phone but no email gets its
        // email row that way.
        if (found || rawId == -1)
            return ContentProviderOperation.newUpdate(Data.CONTENT_URI).withSelection(whereCondition, new String[]{contactId + "", mimeType});
        return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValue(Data.RAW_CONTACT_ID, rawId).withValue(Data.MIMETYPE, mimeType);
    }

    /**
     * Builds one operation per kind (name, phone, email, street) and applies all four in one
     * batch; an update rewrites every row of that kind for the contact, so a contact with two
     * numbers ends with both set to phoneNumber. A failing batch is printed and not rethrown.
     */
    @SuppressLint("NewApi")
    public static void updateContact(
            Activity appCtx,  final int contactId,
            String firstName, String lastName, String phoneNumber,
            String emailaddress, String addr)
    {
        int contact_id = contactId;

        ArrayList<ContentProviderOperation> cDCP = new ArrayList<ContentProviderOperation> ();

        String WhereCondition = Data.CONTACT_ID+ "=? AND " +
                Data.MIMETYPE + " = ?";


        // Each dataRow call queries the contact's current rows when it is built, so all four
        // choices of update or insert are made before any write in the batch runs.
        cDCP.add(dataRow(appCtx, WhereCondition, contact_id, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME,firstName +" "+lastName)
                .build());



        cDCP.add(dataRow(appCtx, WhereCondition, contact_id, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER,phoneNumber).withValue(Phone.TYPE, 0)
                .build());



        cDCP.add(dataRow(appCtx, WhereCondition, contact_id, Email.CONTENT_ITEM_TYPE)
                .withValue(Email.DATA,emailaddress).withValue(Email.TYPE, 0)
                .build());


        cDCP.add(dataRow(appCtx, WhereCondition, contact_id, StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(StructuredPostal.STREET,addr).withValue(Email.TYPE, 0)
                .build());


        try
        {
            appCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY,cDCP);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        findContactIdByRawId(appCtx,contact_id);

    }

}
