/*
 * Checks one sent message when run. If the store still reports status 1, it sets status 3 and
 * rebuilds the in-memory list from storage so the adapter shows the change.
 */
package com.zaltetro.lib.ui.activity;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.ui.entity.KFChatEntity;

import java.util.ArrayList;
import java.util.Collections;

class SendTimeoutRunnable implements Runnable {
	final String messageId;
	final KFChatActivity activity;

	SendTimeoutRunnable(KFChatActivity activity, String messageId) {
		this.activity = activity;
		this.messageId = messageId;
	}

	public void run() {
		// A message still in sending state is marked with status 3 and the list is reloaded
		if (1 == KFMessageHelper.getMessageSendstatusWith(this.messageId)) {
			KFMessageHelper.updateMessageSendstatus(this.messageId, 3);
			// The old size becomes the reload count, so a list of 25 rows is replaced by up to 25
			// stored messages from offset 0 and then re-sorted.
			int count = this.activity.messages.size();
			this.activity.messages.clear();
			ArrayList<KFChatEntity> newMessages = KFMessageHelper.getMessages(this.activity.workgroupName, 0, count);
			for (int i = 0; i < newMessages.size(); i++) {
				this.activity.messages.add(newMessages.get(i));
			}
			Collections.sort(this.activity.messages);
			this.activity.chatAdapter.notifyDataSetChanged();
		}
	}
}
