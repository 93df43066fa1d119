/*
 * An IQ carrying a robot reply to a message: a workgroup name and a list of QuestionItem entries.
 * RobotQueryAnswerBymsgProvider fills it, and RobotQueryAnswerBymsgPacketListener broadcasts it as
 * a Parcelable. getChildElementXML returns null, so the IQ adds no child XML of its own. The
 * parcel holds workgroupName, then the typed item list.
 */
package com.zaltetro.lib.xmpp.iq;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaltetro.lib.utils.KFLog;
import org.jivesoftware.smack.packet.IQ;

import java.util.ArrayList;

public class RobotQueryAnswerBymsg extends IQ implements Parcelable {
	
	private String workgroupName;
	/**
	 * Starts empty so that readTypedList has a list to fill and toString works before setItems is
	 * called. setItems replaces the reference without copying.
	 */
	private ArrayList items=new ArrayList();

	public RobotQueryAnswerBymsg() {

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
			
			// Entries are joined with no separator. For example, items (3, "X") and (4, "Y") give
			// "id3 question:Xid4 question:Y". The joined text is also written to the debug log.
			itemsString+="id"+item.getQid()+" question:"+item.getQuestion();
		}
		
		String dataString = new StringBuilder().append("workgroupname:"+this.workgroupName).append(" items:"+itemsString).toString();
		
		KFLog.d(dataString);
		return dataString;
		
	}
	
	public RobotQueryAnswerBymsg(Parcel in)
    {
		workgroupName = in.readString();
		in.readTypedList(items, QuestionItem.CREATOR);
    }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(workgroupName);
		parcel.writeTypedList(items);
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public RobotQueryAnswerBymsg createFromParcel(Parcel in)
        {
            return new RobotQueryAnswerBymsg(in);
        }

        public RobotQueryAnswerBymsg[] newArray(int size)
        {
            return new RobotQueryAnswerBymsg[size];
        }
    };
   

}
