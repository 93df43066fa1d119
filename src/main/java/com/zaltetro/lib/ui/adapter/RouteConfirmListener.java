package com.zaltetro.lib.ui.adapter;

import android.content.DialogInterface;

import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFConstants;

/**
 * Resends the captured message with its message id, session id and type. The adapter's context
 * must be a KFChatActivity. Stored rows keep the type as "0" text, "1" image, "2" voice; the
 * message names it txt, img or voice.
 */
class RouteConfirmListener implements DialogInterface.OnClickListener{
	final RobotRouteDialogListener clickListener;
	RouteConfirmListener(RobotRouteDialogListener clickListener) {
		this.clickListener = clickListener;
	}

	public void onClick(DialogInterface dialog, int which) 
	{
		String type = clickListener.entity.getType();
		String[] messageTypes = {KFConstants.MSG_TYPE_TXT, KFConstants.MSG_TYPE_IMG, KFConstants.MSG_TYPE_VOICE};
		type = type == null ? KFConstants.MSG_TYPE_TXT : messageTypes[Integer.parseInt(type)];
		((KFChatActivity)clickListener.adapter.context).sendMessage(clickListener.entity.getContent(), clickListener.entity.getMsgid(), clickListener.entity.getSessionid(), type);		
	}
}
