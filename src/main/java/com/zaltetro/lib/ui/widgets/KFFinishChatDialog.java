/*
 * Offers three choices when leaving the chat screen: end the session, leave it, or cancel.
 * onCreate binds all three buttons to this dialog, and onClick matches the clicked view's id
 * against ids looked up by resource name, dismisses, then calls closeChatSession or
 * leaveChatSession on the hosting KFChatActivity.
 */
package com.zaltetro.lib.ui.widgets;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;

/** 离开会话窗口提示框 */
public class KFFinishChatDialog extends KFBaseDialog implements
		android.view.View.OnClickListener {

	private Context context;

	public KFFinishChatDialog(Context context) {
		super(context, KFResUtil.getResofR(context).getLayout("zaltetro_dialog_finishchat"));
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Button closeChat = (Button) findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_close_chat"));
		Button leaveChat = (Button) findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_leave_chat"));
		Button cancel = (Button) findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_cancel"));

		closeChat.setOnClickListener(this);
		leaveChat.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	public void onClick(View v) {
		// KFResUtil returns the ids at runtime rather than as compile-time constants, so they are
		// compared in an if/else chain; a switch on them would not compile.
		int id = v.getId();
		if (id == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_close_chat")) {//结束会话
			dismiss();
			//会话结束
			((KFChatActivity) context).closeChatSession();

		} else if (id == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_leave_chat")) {//离开会话
			dismiss();

			((KFChatActivity) context).leaveChatSession();

		} else if (id == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_cancel")) {//取消
			dismiss();
		}
	}
}
