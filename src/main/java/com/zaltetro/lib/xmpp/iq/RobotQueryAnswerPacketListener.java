/*
 * Broadcasts each RobotQueryAnswer packet under action KEFU_ROBOT_QUERY_ANSWER_RESPONSE, with the
 * packet as the "robot" Parcelable extra. Receivers rebuild it through RobotQueryAnswer.CREATOR.
 * The cast expects only packets that RobotQueryAnswerPacketFilter passes.
 */
package com.zaltetro.lib.xmpp.iq;

import android.content.Context;
import android.content.Intent;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

public class RobotQueryAnswerPacketListener implements PacketListener {
	
	private Context context;
	

	public RobotQueryAnswerPacketListener(Context context)
    {
        this.context = context;
        
    }
	
	@Override
    public void processPacket(Packet packet)
    {
        
        RobotQueryAnswer robot = (RobotQueryAnswer)packet;
        
        Intent intent = new Intent("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_RESPONSE");
        intent.putExtra("robot", robot);
        context.sendBroadcast(intent);
    }
}
