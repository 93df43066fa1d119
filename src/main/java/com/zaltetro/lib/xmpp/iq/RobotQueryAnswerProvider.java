/*
 * Builds a RobotQueryAnswer from a robot-query-answer IQ element. Three attributes are read from
 * that element first, then the parser walks forward, turning each nested item start tag into a
 * QuestionItem, and stops at the closing robot-query-answer tag.
 */
package com.zaltetro.lib.xmpp.iq;

import com.zaltetro.lib.utils.KFLog;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class RobotQueryAnswerProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		
		KFLog.d(parser.toString());
		
		
		RobotQueryAnswer answerPacket = new RobotQueryAnswer();
		
		
		 // These reads come before the first parser.next(), so they take the outer element's
		 // attributes; an absent attribute yields null.
		 answerPacket.setWorkgroupname(parser.getAttributeValue(null, "workgroupname"));
		 answerPacket.setQuestionid(parser.getAttributeValue(null, "questionid"));
		 answerPacket.setAnswertext(parser.getAttributeValue(null, "answertext"));
		 
		 ArrayList<QuestionItem> items = new ArrayList<QuestionItem>();
		 boolean done = false;
		 int eventType;
		 String elementName; 
		 while (!done) {
	            eventType = parser.next();
	            if (eventType == XmlPullParser.START_TAG) {
	            	elementName = parser.getName();
	                if (elementName.equals("item")) {
	                	QuestionItem item = new QuestionItem();
	                	item.setQid(parser.getAttributeValue("", "id"));
	                	item.setQuestion(parser.getAttributeValue("", "question"));

	                	items.add(item);
	                }
	                
	            } else if (eventType == XmlPullParser.END_TAG) {
	                // Only the outer closing tag ends the loop; item end tags pass through
	                // unchanged.
	                if (parser.getName().equals("robot-query-answer")) {
	                    done = true;
	                }
	            }
	        }
		 
		 answerPacket.setItems(items);
		 
		 return answerPacket;
	}

}
