package com.zaltetro.lib.ui.entity;

/**
 * One chat message row, as stored in table message4 or added in memory by the chat screen.
 * issend: 1 sent / 0 received; sendstatus: 1 sending / 2 sent / 3 failed; type: "0" text,
 * "1" image, "2" voice.
 */
public class KFChatEntity implements Comparable<KFChatEntity> {

	private int id; // _id of the row, 0 for rows not read from the database
	private String msgid;
	private String sessionid;
	private String username;
	private String workgroupname;
	private String agentname;
	private String agentnickname;
	private String agentavatar;
	private String content;
	private String type;
	private String voicelength;
	private int issend;
	private int isread;
	private String timestamp; // yyyy-MM-dd HH:mm:ss
	private int sendstatus;

	public KFChatEntity() {
	}

	/**
	 * Oldest first. Rows read from the database are ordered by their _id; rows added in memory
	 * have id 0, so they are ordered by timestamp, whose "yyyy-MM-dd HH:mm:ss" form sorts as text.
	 */
	@Override
	public int compareTo(KFChatEntity another) {
		if (this.id > 0 && another.id > 0) {
			return this.id < another.id ? -1 : (this.id == another.id ? 0 : 1);
		}
		String left = this.timestamp == null ? "" : this.timestamp;
		String right = another.timestamp == null ? "" : another.timestamp;
		return left.compareTo(right);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setWorkgroupname(String workgroupname) {
		this.workgroupname = workgroupname;
	}

	public String getAgentname() {
		return agentname;
	}

	public void setAgentname(String agentname) {
		this.agentname = agentname;
	}

	public void setAgentnickname(String agentnickname) {
		this.agentnickname = agentnickname;
	}

	public void setAgentavatar(String agentavatar) {
		this.agentavatar = agentavatar;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVoicelength() {
		return voicelength;
	}

	public void setVoicelength(String voicelength) {
		this.voicelength = voicelength;
	}

	public int getIssend() {
		return issend;
	}

	public void setIssend(int issend) {
		this.issend = issend;
	}

	public void setIsread(int isread) {
		this.isread = isread;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public int getSendstatus() {
		return sendstatus;
	}

	public void setSendstatus(int sendstatus) {
		this.sendstatus = sendstatus;
	}
}
