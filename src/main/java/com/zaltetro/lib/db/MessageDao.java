/*
 * Reads and writes rows of the message4 table through the static database handles inherited from
 * BaseDatabase. The package-private constructor, run from KFMessageHelper, opens those handles and
 * stores the settings manager, and every static method depends on both being set. Inserts fill in
 * the current username, the agent's nickname and avatar, and a timestamp from settings and
 * utilities. Most queries filter by that same username, so rows written under one username are not
 * seen under another. Status, read-mark and delete calls find messages by the caller-supplied
 * msgid.
 */
package com.zaltetro.lib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFUtils;

import java.util.ArrayList;
import java.util.Collections;

public class MessageDao extends BaseDatabase {
    
    /**
     * Static so the static methods can read the current username; each new MessageDao replaces it.
     */
    private static KFSettingsManager settingsManager;
    
    MessageDao(Context context) {
        super(context);
        settingsManager = KFSettingsManager.getSettingsManager(context);
    }
    
    // message type: "0" text, "1" image, "2" voice
    public static String addTextMessage(String msgId, String sessionId, String workgroupName, String agentname, String msgContent, int issend, int isRead, int sendstatus) {
    	
        // Text messages store "0" in both type and voicelength.
        return insertMessage(msgId, sessionId, workgroupName, agentname, msgContent, "0", "0", issend, isRead, sendstatus);
    }
    
    public static String addImageMessage(String msgId, String sessionId, String workgroupName, String agentname, String imgUrl, int issend, int isRead, int sendstatus) {
    	
        return insertMessage(msgId, sessionId, workgroupName, agentname, imgUrl, "1", "0", issend, isRead, sendstatus);
    }
    
    public static String addVoiceMessage(String msgId, String sessionId, String workgroupName, String agentname, String voiceUrl, String voicelength, int issend, int isRead, int sendstatus) {
    	
        // Only voice messages keep the caller's voicelength; the other kinds store "0".
        return insertMessage(msgId, sessionId, workgroupName, agentname, voiceUrl, "2", voicelength, issend, isRead, sendstatus);
    }

    public static boolean updateSendstatus(String msgid, int sendstatus) {
        ContentValues values = new ContentValues();
        values.put("sendstatus", sendstatus);
        // True if at least one row with this msgid was updated; an unknown msgid yields false.
        return writableDatabase.update("message4", values, "msgid = ?", new String[] { String.valueOf(msgid) }) > 0 ;
    }

    public static boolean deleteMessageById(int id){

        // The int id is joined into the WHERE clause, and the call returns true only when exactly
        // one row was removed, so a missing id gives false.
        return writableDatabase.delete("message4", "_id = " + id, null) == 1;
    }

    public static boolean deleteMessageByMsgId(String msgId) {

        // Same one-row rule as deleteMessageById, but matched on msgid through a bound argument.
        return writableDatabase.delete("message4", "msgid = ?", new String[] { String.valueOf(msgId) }) == 1;
    }
    
    public static boolean clearAllMessagesWithWorkgroup(String workGroupName) {
    	
        // Removes only the current username's rows in the workgroup. Because delete reports a row
        // count, the result is true whenever the call completes, even with zero matches.
        return writableDatabase.delete("message4", "username = ? and workgroupname = ?",
                new String[] { String.valueOf(settingsManager.getUsername()), String.valueOf(workGroupName) }) >= 0;
    }
    
    public static int countUnreadMessages(String workGroupName) {
    	
    	// Fetches only _id and counts the cursor's rows for the current username and workgroup.
    	// The isread = 0 filter leaves out messages already marked read (1).
    	Cursor cursor = readableDatabase.query("message4", 
    			new String[] { "_id"}, 
    			"username = ? and workgroupname = ? and isread = 0", 
    			new String[] { String.valueOf(settingsManager.getUsername()), String.valueOf(workGroupName) },
    			null, null, null);         
         
         int count = cursor.getCount();
         cursor.close();
         return count;
    }
    
    public static int getMessageSendstatus(String msgId) {
    	
    	// Returned unchanged when no row has this msgid.
    	int sendstatus = 2;
    	Cursor cursor = readableDatabase.query("message4", 
    			new String[] { "sendstatus"}, 
    			"msgid = ?", 
    			new String[] { String.valueOf(msgId) },
    			null, null, null);
    	// If a msgid appears more than once, only the first returned row's status is read.
    	if(cursor.moveToFirst()) {
    		
    		sendstatus = cursor.getInt(cursor.getColumnIndex("sendstatus"));
    	}
    	
    	cursor.close();
    	
    	return sendstatus;
    }
    
    public static boolean markAllAsRead(String workGroupName) {
        
        ContentValues values = new ContentValues();
        values.put("isread", 1);
        // Marks every message of the current user in the workgroup. Because update returns a row
        // count, comparing with -1 makes the result true whenever the call completes.
        return writableDatabase.update("message4", values, "username = ? and workgroupname = ?",
                new String[] { String.valueOf(settingsManager.getUsername()), String.valueOf(workGroupName) }) != -1 ;
    } 
    
    public static boolean markMessageAsRead(String msgId) {
        
        ContentValues values = new ContentValues();
        values.put("isread", 1);
        return writableDatabase.update("message4", values, "msgid = ?", new String[] { String.valueOf(msgId) }) > 0 ;
    }
    
    public static ArrayList getMessages(String workgroupName, int offset, int limit) {
    	
    	ArrayList chatList = new ArrayList();
        String orderBy = "_id desc";
        // Becomes SQLite's "LIMIT offset,limit": with offset 20 and limit 10, the query skips the
        // 20 newest rows by _id and returns the next 10.
        String passageCount = offset + "," + limit;
         
        Cursor cursor = readableDatabase.query("message4", 
        		new String[] { "_id","msgid","sessionid","username", "workgroupname","agentname","agentnickname","agentavatar", "content","type","voicelength","issend","isread", "timestamp","sendstatus"},
        		"username = ? and workgroupname = ?",
        		new String[] { String.valueOf(settingsManager.getUsername()), String.valueOf(workgroupName) },
        		null, null, orderBy, passageCount);         
         
        // The column indexes below follow the order of the projection array above, so changing
        // that array means renumbering these reads.
        int resultCounts = cursor.getCount();
        // With zero rows, resultCounts is 0 and the loop never reads from the cursor.
        cursor.moveToFirst();
        for (int i = 0; i < resultCounts; i++) {
            KFChatEntity chat = new KFChatEntity();
            int id = cursor.getInt(0);
            String msgId = cursor.getString(1);
            String sessionId = cursor.getString(2);
            String username = cursor.getString(3);
            String workgroupname = cursor.getString(4);
            String agentname = cursor.getString(5);
            String agentnickname = cursor.getString(6);
            String agentavatar = cursor.getString(7);
            String content = cursor.getString(8);
            String type = cursor.getString(9);
            String voicelength = cursor.getString(10);
            int issend = cursor.getInt(11);
            int isread = cursor.getInt(12);
            String timestamp = cursor.getString(13);
            int sendstatus = cursor.getInt(14);

            chat.setId(id);
            chat.setMsgid(msgId);
            chat.setSessionid(sessionId);
            chat.setUsername(username);
            chat.setWorkgroupname(workgroupname);
            chat.setAgentname(agentname);
            chat.setAgentnickname(agentnickname);
            chat.setAgentavatar(agentavatar);            
            chat.setContent(content);
            chat.setType(type);
            chat.setVoicelength(voicelength);
            chat.setIssend(issend);
            chat.setIsread(isread);
            chat.setTimestamp(timestamp);
            chat.setSendstatus(sendstatus);           
            
            chatList.add(chat);
             
            cursor.moveToNext();
        }
         
        cursor.close();
        // The page was fetched newest-first; the final order comes from KFChatEntity's own
        // comparison.
        Collections.sort(chatList);
       
        return chatList;
    }
    
    private static String insertMessage(String msgId, String sessionId, String workgroupName, String agentname, String msgContent, String type, String voicelength, int isSend, int isRead, int sendstatus) {
        ContentValues values = buildMessageValues(msgId, sessionId, workgroupName, agentname, msgContent, type, voicelength, isSend, isRead, sendstatus);
        // The row id from insert is not kept; callers identify the message by msgId.
        writableDatabase.insert("message4", null, values);
        return msgId;
    }      
     
    private static ContentValues buildMessageValues(String msgId, String sessionId, String workgroupName, String agentname, String msgContent, String type, String voicelength, int isSend, int isRead, int sendstatus) {
        ContentValues values = new ContentValues();
        values.put("msgid", msgId);
        values.put("sessionid", sessionId);
        // username, agentnickname and agentavatar are read from settings at insert time, so later
        // changes to a nickname or avatar do not alter stored rows.
        values.put("username", settingsManager.getUsername());
        values.put("workgroupname", workgroupName);
        values.put("agentname", agentname);
        values.put("agentnickname", settingsManager.getAgentnickname(agentname));
        values.put("agentavatar", settingsManager.getAgentavatar(agentname));  
        values.put("content", msgContent);
        values.put("type", type);
        values.put("voicelength", voicelength);
        values.put("issend", isSend);
        values.put("isread", isRead);
        // The timestamp is KFUtils.getDate() at insert time, not a time supplied with the message.
        values.put("timestamp", KFUtils.getDate());
        values.put("sendstatus", sendstatus);

        return values;
    } 
    
}
