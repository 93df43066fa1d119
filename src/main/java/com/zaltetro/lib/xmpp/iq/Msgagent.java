/*
 * Writes one agent value as an <agent> element with no namespace, so it can be added to an
 * outgoing packet as an extension. getNamespace returns null, which is why toXML writes no xmlns
 * attribute.
 */
package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.packet.PacketExtension;

public class Msgagent implements PacketExtension {
	
    private String agent;

    public Msgagent(String agent) {
            this.agent = agent;
    }

    public String getElementName() {
            return "agent";
    }

    public String getNamespace() {
            return null;
    }

    public String toXML()
    {
        // The value is escaped on every call, so a change made through setMsgAgent shows up in the
        // next toXML output.
        return "<agent>"+escapeXml(this.agent)+"</agent>";
    }

    /**
     * "&" goes first to avoid double escaping; "x&y" becomes "x&amp;y". A null value is written as
     * "null".
     */
    private static String escapeXml(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    public String getMsgAgent() {
            return agent;
    }

    public void setMsgAgent(String agent) {
            this.agent = agent;
    }
}
