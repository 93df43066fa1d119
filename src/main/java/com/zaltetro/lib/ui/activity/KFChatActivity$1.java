package com.zaltetro.lib.ui.activity;

/**
 * Refreshes the amplitude icon, then queues amplitudeUpdater again 100 ms later.
 */
class KFChatActivity$1 implements Runnable {
	final KFChatActivity activity;

	KFChatActivity$1(KFChatActivity paramKF) {
		this.activity = paramKF;
	}

	public void run() {
		this.activity.updateAmplitudeIcon();
		this.activity.handler.postDelayed(this.activity.amplitudeUpdater, 100L);
	}
}
