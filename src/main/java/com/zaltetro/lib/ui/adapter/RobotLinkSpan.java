/*
 * Clickable span for one link in a robot menu message, holding the numeric type and link text that
 * MessageAdapter parsed. Types 01, 02 and 03 are fixed actions; any other number is sent to the
 * robot as a question id, and the link text is echoed into the chat. Every branch casts
 * adapter.context to KFChatActivity.
 */
package com.zaltetro.lib.ui.adapter;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.xmpp.XmppTag;

class RobotLinkSpan extends ClickableSpan {
	final MessageAdapter adapter;
	String type;
	String text;
	public RobotLinkSpan(MessageAdapter adapter, String type, String text) {
		this.adapter = adapter;
		
		this.type = type;
		this.text = text;
	}
 
	/**
	 * Draws the span in the paint's link color with an underline, like a normal hyperlink.
	 */
	public void updateDrawState(TextPaint ds) {
		ds.setColor(ds.linkColor);// 设置超链接颜色
		ds.setUnderlineText(true); // 设置是否有下划线
	}

	@Override
	public void onClick(View widget) 
	{
		// Type comparisons are exact strings, so "1" is not "01" and falls to the question branch.
		if(type.equals("01"))//机器人获取默认回复
		{
			// Asks the robot to join this session, then posts the localized notice into the chat.
			KFAPIs.robotJoinChat(adapter.sessionName, adapter.context);
			
			String msgText = adapter.context.getString(KFResUtil.getResofR(adapter.context).getString("zaltetro_robot_get_default"));
			
			((KFChatActivity)adapter.context).appendMessage(msgText, true);
		}
		else if(type.equals("02"))//接入人工客服
		{
			// Requests a human agent for this session under the XMPP nickname, then posts the
			// routing notice.
			KFAPIs.joinChatSession(adapter.sessionName, XmppTag.getInstance(adapter.context).getNickname(), adapter.context);
			
			String msgText = adapter.context.getString(KFResUtil.getResofR(adapter.context).getString("zaltetro_robot_is_routing_human_service"));
			
			((KFChatActivity)adapter.context).appendMessage(msgText, true);
		}
		else if(type.equals("03"))//进入留言页面
		{
			((KFChatActivity)adapter.context).goLeaveMessage();
		}
		else //提问机器人链接
		{
			//直接提问问题
			KFAPIs.robotQueryAnswer(adapter.sessionName, type, adapter.context);
			
			((KFChatActivity)adapter.context).appendMessage(text, true);
		}
		
	}
}
