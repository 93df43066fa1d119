/*
 * Parses a robot-join-chat2 reply into a RobotJoinChat. Workgroupname and welcometext come from
 * the attributes of the current element. Then each item element below it adds a QuestionItem,
 * until the robot-join-chat2 end tag.
 */
package com.zaltetro.lib.xmpp.iq;

import com.zaltetro.lib.utils.KFLog;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class RobotJoinChatProvider implements IQProvider{
	
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception
	{	
		
		KFLog.d(parser.toString());
		RobotJoinChat robot = new RobotJoinChat();
		// These attributes are read before the loop, while the parser is still on the opening
		// element. After next() is called, getAttributeValue refers to other elements.
		robot.setWorkgroupname(parser.getAttributeValue(null, "workgroupname"));
		robot.setWelcometext(parser.getAttributeValue(null, "welcometext"));
		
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
					// Items keep document order, and duplicates are not removed. For example, two
					// items with id 1 give two entries.
					itemArrayList.add(questionItem);
				}
				
			}
			else if (eventType == XmlPullParser.END_TAG)
            {	
                String name = parser.getName();
                // Only this end tag stops the loop. The closing item tags are passed over.
                if (name.equals("robot-join-chat2"))
                {
                    done = true;
                }
            }
		}
		
		robot.setItems(itemArrayList);
		return robot;
	}
}
