/*
 * Broadcasts each RobotQueryAnswerBymsg packet under action
 * KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE, with the packet as the "robot" Parcelable extra.
 * Receivers rebuild it through its CREATOR. The cast expects only packets that
 * RobotQueryAnswerBymsgPacketFilter passes.
 */
package com.zaltetro.lib.xmpp.iq;

import android.content.Context;
import android.content.Intent;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

public class RobotQueryAnswerBymsgPacketListener implements PacketListener {
	
	private Context context;
	

	public RobotQueryAnswerBymsgPacketListener(Context context)
    {
        this.context = context;
        
    }
	
	@Override
    public void processPacket(Packet packet)
    {
        
        RobotQueryAnswerBymsg robot = (RobotQueryAnswerBymsg)packet;
        
        Intent intent = new Intent("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE");
        intent.putExtra("robot", robot);
        context.sendBroadcast(intent);
    }
}
