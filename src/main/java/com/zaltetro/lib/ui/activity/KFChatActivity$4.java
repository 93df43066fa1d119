package com.zaltetro.lib.ui.activity;

import com.zaltetro.lib.ui.pulltorefresh.KFPullToRefreshBase;

class KFChatActivity$4 implements KFPullToRefreshBase.OnRefreshListener {
	final KFChatActivity activity;

	KFChatActivity$4(KFChatActivity paramKF) {
		this.activity = paramKF;
	}

	/**
	 * Each pull starts a new thread, which only hands the load back to the UI thread.
	 */
	public void onRefresh(KFPullToRefreshBase paramPullToRefreshBase) {
		new Thread(new KFChatActivity$4$1(this)).start();
	}
}
