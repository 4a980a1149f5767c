/*
 * Runs a per-reservation stopwatch whose state lives in the appointment row as a start timestamp
 * and accumulated milliseconds. The constructor and refresh load that row, draw the elapsed text
 * and create a TimerThread around an UpdateLoop; when the start timestamp is positive the thread
 * is marked running and started. The UpdateLoop tasks reach the icon and text helpers through the
 * loop's rtcTimer field. stopTimer, when the thread is alive, flags and interrupts it and drops
 * the reference so the next refresh builds a fresh one.
 */
package app.core;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.AppointmentRepository;
import gmin.app.reservations.hr2g.free.R;

public class RtcTimer {

	long reservationId = -1;
	TimerThread timerThread = null;
	boolean showPlaceholder = true;

	public RtcTimer(final Activity activity, final DatabaseHelper mDbHelper, Handler handler, ImageView playView, TextView timeView, long reservationId, boolean showPlaceholder) {
		this.reservationId = reservationId;
		this.showPlaceholder = showPlaceholder;
		ContentValues ctv = AppointmentRepository.loadAppointment(reservationId, activity, mDbHelper);
		// With no stored row nothing is drawn and no thread is created.
		if (ctv == null || ctv.size() == 0)
			return;
		startTimer(activity, mDbHelper, handler, playView, timeView);
		refresh(activity, mDbHelper, handler, playView, timeView, reservationId, this.showPlaceholder);
	}

	private void startTimer(Activity activity, DatabaseHelper mDbHelper, Handler handler, ImageView playView, TextView timeView) {
		timerThread = new TimerThread(new UpdateLoop(this, activity, mDbHelper, handler, timeView, playView));
	}

	final void updatePlayIcon(Activity activity, ImageView playView, TextView timeView, boolean running) {
		if (playView == null)
			return;
		int resourceId = R.drawable.ic_play_g;
		if (!running) {
			timeView.setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.textGrayColor));
			resourceId = R.drawable.ic_play_g;
		} else {
			timeView.setTextColor(UiHelper.getThemeAttrColor(activity, R.attr.textWhiteColor));
			resourceId = R.drawable.ic_pause_y;
		}
		playView.setImageResource(resourceId);
	}

	/**
	 * Elapsed time is duration plus now minus start while running; 3,725,000 ms gives hours 1,
	 * mins 2, secs 5 and the text "1 :  2 : 05", since "%2d" pads minutes with a space.
	 */
	final void updateTimeText(Activity activity, TextView timeText, long start, long duration) {
		if (start > 0)
			duration += System.currentTimeMillis() - start;
		int days = (int) (duration / (24 * 60 * 60000L));
		int hours = (int) (duration / (60 * 60000L));
		int mins = (int) (duration / 60000L);
		int secs = (int) (duration / 1000L);
		String time = "";

		if (days > 0) {
			time = days + " : ";
		}
		if (!time.isEmpty() || hours > 0) {
			time += String.format("%d", hours % 24) + " : ";
		}

		time += String.format("%2d", mins % 60) + " : ";
		time += String.format("%02d", secs % 60);
		// Zero start and zero duration means the timer never ran: hide the view or show a dash
		// placeholder.
		if (start == 0 && duration == 0) {
			if (!showPlaceholder) {
				timeText.setVisibility(View.GONE);
			} else {
				timeText.setText("- : -");
				timeText.setVisibility(View.VISIBLE);
			}
		} else {
			timeText.setText(time);
			timeText.setVisibility(View.VISIBLE);
		}
		if (start > 0) {
			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.rtc_timer_anim_fo);
			timeText.startAnimation(animation);
		} else {
			timeText.clearAnimation();
		}
		// Without an available trial, a running timer past five minutes shows the purchase message
		// instead of the time.
		if ((!SubscriptionPeriods.isTrialAvailable(activity) && start > 0) && duration > 5 * 60 * 1000) {
			timeText.clearAnimation();
			timeText.setText(activity.getString(R.string.text_PurchaseRenewalRquiredEx));
			return;
		}
	}

	public void stopTimer() {
		if (timerThread == null || !timerThread.isAlive())
			return;
		timerThread.requestStop(true);
		timerThread.interrupt();
		// A finished Thread cannot be started again, and refresh only builds a new one when
		// timerThread is null.
		timerThread = null;
	}

	public void refresh(final Activity activity, final DatabaseHelper mDbHelper, Handler handler, ImageView playView, TextView timeView, long reservationId, boolean showPlaceholder)  {
		this.reservationId = reservationId;
		this.showPlaceholder = showPlaceholder;
		ContentValues ctv = AppointmentRepository.loadAppointment(reservationId, activity, mDbHelper);
		if (ctv == null || ctv.size() == 0)
			return;
		updateTimeText(activity, timeView, ctv.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)), ctv.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms)));
		if (timerThread == null)
			startTimer(activity, mDbHelper, handler, playView, timeView);
		if (ctv.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)) > 0) {
			timerThread.setRunning(true);
			// Thread.start on an already started thread throws IllegalThreadStateException, which
			// the empty catch absorbs, so repeated refreshes keep a single running thread.
			try {
				timerThread.start();
			} catch (Exception e) {
			}
		} else
			timerThread.setRunning(false);
		updatePlayIcon(activity, playView, timeView, timerThread.isRunning());
	}

	/**
	 * Thread running the given UpdateLoop, carrying a running flag that refresh sets and a
	 * stop-request flag that stopTimer sets.
	 */
	class TimerThread extends Thread {
		private boolean running = false;
		boolean stopRequested = false;

		TimerThread(Runnable runnable) {
			super(runnable);
			running = false;
		}

		public boolean isRunning() {
			return running;
		}

		public void requestStop(boolean nStopRequested) {
			stopRequested = nStopRequested;
		}

		public void setRunning(boolean running) {
			this.running = running;
		}
	}
}
