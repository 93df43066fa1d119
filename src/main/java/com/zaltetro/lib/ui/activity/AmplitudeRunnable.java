/*
 * Refreshes the amplitude icon and reposts the activity's amplitudeUpdater on its handler,
 * repeating every 100 ms.
 */
package com.zaltetro.lib.ui.activity;

class AmplitudeRunnable implements Runnable {
	final KFChatActivity activity;

	AmplitudeRunnable(KFChatActivity activity) {
		this.activity = activity;
	}

	public void run() {
		this.activity.updateAmplitudeIcon();
		this.activity.handler.postDelayed(this.activity.amplitudeUpdater, 100L);
	}
}
