/*
 * Drives the app's Bluetooth sync screen under Robolectric while the test itself plays the paired
 * device over the shadow RFCOMM socket, and checks the packet layout produced by CacheUtils and
 * ChunkEncoder. start reaches the settings screen from the main calendar. openSync then opens the
 * sync screen, connects it to the bonded peer and wires fromApp, toApp and appIn to that socket's
 * shadow streams. The helpers send, write, next, receiveFile and sendFile exchange 9-byte headers
 * and file chunks with the app, and tables snapshots the database so runs can be compared. Every
 * wait polls against a 20-second deadline because the app reads and writes on its own thread.
 */
package gmin.app.reservations.hr2g.free.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Base64;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.core.BackupRestorer;
import app.core.ConfigDatabase;
import app.core.DatabaseHelper;
import gmin.app.reservations.hr2g.free.AppConfigActivity;
import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.TestApp;
import transfer.CacheUtils;
import transfer.ChunkEncoder;

/**
 * Job W4: Bluetooth sync from the settings screen's sync button. The other device is played over the
 * socket Robolectric hands out (its streams are the other side's), with the app's own packet classes.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSyncTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private CsAppMl21Activity main;
    private AppConfigActivity settings;
    private BluetoothDevice peer;
    /**
     * What the app writes to the socket, read here as the other device; each openSync replaces it,
     * so it always belongs to the latest sync screen.
     */
    private DataInputStream fromApp;
    /**
     * Feeds bytes into the app's socket input stream, as if the other device had sent them.
     */
    private OutputStream toApp;
    /**
     * The app's end of that input stream; write polls its available() to see when the app has
     * taken a packet.
     */
    private InputStream appIn;
    /**
     * A photo under the configured backup path's photo directory; the first test writes it,
     * deletes it and expects the mirror to bring it back.
     */
    private File photo;

    /**
     * Each test starts from the main calendar with the Bluetooth permissions granted, the adapter
     * on and one bonded device named peer, then reaches the settings screen through the options
     * dialog, as a user would.
     */
    @Before
    public void start() throws Exception {
        main = TestApp.startMain().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        peer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(peer).setName("peer");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(peer)));
        photo = new File(ConfigDatabase.getConfigValue(ctx, ctx.getString(R.string.app_cfg_param_bcp_path)),
                ctx.getString(R.string.photo_dir) + "/p1.jpg");
        // The spare hour button opens the options dialog, and its settings entry starts
        // AppConfigActivity.
        main.findViewById(R.id.hour_btns_topSpare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.app_opt_settings).performClick();
        TestApp.idle();
        settings = TestApp.startNext(main, AppConfigActivity.class).get();
    }

    @Test
    public void syncSendsThisDevicesDataAndMirrorsTheOtherDevicesData() throws Exception {
        byte[] photoBytes = new byte[2500]; // more than two chunks
        new Random(7).nextBytes(photoBytes);
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), photoBytes);
        // Snapshot of this device's data before any sync; the mirror in the second half must
        // restore exactly this.
        TreeMap<String, List<String>> sent = tables();
        File peerDir = Files.createTempDirectory("peer").toFile();

        // the other device asks for this device's data: the backup file, then the photos
        ActivityController<BTmainActivity> sync = openSync();
        // Type 2 asks the app for its data; the app answers with type 3 and then sends its backup
        // file as a header plus chunks.
        send(2, 0);
        assertEquals(3, next()[0]);
        File backup = receiveFile(peerDir);
        // After the backup is sent, the app shows its wait message until the other device reports
        // the restore with 9.
        shows(sync, R.string.text_databaseUpdateWaitResult);
        send(9, 0); // the other device has restored it
        // After 10 the app sends its photo as a file, then 11 ends the exchange and the screen
        // finishes with RESULT_OK.
        assertEquals(10, next()[0]);
        assertArrayEquals(photoBytes, Files.readAllBytes(receiveFile(peerDir).toPath()));
        assertEquals(11, next()[0]);
        closed(sync);

        // this device's data changes; then it asks for the other device's data (the same data set)
        SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
        db.delete(ctx.getString(R.string.db_tbl_appointment), null, null);
        db.delete(ctx.getString(R.string.db_tbl_user), null, null);
        db.close();
        photo.delete();
        assertNotEquals(sent, tables());

        sync = openSync();
        assertTrue(sync.get().findViewById(R.id.req_mirror_btn).isEnabled()); // connected to the device
        sync.get().findViewById(R.id.req_mirror_btn).performClick();
        // Pressing mirror makes the app send the request (2); the test now answers as the sender:
        // 3, the backup file received earlier, then it waits for the app's 9 after the restore.
        assertEquals(2, next()[0]);
        send(3, 0);
        sendFile(backup.getPath());
        assertEquals(9, next()[0]);
        // Here 10 carries the value 1 and is followed by the single photo file, sent from where
        // receiveFile stored it; 11 ends the exchange.
        send(10, 1);
        sendFile(new File(peerDir, "p1.jpg").getPath());
        send(11, 0);
        closed(sync);
        assertEquals(sent, tables());
        assertArrayEquals(photoBytes, Files.readAllBytes(photo.toPath()));
        // A successful mirror stores a positive last-sync time in the config table; tables()
        // leaves that row out, so it does not break the equality above.
        assertTrue(Long.parseLong(ConfigDatabase.getConfigValue(ctx, ctx.getString(R.string.app_cfg_param_lastSyncTs))) > 0);
    }

    @Test
    public void packetsCarryA9ByteBigEndianHeaderAndFileChunksFitTheReceiversBuffer() throws Exception {
        byte[] p = new byte[CacheUtils.HEADER_SIZE];
        CacheUtils.putType((byte) 5, p);
        CacheUtils.putValue(0x0102030405060708L, p);
        // Byte 0 is the type and bytes 1 to 8 the value, most significant first, so
        // 0x0102030405060708 lays out as 1, 2, ..., 8.
        assertArrayEquals(new byte[] {5, 1, 2, 3, 4, 5, 6, 7, 8}, p);
        assertEquals(5, CacheUtils.readType(p));
        assertEquals(0x0102030405060708L, CacheUtils.readLength(p));
        // The value is a full long: 5,000,000,000 needs 33 bits and still reads back unchanged.
        CacheUtils.putValue(5_000_000_000L, p); // a size past 4 GB
        assertEquals(5_000_000_000L, CacheUtils.readLength(p));

        File f = File.createTempFile("photo", ".jpg");
        Files.write(f.toPath(), new byte[2500]);
        ChunkEncoder tx = new ChunkEncoder();
        tx.openFile(f.getPath());
        // The header packet is type 5 with the file size as its value, followed by the Base64 of
        // the file name without line wraps.
        byte[] h = tx.readHeader();
        assertEquals(5, h[0]);
        assertEquals(2500, CacheUtils.readLength(h));
        assertEquals(f.getName(), new String(Base64.decode(Arrays.copyOfRange(h, 9, h.length), Base64.NO_WRAP)));
        int chunks = 0;
        for (byte[] c; (c = tx.readChunk()) != null; chunks++) {
            assertEquals(6, c[0]);
            // Each chunk is type 6, and its value is the payload length, that is, the packet
            // length minus the 9 header bytes.
            assertEquals(c.length - 9, CacheUtils.readLength(c));
            assertTrue(c.length <= 1024); // the receiver reads one packet into a 1024-byte buffer
        }
        // With every packet at most 1024 bytes, a chunk carries at most 1015 payload bytes, so
        // 2500 bytes need at least 3 chunks, since 2 × 1015 = 2030 < 2500; getBytesSent counts
        // payload only.
        assertTrue(chunks > 2);
        assertEquals(2500, tx.getBytesSent());
    }

    @Test
    public void aTransferBrokenMidFileLeavesTheReceiversDataUnchanged() throws Exception {
        File peerDir = Files.createTempDirectory("peer").toFile();
        DatabaseHelper dh = new DatabaseHelper(ctx);
        // The backup is taken before the appointments are deleted, so a restore would bring them
        // back; unchanged tables prove that no restore happened.
        String backup = BackupRestorer.createBackup(peerDir.getPath(), main, dh); // the other device's data
        dh.getWritableDatabase().delete(ctx.getString(R.string.db_tbl_appointment), null, null);
        dh.close();
        TreeMap<String, List<String>> before = tables();

        ActivityController<BTmainActivity> sync = openSync();
        // The other device's side runs on its own thread, so its work ends partway through the
        // file.
        ExecutorService other = Executors.newSingleThreadExecutor();
        other.submit(() -> {
            send(3, 0);
            ChunkEncoder tx = new ChunkEncoder();
            tx.openFile(backup);
            // The file must be longer than one chunk, so that after the header and one chunk part
            // of it is still unsent.
            assertTrue(tx.getTotalSize() > ChunkEncoder.CHUNK_SIZE);
            write(tx.readHeader());
            // The app acknowledges the header and then the first chunk with type 7 each.
            assertEquals(7, next()[0]);
            write(tx.readChunk());
            assertEquals(7, next()[0]);
            return null;
        }).get();
        other.shutdown(); // the other device goes away: the app's read fails, as on a lost RFCOMM link
        // closed still requires RESULT_OK, so a broken transfer ends the screen with the normal
        // result, not an error result.
        closed(sync);
        assertEquals(before, tables());
        assertEquals(0, fromApp.available()); // no "restored" (9)
    }

    // --- the sync screen, as the settings screen opens it, connected to the paired device

    private ActivityController<BTmainActivity> openSync() throws Exception {
        // The sync button starts an ACTION_PICK activity for result with request code 119; the
        // test builds BTmainActivity from that intent itself instead of letting the shadow start
        // it.
        settings.findViewById(R.id.sync_btn).performClick();
        IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(119, started.requestCode);
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        ShadowBluetoothDevice.reset(); // a new RFCOMM socket for this connection
        ActivityController<BTmainActivity> sync = Robolectric.buildActivity(BTmainActivity.class, started.intent).setup();
        // Connect starts a device scan; the discovery-finished broadcast ends it, and the device
        // dialog lists the bonded peer as its first row, which is then clicked.
        sync.get().findViewById(R.id.connect_btn).performClick();
        ctx.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)); // the scan ends
        TestApp.idle();
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.devices_ll)).getChildAt(0).performClick();
        TestApp.idle();
        // Robolectric hands out one RFCOMM socket (the one the app connects), without its remote device
        BluetoothSocket socket = peer.createRfcommSocketToServiceRecord(UUID.nameUUIDFromBytes("0123456789012345".getBytes()));
        // The socket Robolectric returns lacks its remote device, so the field is set to peer
        // before the streams are taken.
        ReflectionHelpers.setField(socket, "mDevice", peer);
        fromApp = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        toApp = shadowOf(socket).getInputStreamFeeder();
        appIn = socket.getInputStream();
        // Polls for up to 20 seconds until the app's own thread has connected the socket.
        for (long end = System.currentTimeMillis() + 20000; !socket.isConnected(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) fail("the app does not connect");
        }
        Thread.sleep(100); // the app then starts reading in its own thread
        return sync;
    }

    /**
     * Waits up to 20 seconds, idling the main looper between checks, until the status text equals
     * the given string resource; text the app posts from its thread appears only once the looper
     * runs.
     */
    private void shows(ActivityController<BTmainActivity> sync, int text) throws Exception {
        TextView msg = sync.get().findViewById(R.id.sync_msg_tv);
        for (long end = System.currentTimeMillis() + 20000; !ctx.getString(text).contentEquals(msg.getText()); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) fail("the sync screen shows " + msg.getText());
            TestApp.idle();
        }
    }

    /**
     * Advances the main looper 100 ms at a time until the sync screen is finishing, then requires
     * RESULT_OK and destroys it, so the next openSync starts with a fresh screen.
     */
    private void closed(ActivityController<BTmainActivity> sync) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !sync.get().isFinishing(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) fail("the sync screen stays open");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(Activity.RESULT_OK, shadowOf(sync.get()).getResultCode());
        sync.destroy();
    }

    // --- the other device's side of the protocol

    private void send(int type, long value) throws Exception {
        // Builds a header-only packet: one type byte followed by the 8-byte big-endian value.
        byte[] p = new byte[CacheUtils.HEADER_SIZE];
        CacheUtils.putType((byte) type, p);
        CacheUtils.putValue(value, p);
        write(p);
    }

    private void write(byte[] packet) throws Exception {
        toApp.write(packet);
        toApp.flush();
        // one packet per read on the app's side, as the app expects
        for (long end = System.currentTimeMillis() + 20000; appIn.available() > 0; Thread.sleep(2)) {
            if (System.currentTimeMillis() > end) fail("the app reads nothing");
        }
    }

    /**
     * Reads one packet: the 9-byte header, then a payload whose length depends on its type.
     */
    private byte[] next() throws Exception {
        waitFor(CacheUtils.HEADER_SIZE);
        byte[] h = new byte[CacheUtils.HEADER_SIZE];
        fromApp.readFully(h);
        // A chunk (6) says its payload length in the header; a file header (5) has no length for
        // its Base64 name, so whatever has arrived is taken; other types have none. For example, a
        // chunk with value 1015 returns 1024 bytes.
        int more = h[0] == 6 ? (int) CacheUtils.readLength(h) : h[0] == 5 ? fromApp.available() : 0;
        byte[] p = Arrays.copyOf(h, h.length + more);
        fromApp.readFully(p, h.length, more);
        return p;
    }

    /**
     * Polls for up to 20 seconds until at least n bytes from the app are readable.
     */
    private void waitFor(int n) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; fromApp.available() < n; Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) fail("nothing arrives from the app");
        }
    }

    /** Receives a file as the receiving device does: header, then chunks, each acknowledged. */
    private File receiveFile(File dir) throws Exception {
        byte[] h = next();
        assertEquals(5, h[0]);
        String name = new String(Base64.decode(Arrays.copyOfRange(h, 9, h.length), Base64.NO_WRAP));
        ChunkEncoder rx = new ChunkEncoder();
        // The receiver is set up with a path in dir under the sender's file name and the size from
        // the header.
        rx.begin(new File(dir, name).getPath(), CacheUtils.readLength(h));
        send(7, 0);
        int flag;
        do {
            byte[] c = next();
            assertEquals(6, c[0]);
            // feed returns a flag, and 5 ends the loop; every chunk, the last one included, is
            // acknowledged with 7 before the flag is checked.
            flag = rx.feed(c, c.length);
            send(7, 0);
        } while (flag != 5);
        return new File(rx.getPath());
    }

    /** Sends a file as the sending device does, waiting for each acknowledgement. */
    private void sendFile(String path) throws Exception {
        // Mirror image of receiveFile: the header, then each chunk, each followed by waiting for
        // the app's 7.
        ChunkEncoder tx = new ChunkEncoder();
        tx.openFile(path);
        write(tx.readHeader());
        assertEquals(7, next()[0]);
        for (byte[] c; (c = tx.readChunk()) != null; ) {
            write(c);
            assertEquals(7, next()[0]);
        }
    }

    /** Every table's rows (reminders are derived; the last sync time is this device's own). */
    private TreeMap<String, List<String>> tables() {
        TreeMap<String, List<String>> all = new TreeMap<>();
        SQLiteDatabase db = new DatabaseHelper(ctx).getReadableDatabase();
        // Lists every table by name from sqlite_master.
        Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (t.moveToNext()) {
            String name = t.getString(0);
            // Skips Android's metadata table, SQLite's internal tables and the reminder table.
            if (name.equals("android_metadata") || name.startsWith("sqlite_") || name.equals(ctx.getString(R.string.tbl_reminder))) continue;
            List<String> rows = new ArrayList<>();
            Cursor c = db.rawQuery("SELECT * FROM " + name, null);
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // A row becomes its columns joined with '|', with a null column written as the
                // text null; the config row whose first column is the last-sync key is dropped.
                for (int i = 0; i < c.getColumnCount(); i++) row.append(c.getString(i)).append('|');
                if (!row.toString().startsWith(ctx.getString(R.string.app_cfg_param_lastSyncTs) + "|")) rows.add(row.toString());
            }
            c.close();
            // Sorting the rows and keying the tables in a TreeMap make the comparison ignore both
            // row order and table order.
            Collections.sort(rows);
            all.put(name, rows);
        }
        t.close();
        db.close();
        return all;
    }
}
