/*
 * Accepts a packet only when it is a RobotQueryAnswerBymsg, so the cast in
 * RobotQueryAnswerBymsgPacketListener cannot fail.
 */
package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

public class RobotQueryAnswerBymsgPacketFilter implements PacketFilter{

	@Override
    public boolean accept(Packet packet)
    {
        if (packet instanceof RobotQueryAnswerBymsg)
        {
            return true;
        }
        return false;
    }
}
