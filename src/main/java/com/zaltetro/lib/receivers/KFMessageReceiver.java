/*
 * Reads a new message's fields from the broadcast extras and, only while a KFChatActivity instance
 * exists, marks the message read and hands the fields to that activity.
 */
package com.zaltetro.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.ui.activity.KFChatActivity;

public class KFMessageReceiver extends BroadcastReceiver 
{
	//接收新消息
	@Override
	public void onReceive(Context context, Intent intent) 
	{         
		String msgID = intent.getStringExtra("msgid");
		String from = intent.getStringExtra("from");
		String sessionid = intent.getStringExtra("sessionid");
		String body = intent.getStringExtra("body");
		String voicelength = intent.getStringExtra("voicelength");
		String subject = intent.getStringExtra("subject");
		String thread = intent.getStringExtra("thread");

		
		// With no chat activity instance, the broadcast is ignored here: the message stays unread
		// and is not passed on. Missing extras arrive as null strings.
		if(null != KFChatActivity.getInstance())
		{
			KFMessageHelper.markMessageAsRead(msgID);//标记该消息为已读
			
			KFChatActivity.getInstance().messageReceived(msgID, sessionid, from, body, subject,thread,voicelength);
		}
	}
}
