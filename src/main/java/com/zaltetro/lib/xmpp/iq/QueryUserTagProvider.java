/*
 * Parses a query-user-tag2 reply into a KFUserTagsEntity. It reads the attributes of item elements
 * until the closing query-user-tag2 tag.
 */
package com.zaltetro.lib.xmpp.iq;

import com.zaltetro.lib.ui.entity.KFUserTagsEntity;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

public class QueryUserTagProvider implements IQProvider
{

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception
	{
		KFUserTagsEntity usertag = new KFUserTagsEntity();
		
		boolean done = false;
		
		while(done == false)
		{
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG)
			{
				String name = parser.getName();
				// Every item element overwrites all seven fields, so when there are several items
				// the last one wins. An attribute missing from that item sets its field to null.
				if (name.equals("item"))
				{
					usertag.setNickname(parser.getAttributeValue("", "nickname"));
					usertag.setSex(parser.getAttributeValue("", "sex"));
					usertag.setLanguage(parser.getAttributeValue("", "language"));
					usertag.setCity(parser.getAttributeValue("", "city"));
					usertag.setProvince(parser.getAttributeValue("", "province"));
					usertag.setCountry(parser.getAttributeValue("", "country"));
					usertag.setOther(parser.getAttributeValue("", "other"));
				}
				
			}
			else if (eventType == XmlPullParser.END_TAG)
            {
                String name = parser.getName();
                // The loop ends only on this end tag and leaves the parser on it. End tags of
                // nested elements such as item are passed over.
                if (name.equals("query-user-tag2"))
                {
                    done = true;
                }
            }
		}
		return usertag;
	}

}
