/*
 * Merges the scan results with the paired devices and shows one DeviceButton per device. The
 * outcome reaches the callback only from the dismiss listener, so each dismissal of the dialog
 * produces exactly one message.
 */
package transfer;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import app.core.UiHelper;
import app.ui.StyledDialog;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.sync.DeviceButton;

import java.util.ArrayList;
import java.util.Set;

/**
 * Lets the user pick the device to sync with: the devices found by the scan and the paired ones.
 * The callback gets obj = the chosen DeviceButton, or null when the dialog is closed without a choice.
 */
public class DeviceListDialog {

	public static void show(Activity activity, ArrayList<BluetoothDevice> found, String title, final Handler.Callback callback) {
		// Copied so the caller's list is not changed; paired devices already in it are skipped, as
		// BluetoothDevice equality compares addresses.
		ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(found);
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			Set<BluetoothDevice> paired = adapter == null ? null : adapter.getBondedDevices();
			if (paired != null) {
				for (BluetoothDevice d : paired) {
					if (!devices.contains(d)) devices.add(d);
				}
			}
		} catch (SecurityException e) {
			// no Bluetooth permission: only the devices found
		}

		final Dialog dlg = new StyledDialog(activity, R.style.custom_dialog_style);
		dlg.setContentView(R.layout.dlg_device_list);
		dlg.setTitle(title);
		UiHelper.applyDialogTitleStyle(dlg);
		dlg.setCancelable(true);

		// One-element array so the click listeners can store the pressed button for the dismiss
		// listener; it stays null after cancel or back.
		final Object[] chosen = new Object[1];
		LinearLayout list = (LinearLayout) dlg.findViewById(R.id.devices_ll);
		for (BluetoothDevice device : devices) {
			DeviceButton btn = new DeviceButton(activity, device);
			String name = null;
			try {
				name = device.getName();
			} catch (SecurityException e) {
			}
			// Devices whose name is unreadable or empty are listed by their address.
			btn.setText(name == null || name.isEmpty() ? device.getAddress() : name);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chosen[0] = v;
					dlg.dismiss();
				}
			});
			list.addView(btn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		dlg.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				Message msg = new Message();
				msg.obj = chosen[0];
				// The handler is bound to the calling thread's Looper, so show() must run on a
				// thread that has one, and the callback runs after the dialog is gone.
				new Handler(callback).sendMessage(msg);
			}
		});
		dlg.show();
	}
}
