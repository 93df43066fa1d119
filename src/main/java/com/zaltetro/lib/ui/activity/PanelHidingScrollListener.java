/*
 * Any scroll state change on the message list hides the soft keyboard and collapses the emotion
 * and plus-menu panels; onScroll is empty, so scroll position alone triggers nothing.
 */
package com.zaltetro.lib.ui.activity;

import android.view.View;
import android.widget.AbsListView;

import com.zaltetro.lib.utils.KFUtils;

class PanelHidingScrollListener implements AbsListView.OnScrollListener {
	final KFChatActivity activity;

	PanelHidingScrollListener(KFChatActivity activity) {
		this.activity = activity;
	}

	public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		KFUtils.showSysSoftKeybord(this.activity, false);
		this.activity.emotionLayout.setVisibility(View.GONE);
		this.activity.plusMenuLayout.setVisibility(View.GONE);
	}
}
