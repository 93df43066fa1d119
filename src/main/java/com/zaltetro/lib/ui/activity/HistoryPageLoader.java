/*
 * Loads a further page of stored messages for the workgroup, using the current list size as the
 * offset and initialLoadCount as the page size. For example, with 20 rows shown and a count of 10,
 * it asks for up to 10 rows from offset 20, appends them, re-sorts and ends the list's refresh
 * state.
 */
package com.zaltetro.lib.ui.activity;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.ui.entity.KFChatEntity;

import java.util.ArrayList;
import java.util.Collections;

class HistoryPageLoader implements Runnable {
	final HistoryRefreshRunnable refreshTask;

	HistoryPageLoader(HistoryRefreshRunnable refreshTask) {
		this.refreshTask = refreshTask;
	}

	public void run() {
		int count = this.refreshTask.listener.activity.messages
				.size();
		ArrayList<KFChatEntity> olderMessages = KFMessageHelper
				.getMessages(
						this.refreshTask.listener.activity.workgroupName,
						count,
						this.refreshTask.listener.activity.initialLoadCount);
		for (int i = 0; i < olderMessages.size(); i++)
			this.refreshTask.listener.activity.messages.add(olderMessages.get(i));
		// Sorting after the append merges the fetched rows with those already shown by
		// KFChatEntity's natural ordering.
		Collections.sort(this.refreshTask.listener.activity.messages);
		this.refreshTask.listener.activity.chatAdapter.notifyDataSetChanged();
		this.refreshTask.listener.activity.messageListView.onRefreshComplete();
	}
}
