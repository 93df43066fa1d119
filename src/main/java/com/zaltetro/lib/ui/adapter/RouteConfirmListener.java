package com.zaltetro.lib.ui.adapter;

import android.content.DialogInterface;

import com.zaltetro.lib.ui.activity.KFChatActivity;

/**
 * Resends the captured message with its message id, session id and type. The adapter's context
 * must be a KFChatActivity.
 */
class RouteConfirmListener implements DialogInterface.OnClickListener{
	final RobotRouteDialogListener clickListener;
	RouteConfirmListener(RobotRouteDialogListener clickListener) {
		this.clickListener = clickListener;
	}

	public void onClick(DialogInterface dialog, int which) 
	{
		((KFChatActivity)clickListener.adapter.context).sendMessage(clickListener.entity.getContent(), clickListener.entity.getMsgid(), clickListener.entity.getSessionid(), clickListener.entity.getType());		
	}
}
