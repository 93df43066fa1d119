/*
 * Copies the seven tag fields of a received KFUserTagsEntity into the XmppTag instance for the
 * context, instead of broadcasting the packet. The cast expects only KFUserTagsEntity packets, as
 * QueryUserTagPacketFilter passes.
 */
package com.zaltetro.lib.xmpp.iq;

import android.content.Context;

import com.zaltetro.lib.ui.entity.KFUserTagsEntity;
import com.zaltetro.lib.xmpp.XmppTag;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

public class QueryUserTagPacketListener implements PacketListener
{

	private Context context;
	
	public QueryUserTagPacketListener(Context context)
    {
        this.context = context;
    }
	
	@Override
	public void processPacket(Packet packet)
	{
		KFUserTagsEntity usertags = (KFUserTagsEntity)packet;

        // Each field is passed on exactly as parsed, including null for any attribute the item
        // element lacked.
        XmppTag.getInstance(context).setTagNickname(usertags.getNickname());
        XmppTag.getInstance(context).setTagSex(usertags.getSex());
        XmppTag.getInstance(context).setTagLanguage(usertags.getLanguage());
        XmppTag.getInstance(context).setTagCountry(usertags.getCountry());
        XmppTag.getInstance(context).setTagProvince(usertags.getProvince());
        XmppTag.getInstance(context).setTagCity(usertags.getCity());
        XmppTag.getInstance(context).setTagOther(usertags.getOther());
	}
}
