/*
 * Writes one timestamp as a <timestamp> element with no namespace, for use as a packet extension.
 * The value is kept and written as a string and never parsed, so any format the caller supplies
 * passes through unchanged.
 */
package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.packet.PacketExtension;

public class Msgtimestamp implements PacketExtension {
	
    private String timestamp;

    public Msgtimestamp(String timestamp) {
            this.timestamp = timestamp;
    }

    public String getElementName() {
            return "timestamp";
    }

    public String getNamespace() {
            return null;
    }

    public String toXML()
    {
        // Escaping happens here at write time, so setMsgTimestamp can change the value up to the
        // moment the packet is serialized.
        return "<timestamp>"+escapeXml(this.timestamp)+"</timestamp>";
    }

    /**
     * "&" goes first so later entities stay intact; "1<2" becomes "1&lt;2". A null value is
     * written as "null".
     */
    private static String escapeXml(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    public String getMsgTimestamp() {
            return timestamp;
    }

    public void setMsgTimestamp(String timestamp) {
            this.timestamp = timestamp;
    }
}
