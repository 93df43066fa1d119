/*
 * Handles long presses on chat rows by opening a KFLongPressMsgDialog for the pressed position,
 * with the activity as its dismiss listener; the dialog's boolean flag is chosen from the message
 * content.
 */
package com.zaltetro.lib.ui.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.ui.widgets.KFLongPressMsgDialog;
import com.zaltetro.lib.utils.KFUtils;

class MessageLongClickListener implements AdapterView.OnItemLongClickListener {
	final KFChatActivity activity;

	MessageLongClickListener(KFChatActivity activity) {
		this.activity = activity;
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returns false for out-of-range positions or when KFUtils.isFlyme() is true, leaving the
		// press unconsumed with no dialog; otherwise it always returns true.
		if ((position < 0) || (position > this.activity.messages.size() - 1) || KFUtils.isFlyme())
			return false;
		((TextView) view).setAutoLinkMask(0);
		this.activity.chatAdapter.notifyDataSetChanged();
		KFChatEntity chat = (KFChatEntity) this.activity.messages.get(position);
		// Content with the "<img" or "zaltetro_location:" prefix, or one of the listed extensions,
		// opens the dialog with true. Other content uses false. The suffix check is
		// case-sensitive, so ".JPG" goes to false.
		if ((chat.getContent().startsWith("<img")) ||
			 (chat.getContent().startsWith("zaltetro_location:"))
				|| (chat.getContent().endsWith(".amr")) 
				|| (chat.getContent().endsWith(".jpg"))
				|| (chat.getContent().endsWith(".jpeg"))
				|| (chat.getContent().endsWith(".png"))
				|| (chat.getContent().endsWith(".bmp"))
				|| (chat.getContent().endsWith(".gif"))) {
			KFLongPressMsgDialog pressDialog = new KFLongPressMsgDialog(
					this.activity, position, true);
			pressDialog.setOnDismissListener(this.activity);
			pressDialog.show();
		} else {
			KFLongPressMsgDialog pressDialog = new KFLongPressMsgDialog(
					this.activity, position, false);
			pressDialog.setOnDismissListener(this.activity);
			pressDialog.show();
		}
		return true;
	}
}
