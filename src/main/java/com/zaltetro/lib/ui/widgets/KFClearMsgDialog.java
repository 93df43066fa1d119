/*
 * Shows a confirm-or-cancel dialog for clearing chat history: onCreate makes this dialog the click
 * listener of both buttons, and onClick dismisses it and, on confirm, asks the hosting
 * KFChatActivity to clear its message records.
 */
package com.zaltetro.lib.ui.widgets;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;

/** 清空会话消息提示框 */
public class KFClearMsgDialog extends KFBaseDialog implements
		android.view.View.OnClickListener {

	/**
	 * This is the constructor's own context, kept apart from getContext() because it is cast to
	 * KFChatActivity on confirm; it must be that activity or the cast throws ClassCastException.
	 */
	private Context context;

	public KFClearMsgDialog(Context context) {
		super(context, KFResUtil.getResofR(context).getLayout("zaltetro_dialog_clearmsg"));
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button clearOk = (Button) findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_clear_ok"));
		Button cancel = (Button) findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_cancel"));
		clearOk.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_clear_ok")) {//清空聊天记录
			dismiss();

			((KFChatActivity) context).clearMsgRecords();

		} else if (id == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_cancel")) {//取消
			dismiss();
		}
	}
}
