/*
 * Accepts a packet only when it is a KFUserTagsEntity, the type QueryUserTagProvider returns, so
 * the cast in QueryUserTagPacketListener cannot fail.
 */
package com.zaltetro.lib.xmpp.iq;

import com.zaltetro.lib.ui.entity.KFUserTagsEntity;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

public class QueryUserTagPacketFilter implements PacketFilter
{
    @Override
    public boolean accept(Packet packet)
    {
        if (packet instanceof KFUserTagsEntity)
        {
            return true;
        }
        return false;
    }

}
