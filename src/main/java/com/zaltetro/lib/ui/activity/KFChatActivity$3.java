package com.zaltetro.lib.ui.activity;

import android.widget.AbsListView;

import com.zaltetro.lib.utils.KFUtils;

class KFChatActivity$3 implements AbsListView.OnScrollListener {
	final KFChatActivity activity;

	KFChatActivity$3(KFChatActivity paramKF) {
		this.activity = paramKF;
	}

	public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Any scroll state change, including settling to idle, hides the soft keyboard and both the
	 * emotion and plus panels.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		KFUtils.showSysSoftKeybord(this.activity, false);
		this.activity.emotionLayout.setVisibility(8);
		this.activity.plusMenuLayout.setVisibility(8);
	}
}
