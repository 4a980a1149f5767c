package transfer;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.sync.SyncThread;

/**
 * State and progress of a Bluetooth sync, shown on the sync screen (R.id.sync_progress_pb, R.id.sync_msg_tv).
 * States: 0 idle, 1 the other device asked for this device's data (this device starts sending it),
 * 2 working (busy = progress without a figure), 3 transferring a file (progress in percent).
 * May be called from any thread; the views are updated on the handler's thread.
 */
public class SyncListener {

	public static final int STATE_IDLE = 0;
	public static final int STATE_SEND_REQUESTED = 1;
	public static final int STATE_WORKING = 2;
	public static final int STATE_TRANSFER = 3;

	private final Activity activity;
	private final Handler handler;
	private final SyncThread syncThread;
	private volatile int currentState = STATE_IDLE;

	public SyncListener(Activity activity, Handler handler, SyncThread syncThread) {
		this.activity = activity;
		this.handler = handler;
		this.syncThread = syncThread;
	}

	public int getCurrentState() {
		return currentState;
	}

	public void switchState(final int state, final boolean busy) {
		currentState = state;
		if (state == STATE_SEND_REQUESTED && syncThread != null) {
			// send this device's data (SyncThread mode 2 from state 2)
			syncThread.setMode((byte) 2);
			syncThread.setState((byte) 2);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				ProgressBar pb = (ProgressBar) activity.findViewById(R.id.sync_progress_pb);
				if (pb == null) return;
				pb.setVisibility(state == STATE_IDLE ? View.INVISIBLE : View.VISIBLE);
				pb.setIndeterminate(busy);
				if (!busy) pb.setProgress(0);
			}
		});
	}

	public void showMessage(final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				TextView tv = (TextView) activity.findViewById(R.id.sync_msg_tv);
				if (tv != null) tv.setText(text);
			}
		});
	}

	public void onProgress(final int percent) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ProgressBar pb = (ProgressBar) activity.findViewById(R.id.sync_progress_pb);
				if (pb == null) return;
				pb.setIndeterminate(false);
				pb.setProgress(percent);
			}
		});
	}

	public void onFinished() {
		currentState = STATE_IDLE;
		handler.post(new Runnable() {
			@Override
			public void run() {
				ProgressBar pb = (ProgressBar) activity.findViewById(R.id.sync_progress_pb);
				if (pb != null) pb.setVisibility(View.INVISIBLE);
				TextView tv = (TextView) activity.findViewById(R.id.sync_msg_tv);
				if (tv != null) tv.setText(activity.getString(R.string.text_done));
			}
		});
	}
}
