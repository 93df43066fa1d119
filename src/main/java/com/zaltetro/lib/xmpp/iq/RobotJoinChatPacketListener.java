/*
 * Broadcasts each RobotJoinChat packet under action KEFU_ROBOT_JOIN_CHAT_RESPONSE, with the packet
 * as the "robot" Parcelable extra. Receivers rebuild it through RobotJoinChat.CREATOR. The cast
 * expects only packets that RobotJoinChatPacketFilter passes.
 */
package com.zaltetro.lib.xmpp.iq;

import android.content.Context;
import android.content.Intent;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

public class RobotJoinChatPacketListener implements PacketListener {
	
	private Context context;
	

	public RobotJoinChatPacketListener(Context context)
    {
        this.context = context;
        
    }
	
	@Override
    public void processPacket(Packet packet)
    {
        
        RobotJoinChat robot = (RobotJoinChat)packet;
        
        Intent intent = new Intent("com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT_RESPONSE");
        intent.putExtra("robot", robot);
        context.sendBroadcast(intent);
    }
}
