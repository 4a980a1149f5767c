/*
 * Reacts to connectivity-change broadcasts when an active network is available. It asks
 * WebCalUpdateHelper whether two kinds of web data are pending and starts a SrvcWebCal update,
 * with code "GDC" or "GDG", for each one that is.
 */
package gmin.app.reservations.hr2g.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.core.WebCalUpdateHelper;
import gmin.app.reservations.hr2g.free.webcal.SrvcWebCal;

// this class receives broadcast as a listener if some network related state change and react (start SrvcWebCal update action if need)
public class NetworkStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a connectivity service or an active network, the broadcast is ignored.
		if (cm == null) return;
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork == null) return;

		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && activeNetwork.isAvailable()) {
			new WebCalUpdateHelper();
			// The two checks are independent, so one broadcast can start both updates.
			boolean flag = WebCalUpdateHelper.isCoDataWebPending(context);
			if (flag) SrvcWebCal.startUpdate(context, "GDC");
			flag = WebCalUpdateHelper.isGridDataWebPending(context);
			if (flag) SrvcWebCal.startUpdate(context, "GDG");
		}
	}
}
