/*
 * Writes one message type as a <type> element with no namespace, for use as a packet extension.
 * getNamespace returns null, so toXML adds no xmlns, and the value is passed through as a plain
 * string.
 */
package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.packet.PacketExtension;

public class Msgtype implements PacketExtension {
	
    private String type;

    public Msgtype(String type) {
            this.type = type;
    }

    public String getElementName() {
            return "type";
    }

    public String getNamespace() {
            return null;
    }

    public String toXML()
    {
        // The value is escaped on every call, so a value set later through setMsgType shows up in
        // the next output.
        return "<type>"+escapeXml(this.type)+"</type>";
    }

    /**
     * "&" goes first to avoid double escaping; "a&b" becomes "a&amp;b". A null value is written as
     * "null".
     */
    private static String escapeXml(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    public String getMsgType() {
            return type;
    }

    public void setMsgType(String type) {
            this.type = type;
    }
}
