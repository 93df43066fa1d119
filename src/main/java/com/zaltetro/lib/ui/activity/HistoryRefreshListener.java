/*
 * On each pull-to-refresh, starts a new thread running HistoryRefreshRunnable, which passes a
 * HistoryPageLoader to the chat activity's UI thread.
 */
package com.zaltetro.lib.ui.activity;

import com.zaltetro.lib.ui.pulltorefresh.KFPullToRefreshBase;

class HistoryRefreshListener implements KFPullToRefreshBase.OnRefreshListener {
	final KFChatActivity activity;

	HistoryRefreshListener(KFChatActivity activity) {
		this.activity = activity;
	}

	public void onRefresh(KFPullToRefreshBase refreshView) {
		new Thread(new HistoryRefreshRunnable(this)).start();
	}
}
