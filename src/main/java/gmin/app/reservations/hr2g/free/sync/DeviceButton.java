/*
 * An Android button that holds the Bluetooth device it stands for, plus a public elapsed counter.
 */
package gmin.app.reservations.hr2g.free.sync;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.widget.Button;

public class DeviceButton extends Button{
	BluetoothDevice device;
	/**
	 * Starts at zero until other code sets it.
	 */
	public long elapsed;
	
	public DeviceButton(Context context, BluetoothDevice device) {
		super(context);
		elapsed = elapsed;
		this.device = device;	
	}
}
