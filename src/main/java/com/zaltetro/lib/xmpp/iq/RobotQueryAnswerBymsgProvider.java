/*
 * Parses a robot-query-answer-bymsg2 reply into a RobotQueryAnswerBymsg. The workgroupname
 * attribute comes from the current element. Then each item element adds a QuestionItem, until the
 * closing robot-query-answer-bymsg2 tag.
 */
package com.zaltetro.lib.xmpp.iq;

import com.zaltetro.lib.utils.KFLog;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class RobotQueryAnswerBymsgProvider implements IQProvider{
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception
	{	
		
		KFLog.d(parser.toString());
		RobotQueryAnswerBymsg robot = new RobotQueryAnswerBymsg();
		// Read before the loop, while the parser is still on the opening element. After next() is
		// called, the attributes belong to other elements.
		robot.setWorkgroupname(parser.getAttributeValue(null, "workgroupname"));
		
		ArrayList itemArrayList=new ArrayList();
		
		boolean done = false;
		
		while(done == false)
		{
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG)
			{
				String name = parser.getName();
				
				if (name.equals("item"))
				{
					
					QuestionItem questionItem = new QuestionItem();
					
					questionItem.setQid(parser.getAttributeValue("", "id"));
					questionItem.setQuestion(parser.getAttributeValue("", "question"));
					// Items keep document order, and duplicates are not removed. An item with no
					// id or question attribute gives a QuestionItem with that field null.
					itemArrayList.add(questionItem);
				}
				
			}
			else if (eventType == XmlPullParser.END_TAG)
            {	
                String name = parser.getName();
                if (name.equals("robot-query-answer-bymsg2"))
                {
                    done = true;
                }
            }
		}
		
		robot.setItems(itemArrayList);
		return robot;
	}
}
