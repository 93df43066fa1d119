/*
 * Row click handler that hides the soft keyboard and the emoticon and plus-menu panels. It casts
 * the adapter's context to KFChatActivity, so the adapter must be created with that activity.
 */
package com.zaltetro.lib.ui.adapter;

import android.view.View;
import android.view.View.OnClickListener;

import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFUtils;

class HideKeyboardClickListener implements OnClickListener {
	final MessageAdapter adapter;
	HideKeyboardClickListener(MessageAdapter adapter) {
		this.adapter = adapter;
	}

	public void onClick(View v) {
		//隐藏输入法键盘
	    KFUtils.showSysSoftKeybord(adapter.context, false);
	    
		//隐藏表情面板
        ((KFChatActivity)adapter.context).emotionLayout.setVisibility(View.GONE);
        //隐藏加号菜单面板
        ((KFChatActivity)adapter.context).plusMenuLayout.setVisibility(View.GONE);
	}
}
