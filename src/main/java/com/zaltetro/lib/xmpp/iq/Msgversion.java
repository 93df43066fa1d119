/*
 * Writes one version value as a <version> element with no namespace, for use as a packet
 * extension. The string is kept as given and never checked or parsed, so any version format is
 * written unchanged.
 */
package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.packet.PacketExtension;

public class Msgversion implements PacketExtension {
	
    private String version;

    public Msgversion(String version) {
            this.version = version;
    }

    public String getElementName() {
            return "version";
    }

    public String getNamespace() {
            return null;
    }

    public String toXML()
    {
        // Escaping happens at write time, so a value replaced through setMsgVersion appears in the
        // next toXML output.
        return "<version>"+escapeXml(this.version)+"</version>";
    }

    /**
     * "&" goes first so later entities are not escaped again; "1.0<2" becomes "1.0&lt;2". A null
     * value is written as "null".
     */
    private static String escapeXml(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    public String getMsgVersion() {
            return version;
    }

    public void setMsgVersion(String version) {
            this.version = version;
    }
}
