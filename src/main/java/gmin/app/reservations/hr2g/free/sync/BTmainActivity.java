/*
 * Sets up the sync screen with both buttons disabled, asks for the runtime Bluetooth permissions
 * where the platform needs them, and only then builds the BluetoothSync on its own DatabaseHelper.
 * The click listeners reach the sync only through the bluetoothSync field. That field stays null
 * when permission is denied or no adapter exists, so clicks then do nothing.
 */
package gmin.app.reservations.hr2g.free.sync;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import gmin.app.reservations.hr2g.free.R;

import app.core.ConfigDatabase;
import app.core.DatabaseHelper;
import app.core.UiHelper;

import transfer.CacheUtils;

/**
 * Bluetooth sync screen (AppConfigActivity, ACTION_PICK, request 119): "connect" scans and picks the other
 * device; "request mirror" asks it for its data, which then replaces this device's data. The screen closes
 * with RESULT_OK once a sync has been done (BluetoothSync / SyncThread).
 */
public class BTmainActivity extends Activity {

	private static final int PERMISSION_REQUEST = 120;

	private DatabaseHelper dbHelper = null;
	private BluetoothSync bluetoothSync = null;

	/**
	 * From Android S on, scanning and connecting need BLUETOOTH_CONNECT and BLUETOOTH_SCAN at run
	 * time; before that the array is empty, so hasPermissions() returns true and startSync() runs
	 * straight from onCreate.
	 */
	private static String[] neededPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
		}
		return new String[0];
	}

	private boolean hasPermissions() {
		for (String p : neededPermissions()) {
			if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) return false;
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiHelper.applyTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bt_main_act);

		((Button) findViewById(R.id.connect_btn)).setText(getString(R.string.text_connect));
		// Both buttons start disabled; startSync() enables connect only once a Bluetooth adapter
		// exists.
		findViewById(R.id.connect_btn).setEnabled(false);
		findViewById(R.id.req_mirror_btn).setEnabled(false);

		findViewById(R.id.connect_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bluetoothSync != null) bluetoothSync.startScan(BTmainActivity.this);
			}
		});
		findViewById(R.id.req_mirror_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bluetoothSync == null) return;
				// ask the connected device for its data (packet type 2)
				byte[] packet = new byte[CacheUtils.HEADER_SIZE];
				// Header-only packet of 9 bytes: byte 0 is 2 and bytes 1..8 hold the value 0
				// big-endian, so they are all zero.
				CacheUtils.putType((byte) 2, packet);
				CacheUtils.putValue(0, packet);
				bluetoothSync.sendBytes(packet);
			}
		});

		if (hasPermissions()) {
			startSync();
		} else {
			ActivityCompat.requestPermissions(this, neededPermissions(), PERMISSION_REQUEST);
		}
	}

	private void startSync() {
		dbHelper = new DatabaseHelper(this);
		bluetoothSync = new BluetoothSync(this, dbHelper, new ConfigDatabase(this));
		// Without an adapter the field goes back to null so both click listeners return early;
		// dbHelper stays open until onDestroy closes it.
		if (bluetoothSync.getAdapter() == null) {
			((TextView) findViewById(R.id.sync_msg_tv)).setText(getString(R.string.text_BluetoothNotAvailable));
			bluetoothSync = null;
			return;
		}
		findViewById(R.id.connect_btn).setEnabled(true);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results of other requests are ignored, and the permissions are checked again instead of
		// being read from grantResults, so a partial grant counts as denied.
		if (requestCode != PERMISSION_REQUEST) return;
		if (hasPermissions()) {
			startSync();
		} else {
			((TextView) findViewById(R.id.sync_msg_tv)).setText(getString(R.string.text_BluetoothNotAvailable));
		}
	}

	@Override
	protected void onDestroy() {
		// The sync is shut down before the database it was handed is closed.
		if (bluetoothSync != null) bluetoothSync.shutdown(this, false);
		bluetoothSync = null;
		if (dbHelper != null) dbHelper.close();
		super.onDestroy();
	}
}
