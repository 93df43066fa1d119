/*
 * Builds a MsgPreKnow from the agentjid attribute of the element the parser is on, without
 * advancing the parser. A missing attribute leaves agentJid null.
 */
package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

public class MsgPreKnowProvider implements IQProvider
{
    @Override
    public IQ parseIQ(XmlPullParser parser)
    {
        MsgPreKnow msgpre = new MsgPreKnow();
        msgpre.setAgentJid(parser.getAttributeValue(null, "agentjid"));
        return msgpre;
    }

}
