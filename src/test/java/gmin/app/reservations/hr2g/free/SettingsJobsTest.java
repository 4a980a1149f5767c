/*
 * Robolectric tests run settings-screen jobs from the program's start. openSettings goes from the
 * main calendar through the options dialog into AppConfigActivity. click and clickInDialog idle
 * the main looper after each click, so posted work and started activities settle before any
 * assert. waitUntil polls for background work, while cfg and count read back stored config values
 * and table sizes. SafFolder.QueryShadow is active for every test, and SafFolder.install supplies
 * the document tree used by the backup and restore jobs.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.core.ConfigDatabase;
import app.core.DatabaseBackup;
import app.core.DatabaseHelper;
import app.core.ServantDao;
import app.core.SubscriptionPeriods;
import gmin.app.lib.modcsappcommon.ColorPickersViewCL;
import saf.util.BackupUploader;

/** Jobs P1-P8, each run from the program's start (or from the intent its code reads). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SafFolder.QueryShadow.class)
public class SettingsJobsTest {

    /** Start → main calendar → options dialog → settings. */
    static AppConfigActivity openSettings() throws Exception {
        CsAppMl21Activity main = TestApp.startMain().get();
        // The spare button above the hour buttons opens the options dialog, which holds the
        // settings entry.
        main.findViewById(R.id.hour_btns_topSpare).performClick();
        TestApp.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_settings).performClick();
        TestApp.idle();
        // startNext builds the activity that the main screen has just asked to start.
        return TestApp.startNext(main, AppConfigActivity.class).get();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling after the click runs handlers and dialogs that the click posted.
        TestApp.idle();
    }

    static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        TestApp.idle();
    }

    /** Lets background work (AsyncTask, worker threads) finish while the main looper runs. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The limit is 20 s, polled every 20 ms, and the main looper is idled on each pass so
        // callbacks posted by workers can run. The condition is checked first, so one that already
        // holds returns without idling. One still false after the deadline fails with "timed out".
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            TestApp.idle();
        }
    }

    static String cfg(Activity a, int key) {
        // The config key is the text of the given string resource.
        return ConfigDatabase.getConfigValue(a, a.getString(key));
    }

    static long count(Activity a, String table) {
        // The table name is spliced into the SQL, so it must be a plain table name.
        Cursor c = new DatabaseHelper(a).getReadableDatabase().rawQuery("select count(*) from " + table, null);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    @Test
    public void p1_settingsLoadChangeAndSave() throws Exception {
        AppConfigActivity cfg = openSettings();
        // Before any change, the time-slot button shows the 15-minute label.
        assertEquals(cfg.getString(R.string.text_rsvDur_15min), ((Button) cfg.findViewById(R.id.calTimeslot_btn)).getText());

        // theme: the screen restarts itself under the next theme
        int theme = cfg.getSharedPreferences("athp", 0).getInt("ati", 0);
        // The theme button stores the next theme index in the "athp" prefs and restarts the
        // screen.
        click(cfg, R.id.uiThemeSel_btn);
        // The restart is posted, so 300 ms of looper time pass before checking that the screen is
        // finishing.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(cfg.isFinishing());
        // Indexes wrap modulo 7, so theme 6 goes to 0.
        assertEquals((theme + 1) % 7, cfg.getSharedPreferences("athp", 0).getInt("ati", 0));
        // The restarted screen replaces the finished one for the rest of the test.
        cfg = TestApp.startNext(cfg, AppConfigActivity.class).get();

        // These choices stay on the screen until OK, which is why the slot size still reads "15"
        // just before OK.
        click(cfg, R.id.calTimeslot_btn);
        clickInDialog(R.id.btn_calTimeslot_30min);
        click(cfg, R.id.defaultRsvDur_btn);
        clickInDialog(R.id.btn_rsvDur_45min);
        click(cfg, R.id.deleteAfter_btn);
        clickInDialog(R.id.btn_deleteAfter_1m);
        click(cfg, R.id.rsvBtnLabelMode_btn);
        clickInDialog(R.id.btn_rsvBtnText_grp);
        ((CheckBox) cfg.findViewById(R.id.chk_monday)).setChecked(false);
        ((CheckBox) cfg.findViewById(R.id.chk_sunday)).setChecked(true);
        click(cfg, R.id.from_btn);
        // The picker gets "mg" 30, the 30-minute slot chosen just above.
        Intent picker = shadowOf(cfg).getNextStartedActivityForResult().intent;
        assertEquals(TimePickerDlgAct.class.getName(), picker.getComponent().getClassName());
        assertEquals(30, picker.getIntExtra("mg", 0));
        // The result carries 8 h 5 min, and "svi" names the button it belongs to. OK later stores
        // this as "8:05".
        shadowOf(cfg).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("h", 8).putExtra("m", 5).putExtra("svi", R.id.from_btn));
        click(cfg, R.id.group_select_btn);
        // The group list is the first child of the first child of the dialog's content view.
        ViewGroup groups = (ViewGroup) ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The fifth row is picked, and the final check expects default servant id 5.
        groups.getChildAt(4).performClick();
        TestApp.idle();
        ((EditText) cfg.findViewById(R.id.paymentUnits_et)).setText("EUR");

        // saved at once
        click(cfg, R.id.alertPeriod_btn);
        clickInDialog(R.id.per_5000ms);
        // The alert period is written to config as soon as it is picked, without waiting for OK.
        assertEquals("5000", cfg(cfg, R.string.appCfg_alertPeriodMs));
        click(cfg, R.id.units_btn_iv);
        // The units toggle also saves at once, here as "1".
        assertEquals("1", cfg(cfg, R.string.appCfg_distanceUnit));
        ((CheckBox) cfg.findViewById(R.id.setGridLines_cb)).setChecked(false);
        // Unticking grid lines writes false straight to the app's shared preferences.
        assertFalse(cfg.getSharedPreferences(cfg.getPackageName(), 0).getBoolean(cfg.getString(R.string.shPref_showGridLines), true));
        // Tapping the password field opens a name dialog instead of editing in place.
        click(cfg, R.id.bcp_password_et);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name)).setText("secret");
        clickInDialog(R.id.ok_btn);
        // The backup password is stored in shared preferences, not in the config table.
        assertEquals("secret", cfg.getSharedPreferences(cfg.getPackageName(), 0)
                .getString(cfg.getString(R.string.appBackupPass_shPrefName), ""));

        // the rest is saved by OK
        assertEquals("15", cfg(cfg, R.string.app_cfg_param_time_slot_size));
        // OK saves the held choices and sets RESULT_OK.
        click(cfg, R.id.ok_btn);
        assertEquals(Activity.RESULT_OK, shadowOf(cfg).getResultCode());
        assertEquals("30", cfg(cfg, R.string.app_cfg_param_time_slot_size));
        assertEquals("45", cfg(cfg, R.string.appCfg_defaultRsvDur));
        assertEquals("MONTH", cfg(cfg, R.string.app_cfg_param_keep_days));
        assertEquals("" + cfg.getResources().getInteger(R.integer.OPT_LABEL_USE_GROUP), cfg(cfg, R.string.app_cfg_param_use_as_label));
        assertEquals("7,2,3,4,5,6", cfg(cfg, R.string.app_cfg_param_show_days));
        assertEquals("8:05", cfg(cfg, R.string.app_cfg_param_show_from_hour));
        assertEquals("EUR", cfg(cfg, R.string.appCfg_paymentUnits));
        // The group picked at index 4 became the default servant with _id 5.
        assertEquals(5L, (long) ServantDao.getDefaultServant(cfg, new DatabaseHelper(cfg)).getAsLong("_id"));
    }

    @Test
    public void p2_backupToTheChosenFolder() throws Exception {
        Uri tree = SafFolder.install();
        AppConfigActivity cfg = openSettings();
        // an appointment of yesterday belongs in the full HTML dump written beside the backup
        java.util.Calendar past = java.util.Calendar.getInstance(), today = java.util.Calendar.getInstance();
        past.add(java.util.Calendar.DAY_OF_MONTH, -1);
        ContentValues day = new ContentValues();
        day.put("tc_rsv_year", past.get(java.util.Calendar.YEAR));
        day.put("tc_rsv_month", past.get(java.util.Calendar.MONTH));
        day.put("tc_rsv_day", past.get(java.util.Calendar.DAY_OF_MONTH));
        // Moving the appointment titled "Title0" to yesterday shows that the HTML dump also holds
        // past entries.
        new DatabaseHelper(cfg).getWritableDatabase().update("db_tbl_appointment", day, "tc_rsv_title=?", new String[]{"Title0"});
        click(cfg, R.id.bcp_btn);
        // no folder yet: the app explains, then opens the host's folder picker
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        Intent pick = shadowOf(cfg).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Returning the tree URI lets the backup go on to run in the background.
        shadowOf(cfg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        AppConfigActivity screen = cfg;
        // The progress overlay hides when the background backup ends.
        waitUntil(() -> screen.findViewById(R.id.running_circle_progress_rl).getVisibility() == View.GONE);

        String[] zips = SafFolder.folder().list((d, n) -> n.endsWith(cfg.getString(R.string.text_bcp_zipFileSuffix)));
        // Exactly one file with the backup suffix must be in the chosen folder.
        assertEquals(1, zips.length);
        File local = new File(cfg(cfg, R.string.app_cfg_param_bcp_path), zips[0]);
        assertFalse("the local copy is moved into the folder", local.exists());
        // The chosen tree is remembered for later backups and restores.
        assertEquals(tree.toString(), new BackupUploader().getSavedUri(cfg).toString());
        // The dump is named after today's date, for example Reservations_20240131.html for a year,
        // month and day of 2024, 01 and 31.
        File dump = new File(SafFolder.folder(), String.format("Reservations_%tY%tm%td.html", today, today, today));
        assertTrue(new String(Files.readAllBytes(dump.toPath()), "UTF-8").contains("<td>Title0</td>"));

        Dialog result = ShadowDialog.getLatestDialog();
        // The result dialog shows the backup's place as "/Backup/" plus the zip name.
        assertEquals("/Backup/" + zips[0], ((TextView) result.findViewById(R.id.alert_text1)).getText().toString());
        result.findViewById(R.id.share_btn).performClick();
        // Sharing goes through a chooser, so the real ACTION_SEND is its EXTRA_INTENT.
        Intent send = shadowOf(cfg).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only last path segments are compared, because the shared URI and the folder's document
        // URI can differ in their authority.
        assertEquals(SafFolder.document(zips[0]).getLastPathSegment(),
                ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }

    @Test
    public void p3_restoreFromAPickedBackup() throws Exception {
        Uri tree = SafFolder.install();
        AppConfigActivity cfg = openSettings();
        // The tree is saved beforehand so that the restore picker opens in it.
        new BackupUploader().saveTreeUri(cfg, new Intent().setData(tree));
        DatabaseHelper db = new DatabaseHelper(cfg);
        // createBackup returns the path of the zip, and only its name is needed to address it in
        // the folder.
        String zip = new File(DatabaseBackup.createBackup(cfg(cfg, R.string.app_cfg_param_bcp_path), cfg, db)).getName();
        // Counts are taken before both tables are emptied, so the restore must bring back the same
        // numbers.
        long appointments = count(cfg, "db_tbl_appointment"), customers = count(cfg, "db_tbl_user");
        db.getWritableDatabase().delete("db_tbl_appointment", null, null);
        db.getWritableDatabase().delete("db_tbl_user", null, null);

        click(cfg, R.id.rst_btn);
        Intent pick = shadowOf(cfg).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picker starts in the saved tree through EXTRA_INITIAL_URI.
        assertEquals(tree, pick.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        shadowOf(cfg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(SafFolder.document(zip)));
        AppConfigActivity screen = cfg;
        waitUntil(() -> screen.findViewById(R.id.running_circle_progress_rl).getVisibility() == View.GONE);
        // When done, the status line shows the OK text.
        assertEquals(cfg.getString(R.string.text_ok), ((TextView) cfg.findViewById(R.id.progress_spinner_tv)).getText());
        assertEquals(appointments, count(cfg, "db_tbl_appointment"));
        assertEquals(customers, count(cfg, "db_tbl_user"));

        // the screen restarts itself as restored
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // 400 ms of looper time lets the posted restart finish the screen.
        assertTrue(cfg.isFinishing());
        Intent restart = shadowOf(cfg).getNextStartedActivity();
        // The restart intent carries "rst" = 1.
        assertEquals(1, restart.getIntExtra("rst", 0));
        // The restarted screen must be able to start from that intent.
        Robolectric.buildActivity(AppConfigActivity.class, restart).setup();
    }

    @Test
    public void p4_purchaseScreenStaysUnpaidWithoutBilling() throws Exception {
        AppConfigActivity cfg = openSettings();
        click(cfg, R.id.paid_info_btn);
        PurchaseProdAct shop = TestApp.startNext(cfg, PurchaseProdAct.class).get();
        // Without billing in the test, no product rows appear.
        assertEquals(0, ((LinearLayout) shop.findViewById(R.id.sku_list)).getChildCount());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.running_circle_progress_rl).getVisibility());
        // no product rows after 5 s: the screen reloads itself
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(shop.isFinishing());
        Intent reload = shadowOf(shop).getNextStartedActivity();
        assertEquals(PurchaseProdAct.class.getName(), reload.getComponent().getClassName());
        // The reload targets the same screen with "rst" = 1.
        assertEquals(1, reload.getIntExtra("rst", 0));
        // No product key may be stored as bought, so both licence checks stay false.
        for (String sku : new SubscriptionPeriods().getAllKeys())
            assertFalse(shop.getSharedPreferences(shop.getPackageName(), 0).contains(sku));
        assertFalse(SubscriptionPeriods.isLicensed(shop));
        assertFalse(SubscriptionPeriods.isWebcalActive(shop));
    }

    /**
     * Rows without a content description are skipped. Each other row's description is its file
     * path.
     */
    static List<String> rowPaths(FileManagerActivity fm) {
        List<String> paths = new ArrayList<>();
        LinearLayout rows = fm.findViewById(R.id.data_rows);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).getContentDescription() != null) paths.add(rows.getChildAt(i).getContentDescription().toString());
        return paths;
    }

    static View row(FileManagerActivity fm, File f) {
        LinearLayout rows = fm.findViewById(R.id.data_rows);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (f.getPath().equals("" + rows.getChildAt(i).getContentDescription())) return rows.getChildAt(i);
        // An AssertionError is thrown when no row matches the file.
        throw new AssertionError("no row for " + f);
    }

    @Test
    public void p5_fileManagerBrowsesPicksViewsSharesDeletesAndMakesFolders() throws Exception {
        AppConfigActivity cfg = openSettings();
        File dir = new File(cfg(cfg, R.string.app_cfg_param_bcp_path));
        File sub = new File(dir, "sub"), zip = new File(dir, "a.zip"), html = new File(dir, "r.html");
        sub.mkdirs();
        Files.write(zip.toPath(), "zip".getBytes());
        Files.write(html.toPath(), "<b>report</b>".getBytes());
        String pathKey = cfg.getString(R.string.app_cfg_param_bcp_path);
        // The folder to open is passed under the same config key that holds the backup path.
        Intent start = new Intent(cfg, FileManagerActivity.class).putExtra(pathKey, dir.getPath());
        FileManagerActivity fm = Robolectric.buildActivity(FileManagerActivity.class, start).setup().get();
        // The parent directory appears as a row of its own, the way up.
        assertTrue(rowPaths(fm).containsAll(List.of(sub.getPath(), zip.getPath(), html.getPath(), dir.getParent())));

        row(fm, sub).performClick();
        // fm_path's content description holds the directory being shown.
        assertEquals(sub.getPath(), fm.findViewById(R.id.fm_path).getContentDescription());
        // Inside sub, the row leading up has dir's path, so row(fm, dir) finds it.
        row(fm, dir).performClick(); // ".." of sub
        assertEquals(dir.getPath(), fm.findViewById(R.id.fm_path).getContentDescription());

        // A long click opens the action dialog for that file.
        row(fm, html).performLongClick();
        clickInDialog(R.id.view_btn);
        Intent view = shadowOf(fm).getNextStartedActivity();
        assertEquals(ActHtmlViewer.class.getName(), view.getComponent().getClassName());
        // The viewer receives the file path under "fp".
        assertEquals(html.getPath(), view.getStringExtra("fp"));
        Robolectric.buildActivity(ActHtmlViewer.class, view).setup();

        row(fm, zip).performLongClick();
        clickInDialog(R.id.share_btn);
        Intent send = shadowOf(fm).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The stream is a content URI under the app's provider authority, the package name plus
        // ".provider".
        assertEquals(fm.getPackageName() + ".provider", stream.getAuthority());
        // Reading it back through the content resolver returns the file's bytes, "zip".
        assertEquals("zip", new String(fm.getContentResolver().openInputStream(stream).readAllBytes()));

        row(fm, html).performLongClick();
        clickInDialog(R.id.delete_btn);
        // Delete asks for confirmation, and OK removes both the file and its row.
        clickInDialog(R.id.ok_btn);
        assertFalse(html.exists());
        assertFalse(rowPaths(fm).contains(html.getPath()));

        click(fm, R.id.ok_btn);
        // OK in browse mode returns the directory being shown.
        assertEquals(dir.getPath(), shadowOf(fm).getResultIntent().getStringExtra(pathKey));

        // pick mode: only files with the suffix, a tap returns the file
        Intent pickStart = new Intent(start).putExtra("md", FileManagerActivity.pickMode).putExtra("sf", ".zip");
        // In pick mode, with "md" set to pickMode and "sf" set to ".zip", the add button is
        // hidden.
        FileManagerActivity picker = Robolectric.buildActivity(FileManagerActivity.class, pickStart).setup().get();
        assertEquals(View.GONE, picker.findViewById(R.id.add_btn).getVisibility());
        // A tap on a matching file returns it with RESULT_OK.
        row(picker, zip).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(zip.getPath(), shadowOf(picker).getResultIntent().getStringExtra(pathKey));

        // new folder: offered where the shared storage is writable (before Android 10)
        int sdk = Build.VERSION.SDK_INT;
        try {
            // SDK_INT is forced to P with mounted storage and the write permission, the case in
            // which the add button is offered.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(fm.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            FileManagerActivity shared = Robolectric.buildActivity(FileManagerActivity.class, start).setup().get();
            click(shared, R.id.add_btn);
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name)).setText("new");
            clickInDialog(R.id.ok_btn);
            // The new folder is created on disk and listed at once.
            assertTrue(new File(dir, "new").isDirectory());
            assertTrue(rowPaths(shared).contains(new File(dir, "new").getPath()));
        } finally {
            // SDK_INT is put back so the forced value does not carry into other tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void p6_diskSpaceAndTileCacheErase() throws Exception {
        AppConfigActivity cfg = openSettings();
        File tiles = new File(AppStorage.getTilesPath(cfg), "tiles");
        File tile = new File(tiles, "Mapnik/3/1/2.tile");
        tile.getParentFile().mkdirs();
        // A 3000-byte tile under the tiles directory gives a known cache size.
        Files.write(tile.toPath(), new byte[3000]);
        click(cfg, R.id.mem_mgr_btn);
        DiskSpaceInfoAct disk = TestApp.startNext(cfg, DiskSpaceInfoAct.class).get();
        assertTrue(((TableLayout) disk.findViewById(R.id.freememTbl_tl)).getChildCount() > 0);
        // The shown tiles path ends in "/osmdroid/tiles".
        assertTrue(((TextView) disk.findViewById(R.id.tilesDirPath_lbl)).getText().toString().endsWith("/osmdroid/tiles"));
        TextView size = disk.findViewById(R.id.tempBufferSize_tv);

        // Opening the screen starts the service with action "AGS". Robolectric does not run
        // started services, so the test runs it by hand below.
        Intent measure = shadowOf(disk.getApplication()).getNextStartedService();
        assertEquals("AGS", measure.getAction());
        Robolectric.buildIntentService(ClearMapCacheService.class, measure).create().handleIntent();
        waitUntil(() -> size.getVisibility() == View.VISIBLE);
        // The size shown is 3000 bytes formatted for the screen's locale.
        assertEquals(android.text.format.Formatter.formatFileSize(disk, 3000), size.getText().toString());

        click(disk, R.id.eraseBuffer_btn);
        Intent erase = shadowOf(disk.getApplication()).getNextStartedService();
        // The erase button starts the service with action "AER".
        assertEquals("AER", erase.getAction());
        Robolectric.buildIntentService(ClearMapCacheService.class, erase).create().handleIntent();
        waitUntil(() -> size.getVisibility() == View.VISIBLE);
        assertEquals("0 B", size.getText().toString());
        assertFalse(tile.exists());
        // Erasing removes the tiles but keeps the tiles directory.
        assertTrue(tiles.isDirectory());
    }

    @Test
    public void p7_colourPickerReportsThePickedColourToItsOwner() throws Exception {
        // A plain activity is enough to host the picker view.
        Activity owner = Robolectric.buildActivity(Activity.class).setup().get();
        ColorPickersViewCL picker = new ColorPickersViewCL(owner, null);
        List<Message> laidOut = new ArrayList<>(), picked = new ArrayList<>();
        // Message.obtain(m) copies each message, so a message reused after the callback cannot
        // change what was recorded.
        picker.setLayoutCallback(m -> laidOut.add(Message.obtain(m)));
        picker.setSelectionCallback(m -> picked.add(Message.obtain(m)));
        // Drawing into a 400 × 1000 bitmap lays the view out, which reports exactly once through
        // the layout callback.
        picker.draw(new Canvas(Bitmap.createBitmap(400, 1000, Bitmap.Config.ARGB_8888)));
        TestApp.idle();
        assertEquals(1, laidOut.size());

        // portrait layout of a 400 x 1000 view: the hue bar is the lowest bar; touch it at two places
        long t = SystemClock.uptimeMillis();
        // Both touches are at y 900, on the hue bar, at x 150 and x 250.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 150, 900, 0));
        TestApp.idle();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 250, 900, 0));
        TestApp.idle();
        assertEquals(2, picked.size());
        ContentValues first = (ContentValues) picked.get(0).obj, second = (ContentValues) picked.get(1).obj;
        // The current selection equals the last one reported.
        assertEquals(picker.getCurrentSelection(), second);
        // The two places on the bar give different "h" values.
        assertFalse(first.getAsInteger("h").equals(second.getAsInteger("h")));
    }

    @Test
    public void p8_groupMenuItemsSavesTheChoices() throws Exception {
        AppConfigActivity cfg = openSettings();
        click(cfg, R.id.enable_groups_btn);
        ActGroupMenuItems items = TestApp.startNext(cfg, ActGroupMenuItems.class).get();
        LinearLayout rows = items.findViewById(R.id.data_rows);
        // There is one checkbox row per servant.
        assertEquals(count(cfg, "db_tbl_servant"), rows.getChildCount());
        CheckBox first = (CheckBox) rows.getChildAt(0);
        // The first servant starts out available.
        assertTrue(first.isChecked());
        first.setChecked(false);
        click(items, R.id.ok_btn);
        assertEquals(Activity.RESULT_OK, shadowOf(items).getResultCode());
        Cursor c = new DatabaseHelper(cfg).getReadableDatabase().rawQuery(
                "select count(*) from db_tbl_servant where tc_servant_available = 0", null);
        c.moveToFirst();
        // After the first row is unticked and OK is pressed, exactly one servant is stored as
        // unavailable.
        assertEquals(1, c.getInt(0));
        c.close();
    }
}
