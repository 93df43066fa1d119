/*
 * Dispatches workgroup control messages according to which custom extension they carry.
 * processPacket checks sixteen element-name and namespace pairs in a fixed order and handles only
 * the first one present, then returns. Most matches become an in-app broadcast that carries the
 * extension's values. A "false" validation result logs out, and a message ack also updates the
 * stored send status. User tags are written into the XmppTag singleton instead of being broadcast.
 * A message with none of these extensions is ignored.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFLog;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 
 * 功能：Workgroup消息接收器
 *
 */
public class WorkgroupStatusPacketListener implements PacketListener{
	
	/**
	 * Context for the broadcasts, the logout call and XmppTag.
	 */
	private Context context;
	
	/**
	 * 功能：创建Workgroup消息接收器
	 * @param context
	 */
	public WorkgroupStatusPacketListener(Context context){
		this.context = context;
	}

	@Override
	public void processPacket(Packet packet) {
		// Assumes the packet is a Message; other packet types throw ClassCastException.
		final Message message = (Message) packet;
		
		//1. queue-status，排队状态通知
		DefaultPacketExtension queueStatusPacketExt = (DefaultPacketExtension) message.getExtension("queue-status", KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);
		// Order matters: because every branch returns, a message that carries both queue-status
		// and request-rate produces only the queue-status broadcast.
		if(queueStatusPacketExt != null)
		{			
			KFLog.d("queue-status");
			KFLog.d("position:" + queueStatusPacketExt.getValue("position"));
			KFLog.d("time:" + queueStatusPacketExt.getValue("time"));
			
			Intent intent = new Intent("com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED");
			intent.setPackage(context.getPackageName());
			// Position and time are forwarded as unparsed strings.
			intent.putExtra("position", queueStatusPacketExt.getValue("position"));
			intent.putExtra("time", queueStatusPacketExt.getValue("time"));	
			context.sendBroadcast(intent);
			
			return;
		}
		
		
		//2. 请求客服评分
		DefaultPacketExtension requestRatePacketExt = (DefaultPacketExtension) message.getExtension("request-rate", KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);
		if(requestRatePacketExt != null)
		{			
			KFLog.d("request-rate" + requestRatePacketExt.getValue("agent"));
			
			Intent intent = new Intent("com.zaltetro.lib.action.XMPP.WORKGROUP_REQUEST_RATE");
			intent.setPackage(context.getPackageName());
			// Forwards only the agent value; receivers tie the rating request to that agent.
			intent.putExtra("agent", requestRatePacketExt.getValue("agent"));	
			context.sendBroadcast(intent);
			
			return;
		}		
		
		//3. 无客服代表在线
		DefaultPacketExtension noAgentPacketExt = (DefaultPacketExtension) message.getExtension("no-agent-available", KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);
		if(noAgentPacketExt != null)
		{			
			KFLog.d("noAgentAvailablePacketExt");
			
			Intent intent = new Intent("com.zaltetro.lib.action.XMPP.WORKGROUP_NO_AGENT_AVAILABLE");
			intent.setPackage(context.getPackageName());
			// Carries no extras, so the action alone tells receivers that no agent is available.
			context.sendBroadcast(intent);
			
			return;
		}
		
		
		//4. 验证appkey的合法性
		DefaultPacketExtension appkeyIsValidPacketExt = (DefaultPacketExtension) message.getExtension("validate", KFConstants.ZALTETRO_VALIATE_NAMESPACE);
		if(appkeyIsValidPacketExt != null)
		{			
			// Only "false", in any letter case, triggers logout; every other result value is
			// treated as valid and only logged.
			if(appkeyIsValidPacketExt.getValue("result").equalsIgnoreCase("false"))
			{		
				KFLog.d("appkey invalid");
				
				// Logs out on an invalid appkey; this branch sends no broadcast.
				KFAPIs.Logout(context);
			}
			else
			{	
				KFLog.d("appkey is valid");	
			}
			
			return;
		}
		
		
		//5. 检查在线状态
		DefaultPacketExtension onlineStatusPacketExt = (DefaultPacketExtension) message.getExtension("online-status", KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);
		if(onlineStatusPacketExt != null)
		{			
			KFLog.d("from: " + message.getFrom() + "online-status：" + onlineStatusPacketExt.getValue("result"));
			
			Intent intent = new Intent("com.zaltetro.lib.action.XMPP.WORKGROUP_ONLINESTATUS");
			intent.setPackage(context.getPackageName());
			// Forwards only the local part of the sender, so a sender "user@host/res" becomes
			// "user".
			intent.putExtra("from", StringUtils.parseName(message.getFrom()));
			intent.putExtra("onlinestatus", onlineStatusPacketExt.getValue("result"));	
			context.sendBroadcast(intent);
			
			return;
		}
		
		
		//6. 接收faq section id
		DefaultPacketExtension faqPacketExt = (DefaultPacketExtension) message.getExtension("faq", KFConstants.ZALTETRO_FAQ_NAMESPACE);
		if(faqPacketExt != null)
		{			
			KFLog.d("section id:" + faqPacketExt.getValue("id") + " content:" + faqPacketExt.getValue("content"));
			
			Intent intent = new Intent("com.zaltetro.lib.action.FAQ_SECTION_RECEIVED");
			intent.setPackage(context.getPackageName());
			// Forwards the FAQ section id together with its content.
			intent.putExtra("id", faqPacketExt.getValue("id"));
			intent.putExtra("content", faqPacketExt.getValue("content"));
			context.sendBroadcast(intent);
			
			return;
		}
		
		
		//7. 接收faq section item
		DefaultPacketExtension faqItemsPacketExt = (DefaultPacketExtension) message.getExtension("faq-items", KFConstants.ZALTETRO_FAQ_NAMESPACE);
		if(faqItemsPacketExt != null)
		{			
			KFLog.d("sectionItem id:" + faqItemsPacketExt.getValue("id") + " question:" + faqItemsPacketExt.getValue("question") + "answer:" + faqItemsPacketExt.getValue("answer"));
			
			Intent intent = new Intent("com.zaltetro.lib.action.FAQ_SECTION_ITEMS_RECEIVED");
			intent.setPackage(context.getPackageName());
			// Each faq-items message carries one item, with its id, question and answer.
			intent.putExtra("id", faqItemsPacketExt.getValue("id"));
			intent.putExtra("question", faqItemsPacketExt.getValue("question"));
			intent.putExtra("answer", faqItemsPacketExt.getValue("answer"));
			context.sendBroadcast(intent);
			
			return;
		}
		
		
		//8. 告诉用户客服开始服务自己
		DefaultPacketExtension joinChatSessionResponsePacketExt = (DefaultPacketExtension) message.getExtension("join-chat-session-response", KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);
		if(joinChatSessionResponsePacketExt != null)
		{			
			KFLog.d("join-chat:" + joinChatSessionResponsePacketExt.getValue("agent"));
			
			Intent intent = new Intent("com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION_RESPONSE");
			intent.setPackage(context.getPackageName());
			// Forwards the agent together with the session id taken from the extension.
			intent.putExtra("agent", joinChatSessionResponsePacketExt.getValue("agent"));
			intent.putExtra("sessionid", joinChatSessionResponsePacketExt.getValue("sessionid"));
			context.sendBroadcast(intent);
			
			return;
		}

		
		//9. close-session，结束服务客服登出
		DefaultPacketExtension closeSessionPacketExt = (DefaultPacketExtension) message.getExtension("close-session", KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);
		if(closeSessionPacketExt != null)
		{			
			KFLog.d("close-session:" + closeSessionPacketExt.getValue("agent"));
			
			Intent intent = new Intent("com.zaltetro.lib.action.WORKGROUP_CLOSE_SESSION");
			intent.setPackage(context.getPackageName());
			// close-session, agent-quit and agent-offline all forward just the agent value, so
			// receivers tell them apart only by the action name.
			intent.putExtra("agent", closeSessionPacketExt.getValue("agent"));
			context.sendBroadcast(intent);
			
			return;
		}
		
		
		//10. agent-quit，客服离开排队
		DefaultPacketExtension agentQuitPacketExt = (DefaultPacketExtension) message.getExtension("agent-quit", KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);
		if(agentQuitPacketExt != null)
		{			
			KFLog.d("agent-quit:" + agentQuitPacketExt.getValue("agent"));
			
			Intent intent = new Intent("com.zaltetro.lib.action.WORKGROUP_AGENT_QUIT");
			intent.setPackage(context.getPackageName());
			// Used when an agent quits the queue; same agent-only extra as the other agent
			// branches.
			intent.putExtra("agent", agentQuitPacketExt.getValue("agent"));
			context.sendBroadcast(intent);
			
			return;
		}
		
		
		//11. agent-offline，客服下线
		DefaultPacketExtension agentOfflinePacketExt = (DefaultPacketExtension) message.getExtension("agent-offline", KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);
		if(agentOfflinePacketExt != null)
		{			
			KFLog.d("agent-offline:" + agentOfflinePacketExt.getValue("agent"));
			
			Intent intent = new Intent("com.zaltetro.lib.action.WORKGROUP_AGENT_OFFLINE");
			intent.setPackage(context.getPackageName());
			// Used when an agent goes offline; same agent-only extra as the other agent branches.
			intent.putExtra("agent", agentOfflinePacketExt.getValue("agent"));
			context.sendBroadcast(intent);
			
			return;
		}
		
		
		//12. 菜单功能
	    DefaultPacketExtension menuPacketExt = (DefaultPacketExtension) message.getExtension("menu", KFConstants.ZALTETRO_MENU_NAMESPACE);
		if(menuPacketExt != null)
		{			
			Intent intent = new Intent("com.zaltetro.lib.action.WORKGROUP_REQUEST_MENU");
			intent.setPackage(context.getPackageName());
			// Label, url and none are forwarded unchanged, and this branch logs nothing.
			intent.putExtra("label", menuPacketExt.getValue("label"));
			intent.putExtra("url", menuPacketExt.getValue("url"));
			intent.putExtra("none", menuPacketExt.getValue("none"));
			context.sendBroadcast(intent);
			
			return;
		}	
	    
	    
	    //13. accept-chat-session，服务客服代表给用户展示客服欢迎界面
		DefaultPacketExtension acceptChatSessionPacketExt = (DefaultPacketExtension) message.getExtension("accept-chat-session", KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);
		if(acceptChatSessionPacketExt != null)
		{			
			KFLog.d("accept-chat:" + acceptChatSessionPacketExt.getValue("agent"));
			
			Intent intent = new Intent("com.zaltetro.lib.action.KEFU_ACCEPT_CHAT_SESSION");
			intent.setPackage(context.getPackageName());
			intent.putExtra("agent", acceptChatSessionPacketExt.getValue("agent"));
			// Adds the agent nickname and avatar so receivers can show the agent on the welcome
			// screen.
			intent.putExtra("agentnickname", acceptChatSessionPacketExt.getValue("agentnickname"));
			intent.putExtra("agentavatar", acceptChatSessionPacketExt.getValue("agentavatar"));
			context.sendBroadcast(intent);
			
			return;
		}
		
		
		//14. transfer-accept-chat2，转人工成功
		DefaultPacketExtension transferAcceptChat2PacketExt = (DefaultPacketExtension) message.getExtension("transfer-accept-chat2", KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);
		if(transferAcceptChat2PacketExt !=null)
		{
			Intent intent = new Intent("com.zaltetro.lib.action.WORKGROUP_TRANSFERCHAT_AGENTINFO");
			intent.setPackage(context.getPackageName());
			intent.putExtra("agentname", transferAcceptChat2PacketExt.getValue("agentname"));
			intent.putExtra("agentnickname", transferAcceptChat2PacketExt.getValue("agentnickname"));
			// The extension's agentavatarurl is sent under the extra name agentavatar, the same
			// name the accept-chat-session broadcast uses.
			intent.putExtra("agentavatar", transferAcceptChat2PacketExt.getValue("agentavatarurl"));
			intent.putExtra("workgroupname", transferAcceptChat2PacketExt.getValue("workgroupname"));
			context.sendBroadcast(intent);
			
			return;
		}
		
		
		//15. message-ack，消息ack
		DefaultPacketExtension messageAckPacketExt = (DefaultPacketExtension) message.getExtension("message-ack", KFConstants.ZALTETRO_WORKGROUP_NAMESPACE);
		if(messageAckPacketExt !=null)
		{			
			//update message send status
			KFMessageHelper.updateMessageSendstatus(messageAckPacketExt.getValue("msgpacketid"), 2);
			
			// The stored send status for msgpacketid is set to 2 before the broadcast, so
			// receivers that read the database see the updated status.
			KFLog.d("message-ack agent:" + messageAckPacketExt.getValue("agent"));
			KFLog.d("message-ack msgpacketid:" + messageAckPacketExt.getValue("msgpacketid"));
			
			Intent intent = new Intent("com.zaltetro.lib.action.WORKGROUP_MESSAGE_ACK");
			intent.setPackage(context.getPackageName());
			intent.putExtra("agent", messageAckPacketExt.getValue("agent"));
			intent.putExtra("msgpacketid", messageAckPacketExt.getValue("msgpacketid"));
			context.sendBroadcast(intent);
			
			return;
		}

		
		//16. user tags，用户标签
		final DefaultPacketExtension queryUserTagPacketExt = (DefaultPacketExtension) message.getExtension("query-user-tag", KFConstants.ZALTETRO_TAG_NAMESPACE);
		if(null != queryUserTagPacketExt)
		{	
			KFLog.d("query-user-tag");
			
			// Each tag field is overwritten with the extension's value for that element; no
			// broadcast follows.
			XmppTag.getInstance(context).setTagNickname(queryUserTagPacketExt.getValue("nickname"));
			XmppTag.getInstance(context).setTagSex(queryUserTagPacketExt.getValue("sex"));
			XmppTag.getInstance(context).setTagLanguage(queryUserTagPacketExt.getValue("language"));
			XmppTag.getInstance(context).setTagCity(queryUserTagPacketExt.getValue("city"));
			XmppTag.getInstance(context).setTagProvince(queryUserTagPacketExt.getValue("province"));
			XmppTag.getInstance(context).setTagCountry(queryUserTagPacketExt.getValue("country"));
			XmppTag.getInstance(context).setTagOther(queryUserTagPacketExt.getValue("other"));
			return;
		}	   
	}
}
