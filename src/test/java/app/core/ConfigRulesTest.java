/*
 * Exercises configuration rules against a running app under Robolectric. The database backup zip
 * is created, inspected and restored, and the restore must roll back when the password is wrong or
 * the file is not a backup. Licence periods are checked per product against purchase times kept in
 * shared preferences. PermissionHelper's permission groups are compared with the requests the
 * shadow activity records. The backup tests snapshot every backed-up table as text before and
 * after, so a difference in any single row fails the comparison.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.TestApp;

/** Rules under P2-P4: backup file round trip and rollback, licence periods, permission groups. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {
    /**
     * The tables the backup round trip compares. tbl_reminder is not among them: after a restore
     * its rows are checked only by count.
     */
    static final String[] TABLES = {"db_tbl_config", "db_tbl_servant", "db_tbl_user", "db_tbl_appointment",
            "db_tbl_cuphoto", "db_tbl_todotask", "db_tbl_service", "db_tbl_history"};
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000. It is a long, so products such as
     * 366 × DAY, about 31.6 billion, do not overflow int.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /** Every row of every backed-up table, as text. */
    static Map<String, List<String>> rows(DatabaseHelper db) {
        // Keyed by table name in sorted order, so a failing comparison prints the tables in a
        // stable order.
        Map<String, List<String>> all = new TreeMap<>();
        for (String t : TABLES) {
            List<String> rows = new ArrayList<>();
            // Ordering by the first column makes the row order repeatable, so a restore that
            // reinserts rows in another order still compares equal.
            Cursor c = db.getReadableDatabase().rawQuery("select * from " + t + " order by 1", null);
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // Each row becomes name=value pairs, each ending in ';', for example
                // "_id=1;tc_hist_title=done;".
                for (int i = 0; i < c.getColumnCount(); i++) row.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(';');
                rows.add(row.toString());
            }
            c.close();
            all.put(t, rows);
        }
        return all;
    }

    static void wipe(DatabaseHelper db) {
        // Empties every backed-up table except db_tbl_config. The config rows stay, and one of
        // them is changed on the next line.
        for (String t : TABLES) if (!t.equals("db_tbl_config")) db.getWritableDatabase().delete(t, null, null);
        // Setting the slot size to 60 lets the comparison show a restore that skipped the config
        // table, whenever the backed-up value differs.
        db.getWritableDatabase().execSQL("update db_tbl_config set tc_cfg_param_value = '60' where tc_cfg_param_name = 'app_cfg_param_time_slot_size'");
        // Removes every reminder, so the count check after the restore shows that they were
        // rebuilt.
        db.getWritableDatabase().delete("tbl_reminder", null, null);
    }

    static void setPassword(Activity a, String pass) {
        // commit writes synchronously, so the next backup or restore call reads the new password.
        // The preferences file is the one named after the package.
        a.getSharedPreferences(a.getPackageName(), 0).edit().putString(a.getString(R.string.appBackupPass_shPrefName), pass).commit();
    }

    @Test
    public void backupRoundTripRestoresEveryTableAndThePhotos() throws Exception {
        Activity act = TestApp.startMain().get();
        DatabaseHelper db = new DatabaseHelper(act);
        String dir = ConfigDatabase.getConfigValue(act, act.getString(R.string.app_cfg_param_bcp_path));
        // Markup characters here, and a newline in the history row below, check that text values
        // come back unchanged through the data file.
        db.getWritableDatabase().execSQL("insert into db_tbl_cuphoto(tc_cuphoto_cuId, tc_cuphoto_fname, tc_cuphoto_title, tc_cuphoto_descr) values (2, 'p1.jpg', 'front', 'a <b> & c')");
        db.getWritableDatabase().execSQL("insert into db_tbl_history(tc_hist_complete_ts, tc_hist_title, tc_hist_desc, tc_hist_rsv_paymentTotal, tc_hist_rsv_adults_cnt) values (1234, 'done', 'line1\nline2', 12.5, 2)");
        // A photo inside the backup folder's photo directory and an HTML report next to it must
        // both travel through the zip.
        File photo = new File(dir, act.getString(R.string.photo_dir) + "/p1.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), "jpeg".getBytes());
        new File(dir, "HTML").mkdirs();
        Files.write(new File(dir, "HTML/report.html").toPath(), "<html/>".getBytes());
        setPassword(act, "pw");
        Map<String, List<String>> before = rows(db);

        // createBackup returns the path of the zip it wrote.
        File zip = new File(DatabaseBackup.createBackup(dir, act, db));
        String dataFile = act.getString(R.string.text_bcp_DbDataFileName);
        assertFalse("the data file is only inside the zip", new File(dir, dataFile).exists());
        try (ZipFile z = new ZipFile(zip)) {
            for (String name : new String[] {dataFile, "info.dat", act.getString(R.string.photo_dir) + "/p1.jpg", "HTML/report.html"})
                assertTrue(name, z.getEntry(name) != null);
            ZipEntry data = z.getEntry(dataFile);
            // Read as ISO-8859-1 so that every byte maps to exactly one character, and a search
            // over encrypted bytes cannot fail on an invalid encoding.
            String raw = new String(z.getInputStream(data).readAllBytes(), StandardCharsets.ISO_8859_1);
            // Neither marker string may appear in plain form in the data entry, which shows that
            // its content is not stored readable.
            assertFalse("encrypted", raw.contains(DatabaseBackup.encodeBase64("hrflb")) || raw.contains("<dr="));
        }

        // Wiping the tables and deleting the photo leaves nothing the restore could match by
        // accident.
        wipe(db);
        photo.delete();
        // The restore reads the zip through its file Uri and returns true only when it succeeded.
        assertTrue(DatabaseBackup.restoreBackup(false, BackupRestorer.currentVersion, Uri.fromFile(zip), act, db));
        assertEquals(before, rows(db));
        assertEquals("jpeg", new String(Files.readAllBytes(photo.toPath())));
        // After a restore, neither the extracted data file nor info.dat is left in the backup
        // folder.
        assertFalse(new File(dir, dataFile).exists());
        assertFalse(new File(dir, "info.dat").exists());
        Cursor c = db.getReadableDatabase().rawQuery("select count(*) from tbl_reminder", null);
        c.moveToFirst();
        assertTrue("reminders rebuilt", c.getInt(0) > 0);
        c.close();
    }

    @Test
    public void wrongPasswordFailsTheRestoreAndRollsBack() throws Exception {
        Activity act = TestApp.startMain().get();
        DatabaseHelper db = new DatabaseHelper(act);
        String dir = ConfigDatabase.getConfigValue(act, act.getString(R.string.app_cfg_param_bcp_path));
        setPassword(act, "right password");
        // Snapshot of the state the backup will hold.
        Map<String, List<String>> backedUp = rows(db);
        Uri zip = Uri.fromFile(new File(DatabaseBackup.createBackup(dir, act, db)));
        // Removing user 1 after the backup makes the current state differ from the backup, so a
        // restore that ran would show in the comparison.
        db.getWritableDatabase().delete("db_tbl_user", "_id = 1", null);
        Map<String, List<String>> current = rows(db);

        setPassword(act, "wrong password");
        // With the wrong password the restore returns false, and every table stays exactly as it
        // was before the call.
        assertFalse(DatabaseBackup.restoreBackup(false, BackupRestorer.currentVersion, zip, act, db));
        assertEquals(current, rows(db));
        // An empty password is refused in the same way, again with nothing changed.
        setPassword(act, "");
        assertFalse(DatabaseBackup.restoreBackup(false, BackupRestorer.currentVersion, zip, act, db));
        assertEquals(current, rows(db));

        setPassword(act, "right password");
        // With the right password, the deleted user comes back and the tables match the snapshot
        // taken at backup time.
        assertTrue(DatabaseBackup.restoreBackup(false, BackupRestorer.currentVersion, zip, act, db));
        assertEquals(backedUp, rows(db));
        // a file that is not a backup (no info.dat) is refused before anything is touched
        File notBackup = new File(dir, "other.zip");
        // Plain text under a .zip name, not an archive at all.
        Files.write(notBackup.toPath(), "not a zip".getBytes());
        assertFalse(DatabaseBackup.restoreBackup(false, BackupRestorer.currentVersion, Uri.fromFile(notBackup), act, db));
        assertEquals(backedUp, rows(db));
    }

    @Test
    public void licencePeriodsPerProduct() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        SubscriptionPeriods periods = new SubscriptionPeriods();
        Map<String, Integer> days = new HashMap<>();
        // Days after purchase at which each product must already count as expired. For example,
        // adb.100 maps to 101, so it still runs at 100 days and is over at 102.
        days.put("adb.100", 101);
        days.put("adb.180", 183);
        days.put("webcal.30", 32);
        days.put("webcal.100", 100);
        days.put("webcal.180", 183);
        days.put("webcal.360", 366);
        days.put("ntbcp.180", 183);
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Integer> e : days.entrySet()) {
            // running lies one day inside that bound and over lies one day past it. For webcal.30
            // (32 days), running is 31 days ago and over is 33 days ago.
            long running = now - (e.getValue() - 1) * DAY, over = now - (e.getValue() + 1) * DAY;
            assertFalse(e.getKey(), periods.isExpired(e.getKey(), running));
            assertTrue(e.getKey(), periods.isExpired(e.getKey(), over));
            assertNotEquals(e.getKey(), "", SubscriptionPeriods.getExpiryText(act, e.getKey(), running));
            // The expiry text is non-empty while the period runs and empty once it is over.
            assertEquals(e.getKey(), "", SubscriptionPeriods.getExpiryText(act, e.getKey(), over));
        }
        // An unknown product and the empty key both count as expired, even for a purchase a day
        // old or made right now.
        assertTrue(periods.isExpired("unknown", now - DAY));
        assertTrue(periods.isExpired("", now));
        // getAllKeys lists six products in this order. ntbcp.180 has a period above but is not
        // among them.
        assertArrayEquals(new String[] {"adb.100", "adb.180", "webcal.30", "webcal.100", "webcal.180", "webcal.360"},
                periods.getAllKeys().toArray());

        // the licence checks read the purchase times PurchaseProdAct saves (pref = product id)
        SharedPreferences sp = act.getSharedPreferences(act.getPackageName(), 0);
        assertFalse(SubscriptionPeriods.isLicensed(act));
        assertFalse(SubscriptionPeriods.isWebcalActive(act));
        assertTrue("trial not used yet", SubscriptionPeriods.isTrialAvailable(act));
        // A stored value under this key makes isTrialAvailable false while no licence is running.
        sp.edit().putLong(act.getString(R.string.FCMRC_CMTX_7012), 1).commit();
        assertFalse(SubscriptionPeriods.isTrialAvailable(act));
        // Purchases 102 and 33 days old are past their periods of 101 and 32 days, so neither a
        // licence nor webcal counts.
        sp.edit().putLong("adb.100", now - 102 * DAY).putLong("webcal.30", now - 33 * DAY).commit();
        assertFalse(SubscriptionPeriods.isLicensed(act));
        assertFalse(SubscriptionPeriods.isWebcalActive(act));
        // adb.180 bought 100 days ago runs until day 183, and webcal.360 bought 300 days ago runs
        // until day 366, so both are active. With a running licence, the trial reads as available
        // again despite the stored key.
        sp.edit().putLong("adb.180", now - 100 * DAY).putLong("webcal.360", now - 300 * DAY).commit();
        assertTrue(SubscriptionPeriods.isLicensed(act));
        assertTrue(SubscriptionPeriods.isTrialAvailable(act));
        assertTrue(SubscriptionPeriods.isWebcalActive(act));
    }

    @Test
    public void permissionGroups() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(act);
        // Each row holds a permission group number, the request code PermissionHelper must use,
        // and the exact permission array it must ask for, in order. Only group 5 uses 3893.
        Object[][] groups = {
                {1, 3892, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}},
                {2, 3892, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}},
                {3, 3892, new String[] {Manifest.permission.CAMERA}},
                {4, 3892, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}},
                {5, 3893, new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE}},
                {9, 3892, PermissionHelper.allPermissions},
        };
        for (Object[] g : groups) {
            // true means a request was issued, and the shadow keeps it as the last requested
            // permission.
            assertTrue(PermissionHelper.requestPermissions(act, new Handler(), (Integer) g[0]));
            assertEquals(g[1], shadow.getLastRequestedPermission().requestCode);
            assertArrayEquals(String.valueOf(g[0]), (String[]) g[2], shadow.getLastRequestedPermission().requestedPermissions);
        }
        // Grants both contacts permissions among others, so a fresh activity has nothing left to
        // ask for in group 1.
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.VIBRATE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK);
        // A new activity starts with no recorded request, so the null below shows that neither
        // call asked for anything.
        Activity again = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse("granted: nothing to ask", PermissionHelper.requestPermissions(again, new Handler(), 1));
        assertFalse("storage is not asked for on this Android", PermissionHelper.requestPermissions(again, new Handler(), 0));
        assertEquals(null, shadowOf(again).getLastRequestedPermission());

        String[] asked = {Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE};
        int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // For code 3893, one denied permission gives 1. For 3892 with everything granted, the
        // result is 0.
        assertEquals(1, PermissionHelper.onRequestPermissionsResult(act, new Handler(), 3893, asked, denied));
        assertEquals(0, PermissionHelper.onRequestPermissionsResult(act, new Handler(), 3892, asked, granted));
        assertEquals("not the helper's request", 0, PermissionHelper.onRequestPermissionsResult(act, new Handler(), 77, asked, denied));
    }
}
