/*
 * Action menu for a long-pressed chat record, offering copy, delete and cancel. The record's list
 * position and whether it is an image or voice record are fixed at construction; onCreate hides
 * copy for image or voice records, and onClick dismisses before passing the position to the
 * matching KFChatActivity method.
 */
package com.zaltetro.lib.ui.widgets;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;

/** 长按聊天记录提示框 */
public class KFLongPressMsgDialog extends KFBaseDialog implements
		android.view.View.OnClickListener {

	private Context context;
	private int position;//聊天记录的位置
	/**
	 * Auto-unboxed in onCreate and onClick; true routes delete to deleteImageAmrMsgRecord and
	 * hides the copy button.
	 */
	private Boolean imageAmr;//判断，图片还是语音

	public KFLongPressMsgDialog(Context context, int position, boolean imageAmr) {
		super(context, KFResUtil.getResofR(context).getLayout("zaltetro_dialog_longpressmsg"));
		this.context = context;
		this.position = position;
		this.imageAmr = imageAmr;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button copy = (Button) findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_copy"));
		Button delete = (Button) findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_delete"));
		Button cancel = (Button) findViewById(KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_cancel"));
		copy.setOnClickListener(this);
		delete.setOnClickListener(this);
		cancel.setOnClickListener(this);

		if (imageAmr) {
			//如果是图片或语音，则不显示复制
			copy.setVisibility(View.GONE);
		}
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_copy")) {//复制聊天记录
			dismiss();
			((KFChatActivity) context).copyMsgRecord(position);
		} else if (id == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_delete")) {//删除聊天记录
			dismiss();
			// Example: a voice record at position 3 calls deleteImageAmrMsgRecord(3), while a text
			// record at position 3 calls deleteMsgRecord(3).
			if (imageAmr) {//根据类型删除聊天记录
				((KFChatActivity) context).deleteImageAmrMsgRecord(position);
			}else{
				((KFChatActivity) context).deleteMsgRecord(position);
			}
		} else if (id == KFResUtil.getResofR(getContext()).getId("zaltetro_dialog_cancel")) {//取消
			dismiss();
		}
	}
}
