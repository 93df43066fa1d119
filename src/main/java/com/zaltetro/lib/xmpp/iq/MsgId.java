package com.zaltetro.lib.xmpp.iq;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Outbound extension that writes a single <msgid> element holding the escaped message id.
 */
public class MsgId implements PacketExtension {
	
    private String msgid;

    public MsgId(String msgid) {
            this.msgid = msgid;
    }

    public String getElementName() {
            return "msgid";
    }

    public String getNamespace() {
            return null;
    }

    public String toXML()
    {
        return "<msgid>"+escapeXml(this.msgid)+"</msgid>";
    }

    /**
     * "&" is replaced first so the entities added by later replaces are not escaped again; "a<b&c"
     * becomes "a&lt;b&amp;c". A null value is written as the text "null".
     */
    private static String escapeXml(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    public String getMsgid() {
            return msgid;
    }

    public void setMsgid(String msgid) {
            this.msgid = msgid;
    }
}
