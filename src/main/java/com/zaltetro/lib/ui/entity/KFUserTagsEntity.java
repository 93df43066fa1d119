/*
 * Holds the seven user tags and writes them back out as the child element of a query-user-tag2 IQ.
 * getChildElementXML emits one item element in the KFConstants tag namespace, and its attributes
 * are only the tags that are not null, each escaped through Smack's StringUtils.escapeForXML. No
 * field has a default, so a tag whose setter was never called stays null and is left out of the
 * XML.
 */
package com.zaltetro.lib.ui.entity;

import com.zaltetro.lib.utils.KFConstants;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The user's tags. It is the IQ that QueryUserTagProvider builds from a query-user-tag2 result,
 * and the value KFAPIs.getTags hands to the host app. Any tag may be null.
 */
public class KFUserTagsEntity extends IQ {

	private String nickname;
	private String sex;
	private String language;
	private String city;
	private String province;
	private String country;
	private String other;

	public KFUserTagsEntity() {
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		// The namespace is written as it stands; only the attribute values pass through
		// escapeForXML.
		buf.append("<query-user-tag2 xmlns=\"" + KFConstants.ZALTETRO_TAG_NAMESPACE + "\">");
		buf.append("<item");
		// Tags that are null are left out of the item.
		appendAttribute(buf, "nickname", nickname);
		// Attributes come out in this fixed order, whatever order the setters were called in.
		appendAttribute(buf, "sex", sex);
		appendAttribute(buf, "language", language);
		appendAttribute(buf, "city", city);
		appendAttribute(buf, "province", province);
		appendAttribute(buf, "country", country);
		appendAttribute(buf, "other", other);
		// The item is self-closing, so with only nickname and city set the result is one item tag
		// with those two attributes and nothing inside it.
		buf.append("/>");
		buf.append("</query-user-tag2>");
		return buf.toString();
	}

	private static void appendAttribute(StringBuilder buf, String name, String value) {
		if (value != null) {
			// The leading space separates each attribute from the element name or the attribute
			// before it, and escaping keeps a value that contains a quote or an ampersand from
			// breaking the attribute.
			buf.append(" " + name + "=\"" + StringUtils.escapeForXML(value) + "\"");
		}
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getOther() {
		return other;
	}

	public void setOther(String other) {
		this.other = other;
	}
}
