package app.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.reminder.AlarmReceiver;

import gmin.app.reservations.hr2g.free.R;

/**
 * Posts the app's notifications (creating their channel first on Android 8+):
 * reminders of appointments and to-do tasks, and the announcements pushed by the server.
 */
public class NotificationHelper {

	private static final int FCM_NOTIFICATION_ID = 2;

	private static void createChannel(Context ctx, String channelId, String channelName, int importance) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
			NotificationManagerCompat.from(ctx).createNotificationChannel(channel);
		}
	}

	// opens the app (its launcher screen)
	private static PendingIntent openAppIntent(Context ctx, int requestCode) {
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		if (launch == null) return null;
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(ctx, requestCode, launch,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Shows a reminder; dismissing it (or opening the app from it) stops the alarm tone
	 * (AlarmReceiver action "BE").
	 */
	public static void showReminderNotification(Context ctx, String channelId, String channelName,
			int notifyId, String text, int smallIconRes) {
		createChannel(ctx, channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

		Intent stopAlarm = new Intent(ctx, AlarmReceiver.class);
		stopAlarm.setAction("BE");
		PendingIntent stopAlarmPending = PendingIntent.getBroadcast(ctx, notifyId, stopAlarm,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId)
				.setSmallIcon(smallIconRes)
				.setContentTitle(ctx.getString(R.string.app_name))
				.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setCategory(NotificationCompat.CATEGORY_REMINDER)
				.setAutoCancel(true)
				.setDeleteIntent(stopAlarmPending)
				.setContentIntent(openAppIntent(ctx, notifyId));
		try {
			NotificationManagerCompat.from(ctx).notify(notifyId, builder.build());
		} catch (SecurityException e) {
			// notifications not allowed (POST_NOTIFICATIONS denied)
		}
	}

	/**
	 * Shows an announcement pushed by the server, on its own channel of the given importance
	 * (NotificationManager.IMPORTANCE_*).
	 */
	public static void showFcmNotification(Context ctx, String title, String body, int smallIconRes, int importance) {
		String channelId = ctx.getPackageName() + ".fcm";
		createChannel(ctx, channelId, ctx.getString(R.string.app_name), importance);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId)
				.setSmallIcon(smallIconRes)
				.setContentTitle(title)
				.setContentText(body)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(body))
				.setAutoCancel(true)
				.setContentIntent(openAppIntent(ctx, FCM_NOTIFICATION_ID));
		try {
			NotificationManagerCompat.from(ctx).notify(FCM_NOTIFICATION_ID, builder.build());
		} catch (SecurityException e) {
			// notifications not allowed (POST_NOTIFICATIONS denied)
		}
	}
}
