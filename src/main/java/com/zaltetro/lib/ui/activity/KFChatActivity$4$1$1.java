package com.zaltetro.lib.ui.activity;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.ui.entity.KFChatEntity;

import java.util.ArrayList;
import java.util.Collections;

class KFChatActivity$4$1$1 implements Runnable {
	final KFChatActivity$4$1 refreshTask;

	KFChatActivity$4$1$1(KFChatActivity$4$1 param1) {
		this.refreshTask = param1;
	}

	public void run() {
		int localCount = this.refreshTask.listener.activity.messages
				.size();
		// The offset is the current message count and the page size is initialLoadCount. For
		// example, 20 shown with size 10 fetches rows 20–29. Sorting afterwards merges the
		// appended rows into order.
		ArrayList<KFChatEntity> localArrayList = KFMessageHelper
				.getMessages(
						this.refreshTask.listener.activity.workgroupName,
						localCount,
						this.refreshTask.listener.activity.initialLoadCount);
		for (int i = 0; i < localArrayList.size(); i++)
			this.refreshTask.listener.activity.messages.add(localArrayList.get(i));
		Collections.sort(this.refreshTask.listener.activity.messages);
		this.refreshTask.listener.activity.chatAdapter.notifyDataSetChanged();
		this.refreshTask.listener.activity.messageListView.onRefreshComplete();
	}
}
