/*
 * Holds one robot question, an id and its text. It is the list element inside RobotJoinChat,
 * RobotQueryAnswer and RobotQueryAnswerBymsg. Being Parcelable lets those packets carry their
 * lists in broadcasts. The parcel order is qid, then question.
 */
package com.zaltetro.lib.xmpp.iq;

import android.os.Parcel;
import android.os.Parcelable;

public class QuestionItem implements Parcelable{
	
	private String qid;
	private String question;

	public QuestionItem() {
		
	}
	
	public String getQid() {
		return qid;
	}
	
	public void setQid(String qid) {
		this.qid = qid;
	}
	
	public String getQuestion() {
		return question;
	}
	
	public void setQuestion(String question) {
		this.question = question;
	}
	

	/**
	 * Must read in the same order writeToParcel writes. Swapping the two lines would silently swap
	 * the id and the text.
	 */
	QuestionItem(Parcel in)
    {
		qid = in.readString();
		question = in.readString();
    }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(qid);
		out.writeString(question);
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public QuestionItem createFromParcel(Parcel in)
        {
            return new QuestionItem(in);
        }

        public QuestionItem[] newArray(int size)
        {
            return new QuestionItem[size];
        }
    };

}
