/*
 * Serves the contacts authority in tests from an in-memory SQLite database: a raw table, a data
 * table, and a view dv that adds contact_id, equal to raw_contact_id, and the display name taken
 * from the contact's StructuredName row. Tests call install to register it, add to create
 * contacts, and value or count to check them. The app's queries go through query, which chooses a
 * fixed query on dv by the URI's first path segment. Insert, update and delete rewrite contact-id
 * columns to the raw ids.
 */
package gmin.app.reservations.hr2g.free;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

/**
 * The phone book, a host: a small contacts provider registered in the test for the contacts authority.
 * One contact per raw contact (contact id = raw contact id); data rows carry their contact's display
 * name. Serves the URIs the app uses: raw_contacts, data, data/phones, contacts, phone_lookup.
 */
public class TestContacts extends ContentProvider {
    /**
     * Set only in onCreate, so the helpers below work only on a provider that install has set up.
     */
    SQLiteDatabase db;

    /** Registers the provider and returns it. */
    public static TestContacts install() {
        return Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact as the phone's contacts app would; returns its contact id. */
    public long add(String name, String phone, String email) {
        // An empty row needs a nullable column named, here account_type, for SQLite to insert it;
        // the new _id also serves as the contact id.
        long id = db.insert("raw", "account_type", new ContentValues());
        data(id, StructuredName.CONTENT_ITEM_TYPE, name);
        data(id, Phone.CONTENT_ITEM_TYPE, phone);
        data(id, Email.CONTENT_ITEM_TYPE, email);
        return id;
    }

    /**
     * Each call adds one data row; a null value is stored as a null data1.
     */
    private void data(long rawId, String mime, String value) {
        ContentValues v = new ContentValues();
        v.put("raw_contact_id", rawId);
        v.put("mimetype", mime);
        v.put("data1", value);
        db.insert("data", null, v);
    }

    /** Value of one data kind of a contact (null if none). */
    public String value(long contactId, String mime) {
        try (Cursor c = db.rawQuery("select data1 from data where raw_contact_id=? and mimetype=?",
                new String[]{"" + contactId, mime})) {
            // If several rows of one kind exist, only the first is returned.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public int count() {
        try (Cursor c = db.rawQuery("select count(*) from raw", null)) {
            // count(*) always yields exactly one row, so moveToFirst never fails here.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each provider instance starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table raw (_id integer primary key autoincrement, account_type, account_name, aggregation_mode)");
        db.execSQL("create table data (_id integer primary key autoincrement, raw_contact_id integer, mimetype,"
                + " data1, data2, data3, data4)");
        // Data rows of a deleted raw contact drop out of the view, and display_name is null for a
        // contact without a name row.
        db.execSQL("create view dv as select d.*, d.raw_contact_id as contact_id, (select n.data1 from data n where"
                + " n.raw_contact_id=d.raw_contact_id and n.mimetype='" + StructuredName.CONTENT_ITEM_TYPE
                + "') as display_name from data d where d.raw_contact_id in (select _id from raw)");
        return true;
    }

    private static String table(Uri uri) {
        // For example, "raw_contacts" maps to raw, while "data", "data/phones" or any other first
        // segment maps to data.
        return uri.getPathSegments().get(0).equals("raw_contacts") ? "raw" : "data";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String first = uri.getPathSegments().get(0);
        // One row per contact with a name row; the caller's projection, selection and order are
        // ignored.
        if (first.equals("contacts")) {
            return db.rawQuery("select contact_id as _id, display_name from dv where mimetype=?",
                    new String[]{StructuredName.CONTENT_ITEM_TYPE});
        }
        if (first.equals("phone_lookup")) {
            // The number must equal the stored phone text exactly; no formatting is removed.
            String number = uri.getLastPathSegment();
            return db.rawQuery("select display_name from dv where mimetype=? and data1=?",
                    new String[]{Phone.CONTENT_ITEM_TYPE, number});
        }
        if (uri.getPathSegments().size() > 1 && uri.getPathSegments().get(1).equals("phones")) {
            String phones = "mimetype='" + Phone.CONTENT_ITEM_TYPE + "'";
            // The caller's selection is wrapped in parentheses, so an OR inside it cannot bypass
            // the phone filter.
            selection = selection == null ? phones : "(" + selection + ") and " + phones;
        }
        return db.query("dv", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // The data table has no contact_id column; the view derives it from raw_contact_id.
        if (table.equals("data")) values.remove("contact_id");
        return ContentUris.withAppendedId(uri, db.insert(table, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // the app selects data rows by contact id: here the same as the raw contact id
        selection = selection.replace(ContactsContract.Data.CONTACT_ID, "raw_contact_id");
        // Updates always go to the data table, whatever the URI.
        return db.update("data", values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // On the raw table the contact id is the _id, so the column name is rewritten; deleted raw
        // rows also hide their data rows from dv.
        selection = selection.replace(ContactsContract.RawContacts.CONTACT_ID, "_id");
        return db.delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
