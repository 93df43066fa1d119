/*
 * An IQ carrying one agent JID that can also be passed between Android components as a Parcelable.
 * getChildElementXML returns null, so the IQ adds no child XML of its own. The parcel holds only
 * agentJid, as a single string.
 */
package com.zaltetro.lib.xmpp.iq;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.IQ;

public class MsgPreKnow extends IQ implements Parcelable{

	private String agentJid;

	public MsgPreKnow() {


	}
	
	@Override
	public String getChildElementXML() {
		return null;
	}
	
	public String getAgentJid() {
		return agentJid;
	}

	public void setAgentJid(String agentJid) {
		this.agentJid = agentJid;
	}
	
	@Override
	public String toString()
	{
		return this.agentJid;
	}
	
	/**
	 * Reads the one string that writeToParcel writes. A field added later must be written and read
	 * in the same order.
	 */
	MsgPreKnow(Parcel in)
    {
		agentJid = in.readString();
    }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(agentJid);		
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public MsgPreKnow createFromParcel(Parcel in)
        {
            return new MsgPreKnow(in);
        }

        public MsgPreKnow[] newArray(int size)
        {
            return new MsgPreKnow[size];
        }
    };

}
