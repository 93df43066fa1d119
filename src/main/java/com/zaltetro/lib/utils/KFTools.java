/*
 * Hands operations to KFMainService by starting it with an Intent whose action names the operation
 * and whose extras carry the arguments. setClass makes each intent explicit, so it goes to that
 * service alone. Each method returns as soon as startService is called, without waiting for the
 * service to act.
 */
package com.zaltetro.lib.utils;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.service.KFMainService;

/**
 * 通过Intent把操作交给KFMainService
 */
public class KFTools {
	
	/**
	 * 发送工作组消息
	 * @param msgpacketid 消息id（数据库 msgid）
	 * @param sessionid 会话id（消息的 packet id）
	 * @param type txt / img / voice
	 */
	public static void sendMessage(String workgroupname, String body, String agentname, String msgpacketid, String sessionid, String type, Context context){
		// The extra keys below are the names the service reads back; renaming one here breaks the
		// send.
		Intent intent = new Intent(KFConstants.ACTION_SEND_WORKGROUP_MESSAGE);
		intent.putExtra("workgroupname", workgroupname);
		intent.putExtra("body", body);
		intent.putExtra("agentname", agentname);
		intent.putExtra("msgpacketid", msgpacketid);
		intent.putExtra("sessionid", sessionid);
		intent.putExtra("type", type);
		context.startService(intent.setClass(context, KFMainService.class));
	}
	
	/**
	 * 以action启动KFMainService
	 */
	public static void startSvcIntent(Context context, String action){
		Intent intent = new Intent(action);
		context.startService(intent.setClass(context, KFMainService.class));
	}
	
	/**
	 * 通知KFMainService收到一条消息（通知栏提示、语音下载）
	 */
	public static void startSvcXMPPMsg(Context context, String body, String voiceurl, String from){
		// A null voiceurl is still put as an extra, holding null.
		Intent intent = new Intent(KFConstants.ACTION_XMPP_MESSAGE_RECEIVED);
		intent.putExtra("body", body);
		intent.putExtra("voiceurl", voiceurl);
		intent.putExtra("from", from);
		context.startService(intent.setClass(context, KFMainService.class));
	}
}
