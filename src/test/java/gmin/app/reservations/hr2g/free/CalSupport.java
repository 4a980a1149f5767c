package gmin.app.reservations.hr2g.free;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.core.DatabaseHelper;

/** Test support for the calendar tests: views of a type, the appointment table, the latest dialog. */
final class CalSupport {
    private CalSupport() {}

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static String s(int id) {
        return ctx().getString(id);
    }

    static int i(int id) {
        return ctx().getResources().getInteger(id);
    }

    /** Every view of the given type under root, in layout order. */
    static <T> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) collect(((ViewGroup) v).getChildAt(k), type, out);
    }

    private static DatabaseHelper helper;
    private static Context helperCtx;

    /** The app database (one helper per test application). */
    static SQLiteDatabase db() {
        // Robolectric gives each test a new application. Comparing by identity rebuilds the
        // helper, so it never reuses the previous test's database.
        if (helperCtx != ctx()) {
            helperCtx = ctx();
            helper = new DatabaseHelper(helperCtx);
        }
        return helper.getWritableDatabase();
    }

    /** Number of appointment rows matching where (columns by resource name). */
    static int count(String where, Object... args) {
        String[] a = new String[args.length];
        // Selection arguments must be strings, so every arg is converted with "" + arg.
        for (int k = 0; k < args.length; k++) a[k] = "" + args[k];
        Cursor c = db().query(s(R.string.db_tbl_appointment), null, where, a, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** "y = ? AND m = ? AND d = ?" on the appointment date columns, with state OK. */
    static String onDayOk() {
        // The state is inlined; the three "?" must be bound in the order year, month, day.
        return s(R.string.tc_rsv_state) + " = " + i(R.integer.APPOINTMENT_STATE_OK) + " AND " + s(R.string.tc_rsv_year) + " = ? AND "
                + s(R.string.tc_rsv_month) + " = ? AND " + s(R.string.tc_rsv_day) + " = ?";
    }

    static int countOn(Calendar c) {
        // Uses the Calendar.MONTH value (0-based), which is how insert stores it.
        return count(onDayOk(), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    static ContentValues row(long id) {
        Cursor c = db().query(s(R.string.db_tbl_appointment), null, "_id = ?", new String[]{"" + id}, null, null, null);
        ContentValues cv = null;
        if (c.moveToFirst()) {
            cv = new ContentValues();
            // Every column is read as a string, whatever its type. The method returns null when no
            // row has the id.
            for (int k = 0; k < c.getColumnCount(); k++) cv.put(c.getColumnName(k), c.getString(k));
        }
        c.close();
        return cv;
    }

    /** Inserts an appointment (state OK, servant of the first sample row) on day c at h:m, returns its id. */
    static long insert(Calendar c, int h, int m, int dur, int state) {
        // Needs at least one appointment row: the servant is taken from the lowest _id, and the
        // cursor is read without checking moveToFirst.
        Cursor cur = db().query(s(R.string.db_tbl_appointment), new String[]{s(R.string.tc_rsv_grp_id)}, null, null, null, null, "_id", "1");
        cur.moveToFirst();
        long grp = cur.getLong(0);
        cur.close();
        ContentValues cv = new ContentValues();
        cv.put(s(R.string.tc_rsv_year), c.get(Calendar.YEAR));
        cv.put(s(R.string.tc_rsv_month), c.get(Calendar.MONTH));
        cv.put(s(R.string.tc_rsv_day), c.get(Calendar.DAY_OF_MONTH));
        cv.put(s(R.string.tc_rsv_hour), h);
        cv.put(s(R.string.tc_rsv_minute), m);
        cv.put(s(R.string.tc_rsv_duration), dur);
        cv.put(s(R.string.tc_rsv_state), state);
        cv.put(s(R.string.tc_rsv_grp_id), grp);
        cv.put(s(R.string.tc_rsv_title), "t" + h + m);
        // insertOrThrow throws on failure instead of returning -1.
        return db().insertOrThrow(s(R.string.db_tbl_appointment), null, cv);
    }

    static Calendar day(int offset) {
        Calendar c = Calendar.getInstance();
        // The offset is in days; the current time of day is kept.
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c;
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the view with the given id in the latest dialog and runs what it posted. */
    static void clickInDialog(int id) {
        View v = dialog().findViewById(id);
        // The message names the resource entry, not the raw int id.
        if (v == null) throw new AssertionError("no view " + ctx().getResources().getResourceEntryName(id) + " in the dialog");
        v.performClick();
        TestApp.idle();
    }
}
