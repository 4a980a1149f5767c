/*
 * Runnable that hides the loop's time view, removing it from layout.
 */
package app.core;

import android.view.View;

class HideViewTask implements Runnable {
	HideViewTask(UpdateLoop loop) {
		this.loop = loop;
	}

	final UpdateLoop loop;

	@Override
	public void run() {
		loop.timeView.setVisibility(View.GONE);
	}
}
