/*
 * Polls once a second on its own thread, reading the timer state held by the shared RtcTimer and
 * posting work to the handler so views are touched only on the handler's thread. While the timer
 * thread runs, it reloads the appointment for rtcTimer.reservationId each second. It then posts a
 * HideViewTask when nothing is found, or an UpdateTimeTask with the loaded values otherwise. A
 * timer that is not running gets a ResetPlayIconTask instead.
 */
package app.core;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.AppointmentRepository;

import java.util.Calendar;

class UpdateLoop implements Runnable {

	final RtcTimer rtcTimer;
	final Activity activity;
	final DatabaseHelper mDbHelper;
	final Handler handler;
	final TextView timeView;
	final ImageView playView;

	UpdateLoop(RtcTimer rtcTimer, Activity activity, DatabaseHelper mDbHelper, Handler handler, TextView timeView, ImageView playView) {
		this.rtcTimer = rtcTimer;
		this.activity = activity;
		this.mDbHelper = mDbHelper;
		this.handler = handler;
		this.timeView = timeView;
		this.playView = playView;
	}

	public void run() {

		Calendar mInstance = Calendar.getInstance();

		while (true) {
			// The loop ends only here, when the timer thread is cleared or asks to stop; each pass
			// rereads both fields.
			if ((rtcTimer.timerThread == null || rtcTimer.timerThread.stopRequested)) {
				return;
			} else if (rtcTimer.timerThread.isRunning()) {
				ContentValues ctv = AppointmentRepository.loadAppointment(rtcTimer.reservationId, activity, mDbHelper);
				if (ctv == null || ctv.size() == 0) {
					handler.post(new HideViewTask(this));
				} else {
					handler.post(new UpdateTimeTask(this, ctv));
				}
			} else {
				handler.post(new ResetPlayIconTask(this));
			}
			// Exceptions from sleep, interrupts included, are swallowed, so interrupting this
			// thread does not end the loop.
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}
	}
}
