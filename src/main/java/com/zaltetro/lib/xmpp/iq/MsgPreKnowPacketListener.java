/*
 * Turns each MsgPreKnow packet into a broadcast with action MSG_PRE_KNOW and puts the packet
 * itself in the "msgpreknow" extra as a Parcelable. The cast expects only MsgPreKnow packets, the
 * only type MsgPreKnowPacketFilter passes. Any other packet type throws ClassCastException.
 */
package com.zaltetro.lib.xmpp.iq;

import android.content.Context;
import android.content.Intent;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

public class MsgPreKnowPacketListener implements PacketListener
{

    private Context context;

    public MsgPreKnowPacketListener(Context context)
    {
        this.context = context;

    }

    @Override
    public void processPacket(Packet packet)
    {
        MsgPreKnow msgpreknow = (MsgPreKnow) packet;
        Intent intent = new Intent("com.zaltetro.lib.action.MSG_PRE_KNOW");
        intent.putExtra("msgpreknow", msgpreknow);
        context.sendBroadcast(intent);
    }

}
