package com.zaltetro.lib.xmpp.iq;

import com.zaltetro.smack.filter.PacketFilter;
import com.zaltetro.smack.packet.Packet;

/**
 * Lets only RobotQueryAnswerBymsg packets through, keeping the paired listener's cast valid.
 */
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
