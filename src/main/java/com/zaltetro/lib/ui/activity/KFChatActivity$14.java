package com.zaltetro.lib.ui.activity;

import com.zaltetro.lib.ui.widgets.KFTimeOutDialog;

class KFChatActivity$14 implements Runnable {
	final KFChatActivity activity;

	KFChatActivity$14(KFChatActivity paramKF) {
		this.activity = paramKF;
	}

	/**
	 * Each run shows a new timeout dialog, so posting it twice shows two.
	 */
	public void run() {
		new KFTimeOutDialog(this.activity).show();
	}
}
