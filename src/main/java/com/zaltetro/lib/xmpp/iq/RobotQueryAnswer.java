/*
 * An IQ carrying a robot answer: the workgroup name, the question id, the answer text and a list
 * of QuestionItem entries. RobotQueryAnswerPacketListener broadcasts it as a Parcelable.
 * getChildElementXML returns null, so the IQ adds no child XML of its own. The parcel layout is
 * workgroupName, questionId, answerText, then the item list. This is not the order the fields are
 * declared in, so the Parcel constructor must follow writeToParcel, not the field list.
 */
package com.zaltetro.lib.xmpp.iq;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaltetro.lib.utils.KFLog;
import org.jivesoftware.smack.packet.IQ;

import java.util.ArrayList;

public class RobotQueryAnswer extends IQ implements Parcelable {
	
	private String workgroupName;
	private String answerText;
	private String questionId;
	/**
	 * Starts empty so that readTypedList has a list to fill and toString works before setItems is
	 * called. setItems replaces the reference without copying.
	 */
	private ArrayList items=new ArrayList();

	public RobotQueryAnswer() {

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
	
	public String getQuestionid() {
		return questionId;
	}

	public void setQuestionid(String questionId) {
		this.questionId = questionId;
	}
	
	public String getAnswertext() {
		return answerText;
	}

	public void setAnswertext(String answerText) {
		this.answerText = answerText;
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
			
			itemsString+="id"+item.getQid()+" question:"+item.getQuestion();
		}
		
		// No space is added before "questionid:". For example, workgroup "sales", question "7" and
		// answer "ok" give "workgroupname:salesquestionid:7 answertext:ok items:". The result is
		// also written to the debug log.
		String dataString = new StringBuilder().append("workgroupname:"+this.workgroupName).append("questionid:"+this.questionId).append(" answertext:"+this.answerText).append(" items:"+itemsString).toString();
		
		KFLog.d(dataString);
		return dataString;
		
	}
	
	/**
	 * Reads questionId before answerText, as writeToParcel writes them. Reordering only one of the
	 * two methods would swap these strings on the receiving side.
	 */
	public RobotQueryAnswer(Parcel in)
    {
		workgroupName = in.readString();
		questionId = in.readString();
		answerText = in.readString();
		in.readTypedList(items, QuestionItem.CREATOR);
    }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(workgroupName);
		parcel.writeString(questionId);
		parcel.writeString(answerText);
		parcel.writeTypedList(items);
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public RobotQueryAnswer createFromParcel(Parcel in)
        {
            return new RobotQueryAnswer(in);
        }

        public RobotQueryAnswer[] newArray(int size)
        {
            return new RobotQueryAnswer[size];
        }
    };
   

}
