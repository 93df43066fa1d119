/*
 * Accepts a packet only when it is a MsgPreKnow, so the cast in MsgPreKnowPacketListener cannot
 * fail for packets it passes.
 */
package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

public class MsgPreKnowPacketFilter implements PacketFilter
{

    @Override
    public boolean accept(Packet packet)
    {
        if (packet instanceof MsgPreKnow)
        {
            return true;
        }
        return false;
    }

}
