package com.zaltetro.lib.ui.pulltorefresh;

/**
 * Base type of a pull-to-refresh view, named by the chat's HistoryRefreshListener.
 * KFPullToRefreshListView does not extend it and has its own no-argument
 * OnRefreshListener.
 */
public abstract class KFPullToRefreshBase {

	public interface OnRefreshListener {
		void onRefresh(KFPullToRefreshBase refreshView);
	}
}
