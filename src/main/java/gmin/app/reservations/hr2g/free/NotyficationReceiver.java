/*
 * Stops ConnMonitorSrvc on the "ConnMonitorSrvc:stop" broadcast, passing that action on the stop
 * intent; other actions are ignored.
 */
package gmin.app.reservations.hr2g.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// this class receives the notification's stop action and stops the ConnMonitorSrvc
public class NotyficationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Comparing from the constant side makes a null action simply fail the test.
		if ("ConnMonitorSrvc:stop".equals(intent.getAction())) {
			Intent serviceIntent = new Intent(context, ConnMonitorSrvc.class);
			serviceIntent.setAction(intent.getAction());
			serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.stopService(serviceIntent);
		}
	}
}
