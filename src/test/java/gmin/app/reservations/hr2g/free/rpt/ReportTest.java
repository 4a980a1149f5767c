/*
 * Robolectric tests of the HTML reports. The report dialog is opened from the main menu and asks
 * for a storage folder through the document-tree picker, which FolderProvider and pickedFolder
 * fake. It then writes a day/range report and a full report into the HTML folder under the
 * configured backup path and hands each report to the HTML viewer. The expected contents are
 * rebuilt separately from the database by appointments and matched row by row through rowOf and
 * total, including where each appointment's box sits on the time grid. A last test calls
 * HtmlReports directly for the group and customer reports and checks the to-do list's task report.
 */
package gmin.app.reservations.hr2g.free.rpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.core.ConfigDatabase;
import app.core.DatabaseHelper;
import app.report.HtmlReports;
import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.SearchReservationActivity;
import gmin.app.reservations.hr2g.free.TestApp;
import gmin.app.reservations.hr2g.free.tdl.ToDoTasksActivity;
import gmin.app.reservations.hr2g.free.tdl.ToDoTasksTest;
import saf.util.BackupUploader;

/** H6 HTML reports and their contents for the sample data. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /** The storage access framework's host: one writable document folder, as the folder picker returns it. */
    public static class FolderProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] cols, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(cols);
            MatrixCursor.RowBuilder r = c.newRow();
            // There is one row whatever the URI, and every column asked for gets a value. The
            // flags allow creating documents, the MIME type marks a directory, and all other
            // columns, such as ids and names, read "root".
            for (String col : cols) {
                r.add(col.equals(DocumentsContract.Document.COLUMN_FLAGS) ? (Object) DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE
                        : col.equals(DocumentsContract.Document.COLUMN_MIME_TYPE) ? DocumentsContract.Document.MIME_TYPE_DIR : "root");
            }
            return c;
        }
        /**
         * The remaining calls return null or 0 and change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static Intent pickedFolder() {
        // Registers the provider under the authority saf.folder and returns the tree URI of its
        // root document, the data a folder picker's result carries. The report dialog receives it
        // as RESULT_OK data, and BackupUploader.saveTreeUri takes it directly.
        Robolectric.setupContentProvider(FolderProvider.class, "saf.folder");
        return new Intent().setData(DocumentsContract.buildTreeDocumentUri("saf.folder", "root"));
    }

    static SelRsvItems4rptDlg openReportDialog(CsAppMl21Activity main) {
        main.findViewById(R.id.hour_btns_topSpare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_save2file).performClick();
        TestApp.idle();
        return TestApp.startNext(main, SelRsvItems4rptDlg.class).get();
    }

    /** OK, then waits for the report task (the dialog's controls come back when it ends). */
    static void ok(SelRsvItems4rptDlg dlg) throws InterruptedException {
        dlg.findViewById(R.id.dlg_ok_btn).performClick();
        waitForReport(dlg);
    }

    static void waitForReport(SelRsvItems4rptDlg dlg) throws InterruptedException {
        // Polls for up to 20 s of real time, 20 ms apart, running the main looper each round so
        // the task's completion posts get through. The re-enabled OK button marks the end; a
        // timeout fails with an AssertionError.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            TestApp.idle();
            if (dlg.findViewById(R.id.dlg_ok_btn).isEnabled()) return;
        }
        throw new AssertionError("the report task did not end");
    }

    static File htmlDir(Context c) {
        // The reports land in an HTML subfolder of the backup path stored in the config.
        return new File(ConfigDatabase.getConfigValue(c, c.getString(R.string.app_cfg_param_bcp_path)), "HTML");
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    static String day(Calendar c) {
        // Year, two-digit month and two-digit day run together as eight digits, the date part of
        // the report file names.
        return String.format(Locale.getDefault(), "%tY%tm%td", c, c, c);
    }

    @Test
    public void h6_reportDialogAsksForTheFolderWritesTheReportsAndTheViewerShowsThem() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        SelRsvItems4rptDlg dlg = openReportDialog(main);
        dlg.findViewById(R.id.dlg_ok_btn).performClick();          // no folder yet: the app asks for one
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        Intent ask = shadowOf(dlg).getNextStartedActivity();
        // The positive button leads to ACTION_OPEN_DOCUMENT_TREE, and nothing is written while no
        // folder exists.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.getAction());
        assertFalse(htmlDir(dlg).exists());
        // Returning the picked folder starts the report, and waitForReport blocks until it ends.
        shadowOf(dlg).receiveResult(ask, Activity.RESULT_OK, pickedFolder());
        waitForReport(dlg);

        // The folder's URI is kept for later runs, and the day/range report is named Rpt_ plus
        // today's date.
        assertTrue(new BackupUploader().hasSavedUri(dlg));
        File rpt = new File(htmlDir(dlg), "Rpt_" + day(Calendar.getInstance()) + ".html");
        assertTrue(rpt.exists());
        // the viewer opens each written report: the day/range report, then the full report
        List<Intent> shown = new ArrayList<>();
        // Each popped intent goes to the front of shown, so the list ends up in reverse pop order;
        // every intent must target the viewer.
        for (Intent view; (view = shadowOf(dlg).getNextStartedActivity()) != null; shown.add(0, view))
            assertEquals(ActHtmlViewerCL.class.getName(), view.getComponent().getClassName());
        assertEquals(2, shown.size());
        // The first intent holds the Rpt file's URI in fp. The second points into the HTML folder
        // at the backup file name without .html, plus _ and today's date.
        assertEquals(Uri.fromFile(rpt).toString(), shown.get(0).getStringExtra("fp"));
        assertTrue(shown.get(1).getStringExtra("fp").contains("/HTML/"
                + dlg.getString(R.string.backup_file_name).replace(".html", "") + "_" + day(Calendar.getInstance())));
        org.robolectric.android.controller.ActivityController<ActHtmlViewerCL> shownViewer =
                Robolectric.buildActivity(ActHtmlViewerCL.class, shown.get(0)).setup();
        ActHtmlViewerCL viewer = shownViewer.get();
        // A viewer started on the first intent holds exactly the file's text, which includes the
        // Title0 cell.
        assertEquals(read(rpt), viewer.getHtml());
        assertTrue(viewer.getHtml().contains("<td>" + dlg.getString(R.string.text_Title) + "0</td>"));
        // The HTML folder holds just the two reports.
        assertEquals(2, htmlDir(dlg).list().length);
        assertTrue(ActHtmlViewerCL.isShown());
        shownViewer.destroy();                                     // (the next report waits while one is shown)
        assertFalse(ActHtmlViewerCL.isShown());
    }

    // ------------------------------------------------------------------ contents

    static class Appointment {
        /**
         * One appointment as the report should print it: participants already HTML-encoded and
         * joined, and price as the sum of its services.
         */
        String title, note, participants = "";
        int hour, minute;
        double price;
        List<String> services = new ArrayList<>();
    }

    /** The sample appointments, read from the database the way a user would read them off the calendar. */
    static List<Appointment> appointments(Context c) {
        DatabaseHelper db = new DatabaseHelper(c);
        List<Appointment> list = new ArrayList<>();
        Cursor cur = db.getReadableDatabase().query(c.getString(R.string.db_tbl_appointment), null, null, null, null, null, null);
        while (cur.moveToNext()) {
            Appointment a = new Appointment();
            a.title = cur.getString(cur.getColumnIndex(c.getString(R.string.tc_rsv_title)));
            a.note = cur.getString(cur.getColumnIndex(c.getString(R.string.tc_rsv_note)));
            a.hour = cur.getInt(cur.getColumnIndex(c.getString(R.string.tc_rsv_hour)));
            a.minute = cur.getInt(cur.getColumnIndex(c.getString(R.string.tc_rsv_minute)));
            // persons_list is a comma list of customer row ids. Each becomes "surname name",
            // HTML-encoded and joined by ",<br>", the exact form of the report's participants
            // cell.
            for (String id : cur.getString(cur.getColumnIndex(c.getString(R.string.tc_rsv_persons_list))).split(",")) {
                Cursor u = db.getReadableDatabase().query(c.getString(R.string.db_tbl_user), null, "_id=?", new String[]{id}, null, null, null);
                u.moveToFirst();
                if (!a.participants.isEmpty()) a.participants += ",<br>";
                a.participants += TextUtils.htmlEncode(u.getString(u.getColumnIndex(c.getString(R.string.tc_user_surname)))) + " "
                        + TextUtils.htmlEncode(u.getString(u.getColumnIndex(c.getString(R.string.tc_user_name))));
                u.close();
            }
            // srvcs items start with a service id before a colon, and only that id is used. Empty
            // items are skipped, and each item adds its service's table price once.
            for (String item : cur.getString(cur.getColumnIndex(c.getString(R.string.tc_rsv_srvcs))).split(",")) {
                if (item.isEmpty()) continue;
                Cursor s = db.getReadableDatabase().query(c.getString(R.string.db_tbl_service), null, "_id=?", new String[]{item.split(":")[0]}, null, null, null);
                s.moveToFirst();
                a.services.add(s.getString(s.getColumnIndex(c.getString(R.string.tc_srvc_name))));
                a.price += s.getDouble(s.getColumnIndex(c.getString(R.string.tc_srvc_price)));
                s.close();
            }
            list.add(a);
        }
        cur.close();
        return list;
    }

    /** The reservations table row of an appointment (by its title cell). */
    static String rowOf(String html, String title) {
        // Splits at <tr> and returns the first piece holding a cell that is exactly the encoded
        // title, so a title that is only part of a cell does not match.
        for (String row : html.split("<tr>")) if (row.contains("<td>" + TextUtils.htmlEncode(title) + "</td>")) return row;
        throw new AssertionError("no row for " + title);
    }

    static String total(Context c, double sum) {
        // The bold sum as the report prints it. #.## drops trailing zeros and rounds half-even:
        // 600.0 gives 600, 12.5 gives 12.5 and 0.125 gives 0.12.
        return "&nbsp;<b>" + new java.text.DecimalFormat("#.##").format(sum) + "</b> ";
    }

    @Test
    public void reportContents_appointmentsParticipantsServicesTotalsAndOptions() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        // Saving the folder URI first lets OK write at once, without the folder question.
        new BackupUploader().saveTreeUri(main, pickedFolder());    // folder already chosen, as the app saves it
        SelRsvItems4rptDlg dlg = openReportDialog(main);
        ok(dlg);
        List<Appointment> sample = appointments(dlg);
        assertEquals(24, sample.size());
        String grid = read(new File(htmlDir(dlg), "Rpt_" + day(Calendar.getInstance()) + ".html"));
        double sum = 0;
        // The grid's slot size in minutes, read from the config.
        int slot = Integer.parseInt(ConfigDatabase.getConfigValue(dlg, dlg.getString(R.string.app_cfg_param_time_slot_size)));
        java.util.regex.Matcher first = java.util.regex.Pattern.compile("top: (\\d+)px; left: \\d+px;\">(\\d+):(\\d+)</div>").matcher(grid);
        assertTrue(first.find());                                   // the time axis: first row and its time
        // The first time label on the grid's axis gives a pixel top and a clock time. Rows are
        // counted from 4 px above that label.
        int axisTop = Integer.parseInt(first.group(1)) - 4, axisMinutes = Integer.parseInt(first.group(2)) * 60 + Integer.parseInt(first.group(3));
        for (Appointment a : sample) {
            String row = rowOf(grid, a.title);
            assertTrue(row, row.contains("<td>" + a.participants + "</td>"));
            for (String s : a.services) assertTrue(row, row.contains(TextUtils.htmlEncode(s) + "<br>"));
            assertTrue(row, row.contains("<td>" + TextUtils.htmlEncode(a.note) + "</td>"));
            assertTrue(row, row.contains("<b>" + app.core.DateTimeFormats.formatClock(dlg, a.hour, a.minute) + "</b>"));
            sum += a.price;
            // the grid box of the appointment sits on its time's row
            String label = a.title.length() > 12 ? a.title.substring(0, 10) + "..." : a.title;
            // Each slot is 33 px, and a box sits 2 px below its row. Minutes are divided by the
            // slot size with integer division, so a time inside a slot lands on that slot's row.
            // With the axis at 08:00 and 30-minute slots, 09:15 gives 75 / 30 = 2 rows and a top
            // of axisTop + 68.
            int top = axisTop + (a.hour * 60 + a.minute - axisMinutes) / slot * 33 + 2;
            // The box at that top must be 132 px wide and carry the label. The label is quoted so
            // that dots and other regex signs in a title match literally, and (?s) lets .* cross
            // line breaks.
            assertTrue(a.title + " at " + top, grid.contains("top: " + top + "px; left: ") && grid.matches(
                    "(?s).*top: " + top + "px; left: \\d+px; width: 132px;[^>]*>" + java.util.regex.Pattern.quote(label) + "</div>.*"));
        }
        assertEquals(600.0, sum, 0.001);                            // sample prices: 3 days × (30 + 50+20 + 20+80)
        assertTrue(grid.contains(dlg.getString(R.string.text_SumC)) && grid.contains(total(dlg, sum)));

        // The full report is found by its Reservations_ prefix. It must list every appointment,
        // the same total, every customer's phone number, and the customer and service headings.
        String full = read(htmlDir(dlg).listFiles((d, n) -> n.startsWith("Reservations_"))[0]);
        for (Appointment a : sample) rowOf(full, a.title);
        assertTrue(full.contains(total(dlg, sum)));
        Cursor u = new DatabaseHelper(dlg).getReadableDatabase().query(dlg.getString(R.string.db_tbl_user), null, null, null, null, null, null);
        while (u.moveToNext()) assertTrue(full.contains(TextUtils.htmlEncode(u.getString(u.getColumnIndex(dlg.getString(R.string.tc_user_tel_no))))));
        u.close();
        assertTrue(full.contains(dlg.getString(R.string.text_CustomerC)) && full.contains(dlg.getString(R.string.text_Service)));

        // options: no totals, no participants column, no customers table; the range starts tomorrow
        ((CheckBox) dlg.findViewById(R.id.payments_cb)).setChecked(false);
        ((CheckBox) dlg.findViewById(R.id.rsv_participants_cb)).setChecked(false);
        ((CheckBox) dlg.findViewById(R.id.customers_cb)).setChecked(false);
        // The from date is set to tomorrow through the date picker's result.
        dlg.findViewById(R.id.html_from_btn).performClick();
        Intent pick = shadowOf(dlg).getNextStartedActivity();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        shadowOf(dlg).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("to_year", tomorrow.get(Calendar.YEAR))
                .putExtra("to_month", tomorrow.get(Calendar.MONTH)).putExtra("to_day", tomorrow.get(Calendar.DAY_OF_MONTH)));
        // Old files are removed, so the prefix lookup below finds the new full report, whose name
        // now starts with tomorrow's date; the Rpt file keeps today's date.
        for (File f : htmlDir(dlg).listFiles()) f.delete();
        ok(dlg);
        grid = read(new File(htmlDir(dlg), "Rpt_" + day(Calendar.getInstance()) + ".html"));
        // With the boxes unticked, totals and participants vanish from the grid, including the
        // first appointment's participants text.
        assertFalse(grid.contains(dlg.getString(R.string.text_SumC)));
        assertFalse(grid.contains(dlg.getString(R.string.text_Participants)));
        assertFalse(grid.contains(sample.get(0).participants));
        full = read(htmlDir(dlg).listFiles((d, n) -> n.startsWith("Reservations_" + day(tomorrow)))[0]);
        assertFalse(full.contains(dlg.getString(R.string.text_CustomerC)));
        assertFalse(full.contains("<td>" + sample.get(0).title + "</td>"));    // today's appointments are left out
        // sample.get(8) begins the second block of eight appointments, the step the servant test
        // also uses, and must still be listed.
        rowOf(full, sample.get(8).title);

        // "to" before "from": OK is disabled
        dlg.findViewById(R.id.html_to_btn).performClick();
        // A to date one year back falls before the from date, so OK is disabled at once and no
        // report runs.
        pick = shadowOf(dlg).getNextStartedActivity();
        Calendar today = Calendar.getInstance();
        shadowOf(dlg).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("to_year", today.get(Calendar.YEAR) - 1)
                .putExtra("to_month", today.get(Calendar.MONTH)).putExtra("to_day", today.get(Calendar.DAY_OF_MONTH)));
        assertFalse(dlg.findViewById(R.id.dlg_ok_btn).isEnabled());
    }

    @Test
    public void servantCustomerAndTaskReports() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        List<Appointment> sample = appointments(main);
        DatabaseHelper db = new DatabaseHelper(main);
        String path = ConfigDatabase.getConfigValue(main, main.getString(R.string.app_cfg_param_bcp_path));
        Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
        // The range for the direct report calls runs from now to seven days ahead.
        to.add(Calendar.DAY_OF_MONTH, 7);

        // the servant (group) report, as the search by group writes it: the servant of the second sample appointment
        Cursor c = db.getReadableDatabase().query(main.getString(R.string.db_tbl_appointment), null,
                main.getString(R.string.tc_rsv_title) + "=?", new String[]{sample.get(1).title}, null, null, null);
        c.moveToFirst();
        // The servant is the appointment's grp_id, and the customer is the first id in its persons
        // list.
        long servant = c.getLong(c.getColumnIndex(main.getString(R.string.tc_rsv_grp_id)));
        long customer = Long.parseLong(c.getString(c.getColumnIndex(main.getString(R.string.tc_rsv_persons_list))).split(",")[0]);
        c.close();
        // exportGroupReport writes grp.html into the HTML folder under path and starts the viewer,
        // which is checked below.
        HtmlReports.exportGroupReport(main, db, servant, from, to, path, "grp.html");
        String grp = read(new File(htmlDir(main), "grp.html"));
        // Samples 1, 9 and 17, taken at the step of eight, must each have a row.
        for (int i = 1; i < 24; i += 8) rowOf(grp, sample.get(i).title);   // one per sample day
        // Splitting on the row opening whose cell id is cdt1 gives one piece more than its count,
        // here three appointment rows plus the total row.
        assertEquals(3 + 1, grp.split("<tr><td id=\"cdt1\">").length - 1);   // and the total row
        // The expected total is three times sample 1's service price.
        assertTrue(grp.contains(total(main, 3 * sample.get(1).price)));
        assertEquals(ActHtmlViewerCL.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the customer report, as the search by person writes it
        HtmlReports.exportReservationReport(main, db, customer, from, to, path, "cu.html", "", SearchReservationActivity.MODE_PERSON);
        String cu = read(new File(htmlDir(main), "cu.html"));
        int rows = 0;
        for (Appointment a : sample) {
            // Every appointment whose participants text holds sample 1's first participant must
            // appear. rows > 0 stops the loop from passing when nothing matches.
            if (a.participants.contains(sample.get(1).participants.split(",<br>")[0])) { rowOf(cu, a.title); rows++; }
        }
        assertTrue(rows > 0);

        // the tasks report of the to-do list: open tasks only
        main.findViewById(R.id.hour_btns_topSpare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_tasks).performClick();
        TestApp.idle();
        ToDoTasksActivity tasks = TestApp.startNext(main, ToDoTasksActivity.class).get();
        ToDoTasksTest.tick(tasks, 0);
        // rpt_btn writes the tasks file, under the name from tasksHtml_fileName, into the HTML
        // folder.
        tasks.findViewById(R.id.rpt_btn).performClick();
        String td = read(new File(htmlDir(main), main.getString(R.string.tasksHtml_fileName)));
        String task = main.getString(R.string.text_Task) + "-";
        // The < after each number keeps Task-1 from matching Task-10 and similar titles.
        assertFalse(td.contains(task + "1<"));                      // ticked done
        assertTrue(td.contains(task + "2<") && td.contains(task + "3<") && td.contains(task + "5<"));
        assertFalse(td.contains(task + "4<"));                      // done in the sample data
    }
}
