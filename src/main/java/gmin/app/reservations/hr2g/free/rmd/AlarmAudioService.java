/*
 * Runs the reminder alarm sound as a started service whose state lives in static fields, so
 * prepare, stopAlarm and reset can steer a running repetition from anywhere. onStartCommand checks
 * the stop flag and the "alen" preference, and startRepeating then posts a task to the main-thread
 * handler that plays the tone and posts itself again after the alert period. Each run repeats that
 * check and stops the sound and the service once either fails. After stopAlarm, prepare must be
 * called before a new start, or onStartCommand stops at once.
 */
package gmin.app.reservations.hr2g.free.rmd;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.core.ConfigDatabase;

import gmin.app.reservations.hr2g.free.R;

/**
 * Plays the reminder alarm tone (config appCfg_rmdToneUriStr, the default notification tone when empty)
 * at the configured volume (appCfg_rmdVolume, on the STREAM_MUSIC scale), and plays it again every
 * appCfg_alertPeriodMs while the alarm is on (shared preference "alen") and until it is stopped.
 */
public class AlarmAudioService extends Service {

	private static Handler handler = null;
	private static MediaPlayer player = null;
	private static Runnable repeatTask = null;
	private static boolean stopped = false;

	// ready for a new alarm: a previous stop no longer holds it back
	public static synchronized void prepare(Context ctx) {
		// Clearing the flag starts nothing; it lets the next onStartCommand through, and
		// cancelRepeat drops any task still posted.
		stopped = false;
		cancelRepeat();
	}

	// stops the tone and its repetition
	public static synchronized void stopAlarm(Context ctx) {
		stopped = true;
		cancelRepeat();
		releasePlayer();
	}

	// stops the tone and the service
	public static void reset(Context ctx) {
		stopAlarm(ctx);
		ctx.stopService(new Intent(ctx, AlarmAudioService.class));
	}

	private static Handler handler() {
		// The handler is recreated when absent or tied to another looper, so posted tasks run on
		// the main thread.
		if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}

	private static void cancelRepeat() {
		if (repeatTask != null) {
			handler().removeCallbacks(repeatTask);
			repeatTask = null;
		}
	}

	private static void releasePlayer() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			player.release();
			player = null;
		}
	}

	private static boolean isAlarmOn(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		return sp.getBoolean("alen", false);
	}

	// plays the tone once at the configured volume
	private static synchronized void playTone(Context ctx) {
		// Any tone still playing is stopped and released first, so repeats do not overlap.
		releasePlayer();
		ContentValues cfg = ConfigDatabase.loadConfig(ctx);
		String toneUri = cfg.getAsString(ctx.getString(R.string.appCfg_rmdToneUriStr));
		Uri uri = (toneUri == null || toneUri.trim().isEmpty())
				? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
				: Uri.parse(toneUri.trim());
		int volume = parseInt(cfg.getAsString(ctx.getString(R.string.appCfg_rmdVolume)), 5);
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = am == null ? 15 : am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Volume example: a config value of 5 on a stream maximum of 15 gives a level of about
		// 0.33, and 20 clamps to 1. A missing or unparsable value falls back to 5.
		float level = maxVolume <= 0 ? 1f : Math.max(0f, Math.min(1f, volume / (float) maxVolume));
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
			mp.setDataSource(ctx, uri);
			mp.setVolume(level, level);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer p) {
					synchronized (AlarmAudioService.class) {
						// Only the player still held in the field is released here; one already
						// replaced was released by releasePlayer.
						if (player == p) {
							p.release();
							player = null;
						}
					}
				}
			});
			mp.prepare();
			mp.start();
			// The field is set only after a successful start; on failure the new player is
			// released and nothing points at it.
			player = mp;
		} catch (Exception e) {
			e.printStackTrace();
			mp.release();
		}
	}

	private static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	// plays now, then again every alert period while the alarm is on
	private void startRepeating() {
		final Context ctx = getApplicationContext();
		// The period defaults to 10000 ms and is held to at least 1000 ms, so a configured 200
		// still waits one second.
		final long period = Math.max(1000L, (long) parseInt(
				ConfigDatabase.getConfigValue(ctx, ctx.getString(R.string.appCfg_alertPeriodMs)), 10000));
		Runnable task = new Runnable() {
			@Override
			public void run() {
				synchronized (AlarmAudioService.class) {
					// Checked before each play, so clearing "alen" ends the loop at the next run.
					if (stopped || !isAlarmOn(ctx)) {
						stopAlarm(ctx);
						stopSelf();
						return;
					}
					playTone(ctx);
					handler().postDelayed(this, period);
				}
			}
		};
		synchronized (AlarmAudioService.class) {
			// A new start replaces any pending task instead of adding a second loop.
			cancelRepeat();
			repeatTask = task;
			handler().post(repeatTask);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY in both branches means the system does not restart the service after
		// killing it.
		if (stopped || !isAlarmOn(getApplicationContext())) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		startRepeating();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		synchronized (AlarmAudioService.class) {
			cancelRepeat();
			releasePlayer();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
