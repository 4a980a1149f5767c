/*
 * Runnable that redraws the loop's play icon and time color as stopped.
 */
package app.core;

class ResetPlayIconTask implements Runnable {

	final UpdateLoop loop;

	ResetPlayIconTask(UpdateLoop loop) {
		this.loop = loop;
	}

	@Override
	public void run() {
		loop.rtcTimer.updatePlayIcon(loop.activity, loop.playView, loop.timeView, false);
	}
}
