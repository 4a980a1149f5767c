package gmin.app.reservations.hr2g.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.core.CustomerTable;
import app.core.DatabaseHelper;
import views.CustomerItemView;

/** Test support for the customer screens: the user's way to them, and the database they write. */
final class CustNav {
    private CustNav() {}

    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Main calendar → options menu → the button with the given id. */
    static void option(CsAppMl21Activity main, int optionId) {
        // The options menu opens from hour_btns_topSpare, not from a menu key.
        main.findViewById(R.id.hour_btns_topSpare).performClick();
        TestApp.idle();
        ShadowDialog.getLatestDialog().findViewById(optionId).performClick();
        TestApp.idle();
    }

    /** Main calendar → options menu → customers. */
    static CustomersActivity openCustomers(CsAppMl21Activity main) {
        option(main, R.id.app_opt_customers);
        return TestApp.startNext(main, CustomersActivity.class).get();
    }

    /** The customer ids shown by the list, in order. */
    static List<Long> shown(CustomersActivity list) {
        // A row may hold several CustomerItemViews; ids are flattened row by row.
        List<Long> ids = new ArrayList<Long>();
        ViewGroup rows = list.findViewById(R.id.customerRows_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int k = 0; k < row.getChildCount(); k++)
                if (row.getChildAt(k) instanceof CustomerItemView) ids.add(((CustomerItemView) row.getChildAt(k)).customerId);
        }
        return ids;
    }

    /** Taps the list row of a customer; returns the action popup it opens. */
    static Dialog tapCustomer(CustomersActivity list, long id) {
        ViewGroup rows = list.findViewById(R.id.customerRows_layout);
        // The row is found by the customer's position in shown(), which matches the row index only
        // while each row holds one customer.
        rows.getChildAt(shown(list).indexOf(id)).performClick();
        TestApp.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The group buttons of the latest group dialog (GroupSelectDialog: a scroll view around the list). */
    static ViewGroup groupButtons() {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The dialog content holds a scroll view whose single child is the list of group buttons.
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(View v) {
        v.performClick();
        // Running the looper lets dialogs and started activities appear before anything is
        // asserted.
        TestApp.idle();
    }

    /** One row of a table as name → value (null if absent). */
    static ContentValues row(int table, long id) {
        // A new helper is opened and closed on every call; all values are read as strings.
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        try (Cursor c = db.getReadableDatabase().query(s(table), null, "_id=?", new String[]{"" + id}, null, null, null)) {
            if (!c.moveToFirst()) return null;
            ContentValues v = new ContentValues();
            for (int i = 0; i < c.getColumnCount(); i++) v.put(c.getColumnName(i), c.getString(i));
            return v;
        } finally {
            db.close();
        }
    }

    /** Values of one column over a table, ordered by _id, for rows matching the selection. */
    static List<String> column(int table, int column, String where, String... args) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        List<String> out = new ArrayList<String>();
        // Ordered by _id so the result lines up with list order. args may be empty when where has
        // no "?".
        try (Cursor c = db.getReadableDatabase().query(s(table), new String[]{s(column)}, where, args, null, null, "_id")) {
            while (c.moveToNext()) out.add(c.getString(0));
        } finally {
            db.close();
        }
        return out;
    }

    /** _id of the customer whose first-name column (tc_user_surname) holds the given text. */
    static long customerId(String surnameColumn) {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        try (Cursor c = db.getReadableDatabase().query(s(R.string.db_tbl_user), new String[]{"_id"},
                s(R.string.tc_user_surname) + "=?", new String[]{surnameColumn}, null, null, null)) {
            // Returns -1 when no customer matches; with several matches, the first row the cursor
            // returns.
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            db.close();
        }
    }

    /** A customer row as the app's DAO writes it (setup). */
    static long addCustomer(Activity a, String first, String name, String tel, String email) {
        ContentValues v = new ContentValues();
        // Every customer added here is in group 1 with phonebook id -1.
        v.put(s(R.string.tc_user_group_id), 1);
        v.put(s(R.string.tc_user_surname), first);
        v.put(s(R.string.tc_user_name), name);
        v.put(s(R.string.tc_user_tel_no), tel);
        v.put(s(R.string.tc_user_email), email);
        v.put(s(R.string.tc_user_note), "");
        v.put(s(R.string.tc_user_phonebook_id), -1);
        DatabaseHelper db = new DatabaseHelper(a);
        // The row is written through CustomerTable.insertUser rather than a raw insert.
        long id = CustomerTable.insertUser(v, a, db);
        db.close();
        return id;
    }

    /** Installs an outside app (a host) whose activity answers the given action (and data scheme). */
    static void installApp(String pkg, String action, String scheme) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(action);
        // Implicit intents started with startActivity only match filters that carry the DEFAULT
        // category.
        f.addCategory("android.intent.category.DEFAULT");
        // A null scheme leaves the filter with no data, so it matches only intents that carry no
        // data URI.
        if (scheme != null) f.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cn, f);
    }
}
