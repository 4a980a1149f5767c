/*
 * Fires the reminders that are due while keeping the CPU awake, as a short-lived foreground
 * service. acquireWakeLock is called from outside before the service is started. onStartCommand
 * then shows an ongoing notification, runs CacheRefresher for "AT" intents, and in a finally block
 * releases the wake lock, removes the notification and stops. The wake lock is a static field
 * shared by both static methods, which synchronize on the class.
 */
package app.reminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import common.BatteryOptimizer;

import gmin.app.reservations.hr2g.free.R;

/**
 * Foreground service started by AlarmReceiver (action "AT", extras ry/rm/rd/rh/rhm = the alarm's
 * year, month, day, hour, minute): fires the due reminders under a wake lock, then stops.
 */
public class ReminderService extends Service {

	/**
	 * Shared across service instances; null before the first acquire and after each release.
	 */
	private static PowerManager.WakeLock wakeLock = null;

	// keeps the CPU on from the alarm until the reminders have been fired
	public static synchronized void acquireWakeLock(Context ctx) {
		// A second alarm returns here, so it does not overwrite the reference and leave the first
		// lock to run out on its own.
		if (wakeLock != null && wakeLock.isHeld()) return;
		PowerManager pm = (PowerManager) ctx.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		if (pm == null) return;
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hr2g:ReminderService");
		// The 60 000 ms timeout frees the lock by itself if the service never reaches its finally
		// block.
		wakeLock.acquire(60 * 1000L);
	}

	/**
	 * BatteryOptimizer.release frees the lock only while it is held; clearing the field makes the
	 * next acquire create a fresh lock.
	 */
	static synchronized void releaseWakeLock(Context ctx) {
		new BatteryOptimizer().release(ctx, wakeLock);
		wakeLock = null;
	}

	private void showForegroundNotification() {
		String channelId = getString(R.string.text_NC_ID_BgProcessing);
		// Notification channels exist only from Android 8 (O); on older systems NotificationCompat
		// ignores the channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			channel.setSound(null, null);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		startForeground(1002, new NotificationCompat.Builder(this, channelId)
				.setSmallIcon(R.drawable.ic_stbar_bgtask_empty)
				.setContentTitle(getString(R.string.app_name))
				.setPriority(NotificationCompat.PRIORITY_MIN)
				.setOngoing(true)
				.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the reminders fire, so the service is in the foreground before any work
		// starts.
		showForegroundNotification();
		try {
			// A null intent or any other action skips the firing but still goes through the
			// cleanup below.
			if (intent != null && "AT".equals(intent.getAction())) {
				new CacheRefresher().fireDueReminders(getApplicationContext());
			}
		} finally {
			// Being in finally, the lock is released and the service stopped even when firing the
			// reminders throws.
			releaseWakeLock(getApplicationContext());
			stopForeground(true);
			stopSelf(startId);
		}
		// START_NOT_STICKY: the system does not recreate a killed service; the next alarm starts
		// it again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
