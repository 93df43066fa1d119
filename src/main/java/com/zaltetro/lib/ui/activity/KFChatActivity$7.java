package com.zaltetro.lib.ui.activity;

class KFChatActivity$7 implements Runnable {
	final KFChatActivity activity;

	KFChatActivity$7(KFChatActivity paramKF) {
		this.activity = paramKF;
	}

	/**
	 * Opens the emotion panel and closes the plus menu, so only one shows.
	 */
	public void run() {
		this.activity.emotionLayout.setVisibility(0);
		this.activity.plusMenuLayout.setVisibility(8);
	}
}
