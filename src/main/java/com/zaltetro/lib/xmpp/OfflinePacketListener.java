/*
 * Stores and announces a message that arrives through the offline path, with the same steps as a
 * live chat message. A body that is an http URL ending in .amr or .wav becomes a local file path,
 * and the voice length is taken from the file name. The message is then saved, broadcast as a chat
 * message inside the app package, passed to the service helper and acknowledged to the sender.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFTools;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class OfflinePacketListener implements PacketListener{

	/**
	 * Context for the database, the broadcast, the service helper and the acknowledgement.
	 */
	private Context context;

	/**
	 * 功能：构造一个IM 聊天消息接收器
	 * @param context
	 */
	public OfflinePacketListener(Context context){
		this.context = context;
	}

	@Override
	public void processPacket(Packet packet) {

		// Throws ClassCastException if the packet is not a Message.
		Message message = (Message) packet;
		String voiceLength = "0";

		String sessionId = message.getPacketID();
		String fromUser = StringUtils.parseName(message.getFrom());
		String subject = message.getSubject();
		String content = message.getBody();
		String voiceurl = "";

        //解析后台发送过来的语音url
		if(content != null && content.trim().startsWith("http") && (content.trim().endsWith(".amr") || content.trim().endsWith(".wav")))
		{
			// The untrimmed body is kept as the remote URL; content is later replaced by the local
			// path.
			voiceurl = content;
			
			String[] splits = voiceurl.split("/");
			String vurl = "";
			if(splits.length > 0)
			{
				vurl = splits[splits.length-1];
			}
			
			//重新调整content，使其为我们录音的成功写入到sd卡的文件路径
			content = KFFileUtils.getVoiceWritePath(vurl);
			
			//语音时长为文件名最后一个"_"之后、扩展名之前的部分
			String[] vsplits = vurl.split("_");
			if(vsplits.length > 0)
			{
				String vlength = vsplits[vsplits.length-1];
				// "clip_7.wav" splits on "_" into a last part "7.wav", so voiceLength becomes "7".
				voiceLength = vlength.substring(0, vlength.lastIndexOf("."));
			}		
		}
		
		// The returned id is sent as the msgid extra, so the row must exist before the broadcast.
		String msgId = KFMessageHelper.getMessageHelper(context).addMessage(sessionId, fromUser, subject, content, 0, 0, 2, voiceLength);			

		//send broadcast intent
		Intent intent = new Intent("com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED");
		intent.setPackage(context.getPackageName());
		intent.putExtra("type", "chat");
		intent.putExtra("msgid", msgId);
		intent.putExtra("sessionid", sessionId);
		intent.putExtra("body", content);
		intent.putExtra("voiceurl", voiceurl);
		intent.putExtra("from", fromUser);
		intent.putExtra("subject", subject);
		intent.putExtra("thread", message.getThread());
		intent.putExtra("voicelength", voiceLength);
		// Uses the same action and extra names as live chat messages, so receivers cannot tell the
		// two apart.
		context.sendBroadcast(intent);

		//maybeAquireWakelock
		KFMainService.maybeAquireWakelock();
		// For voice messages the helper receives the local path as content, together with the
		// original URL.
		KFTools.startSvcXMPPMsg(context, content, voiceurl, fromUser);	
		
		//发送ack消息
		KFAPIs.ackMessageReceived(fromUser, message.getSubject(), message.getPacketID(), context);
	}
}
