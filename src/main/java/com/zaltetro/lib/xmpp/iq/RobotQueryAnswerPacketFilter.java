/*
 * Accepts a packet only when it is a RobotQueryAnswer, so the cast in
 * RobotQueryAnswerPacketListener cannot fail.
 */
package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

public class RobotQueryAnswerPacketFilter implements PacketFilter{

	@Override
    public boolean accept(Packet packet)
    {
        if (packet instanceof RobotQueryAnswer)
        {
            return true;
        }
        return false;
    }
}
