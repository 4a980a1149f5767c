/*
 * Runnable that reads the stopwatch start timestamp and accumulated milliseconds from a row
 * snapshot taken at construction, then has the loop's RtcTimer redraw the elapsed-time text.
 */
package app.core;

import android.content.ContentValues;

import gmin.app.reservations.hr2g.free.R;

class UpdateTimeTask implements Runnable {
	final ContentValues values;
	final UpdateLoop loop;

	UpdateTimeTask(UpdateLoop loop, ContentValues values) {
		this.loop = loop;
		this.values = values;
	}

	@Override
	public void run() {
		long startTs = values.getAsLong(loop.activity.getString(R.string.tc_rsv_rtc_start_ts));
		long duration = values.getAsLong(loop.activity.getString(R.string.tc_rsv_rtc_duration_ms));
		loop.rtcTimer.updateTimeText(loop.activity, loop.timeView, startTs, duration);
	}
}
