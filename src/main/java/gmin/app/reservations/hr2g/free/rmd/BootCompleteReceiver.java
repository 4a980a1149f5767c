package gmin.app.reservations.hr2g.free.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.DatabaseHelper;
import app.reminder.CacheRefresher;

/**
 * Rebuilds the reminders and sets their alarms again: after boot (alarms do not survive it), at the
 * midnight alarm CacheRefresher sets and after a database upgrade (action "hr2gf938uk9fd5").
 */
public class BootCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getAction() == null) return;
		String action = intent.getAction();
		if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !"hr2gf938uk9fd5".equals(action)) return;

		DatabaseHelper db = new DatabaseHelper(context);
		try {
			new CacheRefresher().refreshNotifications(context, db);
		} finally {
			db.close();
		}
	}
}
