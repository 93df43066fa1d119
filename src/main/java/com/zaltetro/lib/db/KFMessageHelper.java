/*
 * Routes chat-message storage and queries to MessageDao's static methods. Building the singleton
 * through getMessageHelper constructs a MessageDao, which opens the shared database handles and
 * stores the settings manager. The static methods here rely on both, so getMessageHelper must run
 * once before any of them. addMessage picks text, image or voice storage from the content string,
 * and every insert gets a fresh id from KFUtils.getMessageId.
 */
package com.zaltetro.lib.db;

import android.content.Context;

import com.zaltetro.lib.utils.KFUtils;

import java.util.ArrayList;

/**
 * sqlite3 chat message helper
 */
public class KFMessageHelper {

	private static KFMessageHelper instance = null;
	
	private KFMessageHelper(Context context) {
		
		// The object is discarded; only its constructor's effect on MessageDao's static database
		// handles and settings manager is needed.
		new MessageDao(context);		
	}
	
	public static KFMessageHelper getMessageHelper(Context context){
		
		// Later calls return the first instance and ignore the new Context.
		if (instance == null)
		{
			instance = new KFMessageHelper(context);						
		}
		
		return instance;
	}		

	public String addMessage(String sessionid, String workgroupname, String agentname, String msgContent, int issend, int isread, int sendstatus, String voicelength){

		// Matching is case-sensitive on the raw content: "<img src=...>" or "photo.png" goes to
		// image (type "1") and "rec.amr" goes to voice (type "2"), while "photo.PNG" falls through
		// to text (type "0"). A null msgContent throws here.
		if (msgContent.startsWith("<img") || msgContent.endsWith(".jpg") || msgContent.endsWith(".jpeg") || msgContent.endsWith(".png") || msgContent.endsWith(".bmp") || msgContent.endsWith(".gif"))
		{
			return addImageMessage(sessionid, workgroupname, agentname, msgContent, issend, isread, sendstatus);
		}
		else if (msgContent.endsWith(".amr") || msgContent.endsWith(".wav"))
		{
			return addVoiceMessage(sessionid, workgroupname, agentname, msgContent, voicelength, issend, isread, sendstatus);
		}
		else
		{
			return addTextMessage(sessionid, workgroupname, agentname, msgContent, issend, isread, sendstatus);
		}		
	}

	/**
	 * @return msgid
	 */
	private static String addTextMessage(String sessionid, String workgroupname, String agentname, String msgContent, int issend, int isread, int sendstatus){
		
		// The id is generated here, not by the database, and is returned to the caller as the key
		// for later status updates, read marks and deletes.
		String msgId = KFUtils.getMessageId();		
		return MessageDao.addTextMessage(msgId, sessionid, workgroupname, agentname, msgContent, issend, isread, sendstatus);
		
	}
	
	private static String addImageMessage(String sessionid, String workgroupname, String agentname, String imgUrl, int issend, int isread, int sendstatus){
		
		String msgId = KFUtils.getMessageId();		
		return MessageDao.addImageMessage(msgId, sessionid, workgroupname, agentname, imgUrl, issend, isread, sendstatus);
		
	}
	
	private static String addVoiceMessage(String sessionid, String workgroupname, String agentname, String voiceUrl, String voicelength, int issend, int isread, int sendstatus){
		
		String msgId = KFUtils.getMessageId();		
		return MessageDao.addVoiceMessage(msgId, sessionid, workgroupname, agentname, voiceUrl, voicelength, issend, isread, sendstatus);
		
	}
	
	public static ArrayList getMessages(String workgroupname, int offset, int limit){
		
		return MessageDao.getMessages(workgroupname, offset, limit);
	}
	
	public static boolean updateMessageSendstatus(String msgId, int sendstatus)
	{
		return MessageDao.updateSendstatus(msgId, sendstatus);
	}
	
	public static boolean deleteMessageById(int id)
	{
		return MessageDao.deleteMessageById(id);
	}
	
	public static boolean deleteMessageByMsgId(String msgId)
	{
		return MessageDao.deleteMessageByMsgId(msgId); 
	}
	
	public boolean clearAllMessagesWithWorkgroup(String workGroupName)
	{
		return MessageDao.clearAllMessagesWithWorkgroup(workGroupName);
	}
	
	public int getUnreadMsgCount(String workGroupName){
		
		return MessageDao.countUnreadMessages(workGroupName);
	}
	
	public boolean markAllAsRead(String workGroupName){
		
		return MessageDao.markAllAsRead(workGroupName);
		
	}
	
	public static boolean markMessageAsRead(String msgId){
		
		return MessageDao.markMessageAsRead(msgId);
	}
	
	public static int getMessageSendstatusWith(String msgId){
		
		return MessageDao.getMessageSendstatus(msgId);
	}
}
