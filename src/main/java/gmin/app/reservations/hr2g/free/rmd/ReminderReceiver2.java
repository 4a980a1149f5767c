package gmin.app.reservations.hr2g.free.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.reminder.CacheRefresher;

/**
 * Receives the reminder alarms CacheRefresher sets (action "AT", data myalarms://id, extra "at" = reminder type)
 * and fires the reminders that are due; that also sets the next alarms.
 */
public class ReminderReceiver2 extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || !"AT".equals(intent.getAction())) return;
		new CacheRefresher().fireDueReminders(context);
	}
}
