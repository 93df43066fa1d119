/*
 * An IQ carrying a robot join reply: the workgroup name, the welcome text and a list of
 * QuestionItem entries. RobotJoinChatProvider fills it, and RobotJoinChatPacketListener broadcasts
 * it as a Parcelable. getChildElementXML returns null, so the IQ adds no child XML of its own. The
 * parcel layout is workgroupName, welcomeText, then the typed item list. The Parcel constructor
 * reads in that same order.
 */
package com.zaltetro.lib.xmpp.iq;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaltetro.lib.utils.KFLog;
import org.jivesoftware.smack.packet.IQ;

import java.util.ArrayList;

public class RobotJoinChat extends IQ implements Parcelable {
	
	private String workgroupName;
	private String welcomeText;
	/**
	 * Starts empty so that readTypedList in the Parcel constructor has a list to fill and toString
	 * works before setItems is called. setItems replaces this reference without copying the list.
	 */
	private ArrayList items=new ArrayList();

	public RobotJoinChat() {

	}
	
	@Override
	public String getChildElementXML() {
		return null;
	}
	
	public String getWorkgroupname() {
		return workgroupName;
	}

	public void setWorkgroupname(String workgroupName) {
		this.workgroupName = workgroupName;
	}
	
	public String getWelcometext() {
		return welcomeText;
	}

	public void setWelcometext(String welcomeText) {
		this.welcomeText = welcomeText;
	}
	
	public ArrayList getItems() {
		return items;
	}

	public void setItems(ArrayList items) {
		this.items = items;
	}
	
	@Override
	public String toString()
	{
		String itemsString="";
		for(int i=0;i<items.size();i++)
		{
			// Each element is cast to QuestionItem, so an element of any other type throws
			// ClassCastException here.
			QuestionItem item=(QuestionItem)items.get(i);
			
			// Entries are joined with no separator. For example, items (1, "A") and (2, "B") give
			// "id1 question:Aid2 question:B".
			itemsString+="id"+item.getQid()+" question:"+item.getQuestion();
		}
		
		String dataString = new StringBuilder().append("workgroupname:"+this.workgroupName).append(" welcometext:"+this.welcomeText).append(" items:"+itemsString).toString();
		
		// Every toString call also writes the text to the debug log.
		KFLog.d(dataString);
		return dataString;
		
	}
	
	RobotJoinChat(Parcel in)
    {
		workgroupName = in.readString();
		welcomeText = in.readString();
		in.readTypedList(items, QuestionItem.CREATOR);
    }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(workgroupName);
		parcel.writeString(welcomeText);
		parcel.writeTypedList(items);
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public RobotJoinChat createFromParcel(Parcel in)
        {
            return new RobotJoinChat(in);
        }

        public RobotJoinChat[] newArray(int size)
        {
            return new RobotJoinChat[size];
        }
    };
   

}
