/*
 * Accepts a packet only when it is a RobotJoinChat, so the cast in RobotJoinChatPacketListener
 * cannot fail.
 */
package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

public class RobotJoinChatPacketFilter implements PacketFilter{

	@Override
    public boolean accept(Packet packet)
    {
        if (packet instanceof RobotJoinChat)
        {
            return true;
        }
        return false;
    }
}
