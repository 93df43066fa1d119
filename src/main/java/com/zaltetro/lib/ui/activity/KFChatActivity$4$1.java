package com.zaltetro.lib.ui.activity;

class KFChatActivity$4$1 implements Runnable {
	final KFChatActivity$4 listener;

	KFChatActivity$4$1(KFChatActivity$4 param4) {
		this.listener = param4;
	}

	/**
	 * The load runs on the UI thread because it changes messages and the adapter.
	 */
	public void run() {
		this.listener.activity.runOnUiThread(new KFChatActivity$4$1$1(this));
	}
}
