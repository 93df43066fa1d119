/*
 * Registers XMPP accounts and starts login for this client, then sends custom IQ requests over a
 * shared authenticated connection. Login methods check the network, create an account through a
 * short-lived connection in register, save the username and password in settings, and start the
 * service with the CONNECT action. The request connection is not opened here: it arrives through
 * the listener added by registerListener and is kept in a static field. Each request method sends
 * only when that connection is connected and authenticated; otherwise it starts a visitor login
 * and drops the request.
 */
package com.zaltetro.lib.xmpp;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zaltetro.OpenUDID.OpenUDID_manager;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.service.KFXmppManager;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFNetworkUtils;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.utils.KFTools;
import com.zaltetro.lib.utils.KFUtils;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

public class XmppAccountManager{
	
	/**
	 * Created on the first getInstance call. The Context given then is kept, and contexts passed
	 * on later calls are ignored.
	 */
	private static XmppAccountManager instance;
	/**
	 * Set only by the constructor, together with settingsManager. The static register method reads
	 * both, so getInstance must have run before register is called.
	 */
	static Context context;
	private static String appKey;
	
	static KFSettingsManager settingsManager;	
	/**
	 * Replaced by the listener from registerListener on every new connection, including a null
	 * one. The request methods read it.
	 */
	static XMPPConnection connection;
	
	private XmppAccountManager(Context c)
	{
		context = c;
		settingsManager = KFSettingsManager.getSettingsManager(context);
	}
	
	public static XmppAccountManager getInstance(Context c)
	{
		if(instance == null)
		{
			instance = new XmppAccountManager(c);
		}
		return instance;
	}
	
	
	/**
	 * Each connection that KFXmppManager reports becomes the shared one. Only an authenticated
	 * connection also posts DISPLAY_THREEPAGES; a null or unauthenticated one is stored without
	 * any message.
	 */
	public void registerListener(KFXmppManager xm)
	{
		XmppConnectionChangeListener changeListener = new XmppConnectionChangeListener() {
			public void newConnection(XMPPConnection connection) {
				XmppAccountManager.connection = connection;
				if(connection != null && connection.isAuthenticated())
				{
					// 登录成功后通知界面显示页面
					KFAPIs.sendEmptyMessage(KFAPIs.DISPLAY_THREEPAGES);
				}
			}
		};
		xm.registerConnectionChangeListener(changeListener);
	}
	
	
	
	/**
	 * A username already in settings is reused and connects at once, with no registration.
	 * Otherwise the name is built as the OpenUDID, an underscore and the app key, then registered
	 * with the fixed password. If OpenUDID is not initialized, username stays empty, register
	 * returns -400001 because the length is under 6, and the method ends in the "other error" log
	 * without connecting.
	 */
	public void loginWithOpenUDID()
	{
		String openUDID = "";
		String username = "";
		String password = "zaltetro";
		
		// 0. 检查网络
		if(KFNetworkUtils.isNetConnected(context) == false)
		{
			// 停止登录
			KFLog.d("无网络链接");
			return;
		}
		
		// 1.1 使用已有的username
		username = settingsManager.getUsername();
		if(username.length() < 1 )
		{
			// 1.2 生成新username
			OpenUDID_manager.sync(context);
			if(OpenUDID_manager.isInitialized())
			{
				appKey = KFUtils.getAppKey(context);
				openUDID = OpenUDID_manager.getOpenUDID();
				username = openUDID + "_" + appKey;
			}
		
			
			// 2. 注册openUDID到服务器
			int registerResultCode = register(username, password);
			// Both 1 (created) and -400003 (already exists) lead to the same save-and-connect
			// steps, so a name already registered is simply reused. Any other code only logs.
			if(registerResultCode == 1)
			{
				// 3.1 注册成功后
				settingsManager.setUsername(username);
				settingsManager.setPassword(password);
				
				// 4. 开始登录
				KFTools.startSvcIntent(context, "com.zaltetro.lib.action.CONNECT");
			}
			else if(registerResultCode == -400003)
			{
				// 3.2 如果已经注册成功，则直接登录
				settingsManager.setUsername(username);
				settingsManager.setPassword(password);
				
				// 4. 开始登录
				KFTools.startSvcIntent(context, "com.zaltetro.lib.action.CONNECT");
			}
			else
			{
				KFLog.d("other error");
			}
		}
		else
		{
			KFTools.startSvcIntent(context, "com.zaltetro.lib.action.CONNECT");
		}
		
	}
	
	/**
	 * 以访客身份登录客户端
	 * 
	 * @param username the valid username for register
	 */
	public void loginWithUsername(String username)
	{
		// 0. 检查网络
		if(KFNetworkUtils.isNetConnected(context) == false)
		{
			// 停止登录
			KFLog.d("无网络链接");
			return;
		}
		
		// 1. 注册
		String password = "zaltetro";
		// Outcomes are handled as in loginWithOpenUDID: only 1 and -400003 save the credentials
		// and connect. A name shorter than 6 characters returns -400001 and ends in the error log.
		// Because the network was checked above, register's offline toast shows only if the
		// network drops in between.
		int registerResultCode = register(username, password);
		if(registerResultCode == 1)
		{
			// 2.1 注册成功后，开始登录
			
			KFLog.d("开始登录");
			
			settingsManager.setUsername(username);
			settingsManager.setPassword(password);
			
			// 4. 开始登录
			KFTools.startSvcIntent(context, "com.zaltetro.lib.action.CONNECT");
		}
		else if(registerResultCode == -400003)
		{
			// 2.2 如果已经注册成功，则直接登录
			KFLog.d("用户已存在");
			
			settingsManager.setUsername(username);
			settingsManager.setPassword(password);
			
			// 4. 开始登录
			KFTools.startSvcIntent(context, "com.zaltetro.lib.action.CONNECT");
		}
		else
		{
			KFLog.d("loginWithUsername error");
		}
	}
	
	/**
	 * 使用用户自行设置的用户名和密码进行注册。
	 * 
	 * @param username the valid username for register
	 * @param password the new password
	 */
	public void registerWithUsernameAndPassword(String username, String password)
	{
		// Callers learn the outcome only from the REGISTER_RESULT broadcast; register sends none
		// for a short name or password, a taken name or a bad request, so those report false here.
		if (register(username, password) < 0) {
			Intent intent = new Intent("com.zaltetro.lib.action.XMPP.REGISTER_RESULT");
			intent.putExtra("result", false);
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * 使用已注册好的用户名和密码进行登录
	 */
	public void loginWithUsernameAndPassword(String username, String password)
	{
		// 不检查网络
		
		settingsManager.setUsername(username);
		// Nothing is registered or validated here. The pair is saved and the service connects with
		// it, so a wrong password only shows up in the connection attempt.
		settingsManager.setPassword(password);
		KFTools.startSvcIntent(context, "com.zaltetro.lib.action.CONNECT");
	}
	
	/**
	 * Returns 1 when the account was created and 0 when offline or on an unexpected error. It
	 * returns -400001 or -400002 when the username or password is shorter than 6 characters,
	 * -400003 when the name is taken and -400004 on a bad request. The REGISTER_RESULT broadcast
	 * goes out only for 1 (true) and for the unexpected-error 0 (false).
	 */
	public static int register(String username, String password)
	{
		// 0. 检查网络
		if(KFNetworkUtils.isNetConnected(context) == false)
		{
			KFLog.d("无网络链接");
			Toast.makeText(context, KFResUtil.getResofR(context).getString("zaltetro_network_disconnected"), Toast.LENGTH_LONG).show();
			return 0;
		}
		
		// 1. 验证username和password的长度
		if (username.length() < 6) 
		{
			return -400001;
		}
		if (password.length() < 6) 
		{
			return -400002;
		}
		
		// 2. 注册
		ConnectionConfiguration config = new ConnectionConfiguration(settingsManager.getAppDomain(), KFConstants.APP_PORT);
		config.setDebuggerEnabled(KFAPIs.DEBUG);
		// This connection exists only to create the account, so it announces no presence and loads
		// no roster.
		config.setSendPresence(false);
		config.setRosterLoadedAtLogin(false);
		// A separate connection from the shared one, disconnected on both the success and the
		// failure path.
		XMPPConnection registerConnection = new XMPPConnection(config);	
		try {
			registerConnection.connect();
			AccountManager accountManager = new AccountManager(registerConnection);
			accountManager.createAccount(username, password);
		}
		catch (Exception e) 
		{
			KFLog.d(e.toString());
			// Disconnecting before the result is mapped means the early returns below leave no
			// connection open.
			registerConnection.disconnect();
			// The exception text is matched exactly: only "conflict(409)" maps to -400003 (account
			// already exists) and "bad-request(400)" to -400004. Both return at once, skipping the
			// result broadcast below.
			if(e.toString().equals("conflict(409)"))
			{
				return -400003;
			}
			else if(e.toString().equals("bad-request(400)"))
			{
				return -400004;
			}
			else{
				KFLog.d(e.toString());
			}
			
			Intent intent = new Intent("com.zaltetro.lib.action.XMPP.REGISTER_RESULT");
			intent.putExtra("result", false);
			context.sendBroadcast(intent);
			return 0;
		}		
		registerConnection.disconnect();
		
		Intent intent = new Intent("com.zaltetro.lib.action.XMPP.REGISTER_RESULT");
		intent.putExtra("result", true);
		context.sendBroadcast(intent);
		
		return 1;
	}
	
	/**
	 * Same guard as every request method. Without an authenticated connection a visitor login is
	 * started and this request is neither sent nor queued, so callers must ask again after the new
	 * connection is reported.
	 */
	public void validateAppkey()
	{
		if (connection != null && connection.isConnected() && connection.isAuthenticated()) {

		}
		else
		{
			KFAPIs.visitorLogin(context);
			return;
		}
		
		ValidateAppKeyPacket validateAppkeyPacket = new ValidateAppKeyPacket();
		connection.sendPacket(validateAppkeyPacket);
	}
	
	/**
	 * 获取指定workgroup的客服在线状态
	 * 
	 * @param workgroupName 由自己指定的workgroup名字
	 */
	public void requestWorkgroupOnlineStatus(String workgroupName)
	{
		if (connection != null && connection.isConnected() && connection.isAuthenticated()) {

		}
		else
		{
			KFAPIs.visitorLogin(context);
			return;
		}
		
		// For example, a workgroup named sales becomes sales followed by the workgroup domain
		// suffix from settings.
		String workgroupJID = workgroupName+settingsManager.getAppAtWorkgroupDomain();
		WorkgroupOnlineStatusPacket workgroupOnlineStatusPacket = new WorkgroupOnlineStatusPacket(workgroupJID);
		connection.sendPacket(workgroupOnlineStatusPacket);
	}
	
	/**
	 * 请求指定workgroupName的所有FAQ数据。
	 * 
	 * @param workgroupName 由自己指定的workgroup名字
	 */
	public void requestFAQ(String workgroupName)
	{
		if (connection != null && connection.isConnected() && connection.isAuthenticated()) {

		}
		else
		{
			KFAPIs.visitorLogin(context);
			return;
		}
		
		RequestFAQSections faqPacket = new RequestFAQSections(workgroupName);
		connection.sendPacket(faqPacket);
	}
	
	public void requestFAQItems(String sectionid)
	{
		if (connection != null && connection.isConnected() && connection.isAuthenticated()) {

		}
		else
		{
			KFAPIs.visitorLogin(context);
			return;
		}
		
		RequestFAQSectionItems faqSectionItemsPacket = new RequestFAQSectionItems(sectionid);
		connection.sendPacket(faqSectionItemsPacket);
	}
	
	/**
	 * 主动发起用户进入客服会话
	 * 
	 * @param workgroupName 配置参数或者启动参数中指定的workgroup
	 * @param subject 希望发送给技能组客服人员的消息
	 */
	public void joinChatSession(String workgroupName, String subject)
	{
		if (connection != null && connection.isConnected() && connection.isAuthenticated()) {

		}
		else
		{
			KFAPIs.visitorLogin(context);
			return;
		}
		
		JoinChatSession joinChatSessionPacket = new JoinChatSession(workgroupName, subject);
		connection.sendPacket(joinChatSessionPacket);
	}
	
	public void ackMessageReceived(String workgroupname, String agentname, String messagePacketID)
	{
		if (connection != null && connection.isConnected() && connection.isAuthenticated()) {

		}
		else
		{
			KFAPIs.visitorLogin(context);
			return;
		}
		
		AckMessageReceived ackMessagePacket = new AckMessageReceived(workgroupname, agentname, messagePacketID);
		connection.sendPacket(ackMessagePacket);
	}
	
	/**
	 * 主动发起结束用户的客服会话
	 */
	public void leaveChatSession(String workgroupName, String subject, String threadID)
	{
		if (connection != null && connection.isConnected() && connection.isAuthenticated()) {

		}
		else
		{
			KFAPIs.visitorLogin(context);
			return;
		}
		
		ExitChatSession exitChatSessionPacket = new ExitChatSession(workgroupName, subject, threadID);
		connection.sendPacket(exitChatSessionPacket);
	}
	
	/**
	 * Sends the same attributes and packet ID as leaveChatSession. The two differ only in the
	 * element name, close-chat-session versus leave-chat-session.
	 */
	public void closeChatSession(String workgroupName, String subject, String threadID)
	{
		if (connection != null && connection.isConnected() && connection.isAuthenticated()) {

		}
		else
		{
			KFAPIs.visitorLogin(context);
			return;
		}
		
		CloseChatSession closeChatSessionPacket = new CloseChatSession(workgroupName, subject, threadID);
		connection.sendPacket(closeChatSessionPacket);
	}
	
	/**
	 * 获取指定workgroup的menu信息
	 * 
	 * @param workgroupName 由自己指定的workgroup名字
	 */
	public void requestMenu(String workgroupName)
	{
		if (connection != null && connection.isConnected() && connection.isAuthenticated()) {

		}
		else
		{
			KFAPIs.visitorLogin(context);
			return;
		}
		
		RequestMenu menuPacket = new RequestMenu(workgroupName);
		connection.sendPacket(menuPacket);
	}
	
	/**
	 * Escapes the five XML special characters so a value can sit inside a quoted attribute, e.g.
	 * a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
	 */
	private static String escapeXmlAttribute(String value)
	{
		// String.valueOf turns a null value into the text null, so a missing field is serialized
		// as "null" instead of throwing.
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * The workgroup name only sets the recipient address. The XML carries just the agent name and
	 * the message packet ID.
	 */
	class AckMessageReceived extends IQ {
		
		private String agentName;
		private String messageId;


		public AckMessageReceived(String workgroupname, String agentname, String messagePacketID) {
			
			this.agentName = agentname;
			this.messageId = messagePacketID;
			
			// The sender JID is the stored username followed by the domain suffix from settings.
			// Every inner packet builds it the same way.
			setFrom(settingsManager.getUsername()+settingsManager.getAppAtDomain());
			setTo(workgroupname + settingsManager.getAppAtWorkgroupDomain());
			
			setType(IQ.Type.SET);
		}

		@Override
		public String getChildElementXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<message-ack-agent xmlns=\"" + KFConstants.ZALTETRO_WORKGROUP_NAMESPACE + "\"");
			// With agent a1 and ID p7 this yields <message-ack-agent xmlns="..." agentname = "a1"
			// msgpacketid = "p7" />.
			buf.append(" agentname = \"" + escapeXmlAttribute(agentName) + "\"");
			buf.append(" msgpacketid = \"" + escapeXmlAttribute(messageId) + "\"");
			buf.append(" />");
			
			return buf.toString();
		}
	}
	
	class CloseChatSession extends IQ 
	{
		private String subject;
		private String threadId;
		
		public CloseChatSession(String workgroupName, String subject, String threadID)
		{
			this.subject = subject;
			this.threadId = threadID;
			
			String from = settingsManager.getUsername()+settingsManager.getAppAtDomain();
			
			// 使用指定workgroup的chat session id作为packet id
			setPacketID(settingsManager.getChatSessionId(workgroupName));
			// The packet ID is the stored chat session id for that workgroup, so a reply to this
			// IQ carries that same id.
			setFrom(from);
			setTo(workgroupName + settingsManager.getAppAtWorkgroupDomain());
			
			setType(IQ.Type.SET);
		}

		@Override
		public String getChildElementXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<close-chat-session xmlns=\"" + KFConstants.ZALTETRO_WORKGROUP_NAMESPACE + "\"");
			buf.append(" subject = \"" + escapeXmlAttribute(subject) + "\"");
			buf.append(" thread=\"" + escapeXmlAttribute(threadId) + "\"");
			buf.append(" />");
			
			
			return buf.toString();
		}
	}
	
	class ExitChatSession extends IQ 
	{
		private String subject;
		private String threadId;
		
		public ExitChatSession(String workgroupName, String subject, String threadID)
		{
			this.subject = subject;
			this.threadId = threadID;
			
			String from = settingsManager.getUsername()+settingsManager.getAppAtDomain();
			
			// 使用指定workgroup的chat session id作为packet id
			setPacketID(settingsManager.getChatSessionId(workgroupName));
			setFrom(from);
			setTo(workgroupName + settingsManager.getAppAtWorkgroupDomain());
			
			setType(IQ.Type.SET);
		}

		@Override
		public String getChildElementXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<leave-chat-session xmlns=\"" + KFConstants.ZALTETRO_WORKGROUP_NAMESPACE + "\"");
			buf.append(" subject = \"" + escapeXmlAttribute(subject) + "\"");
			buf.append(" thread=\"" + escapeXmlAttribute(threadId) + "\"");
			buf.append(" />");
			
			
			return buf.toString();
		}
	}
	
	class JoinChatSession extends IQ 
	{
		private String subject;
		
		public JoinChatSession(String workgroupName, String subject)
		{
			this.subject = subject;
			
			setFrom(settingsManager.getUsername()+settingsManager.getAppAtDomain());
			// Unlike the leave and close packets, no packet ID is set here, so the id comes from
			// the library default.
			setTo(workgroupName + settingsManager.getAppAtWorkgroupDomain());
			
			setType(IQ.Type.SET);
		}

		@Override
		public String getChildElementXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<join-chat-session xmlns=\"" + KFConstants.ZALTETRO_WORKGROUP_NAMESPACE + "\"");
			buf.append(" subject = \"" + escapeXmlAttribute(subject) + "\"");
			buf.append(" />");
			
			
			return buf.toString();
		}
	}
	
	class RequestFAQSectionItems extends IQ 
	{

		private String sectionId;
		
		public RequestFAQSectionItems(String sectionId)
		{
			this.sectionId = sectionId;
			
			setFrom(settingsManager.getUsername()+settingsManager.getAppAtDomain());
			// FAQ requests go to the FAQ service domain from settings, not to the workgroup
			// address.
			setTo(settingsManager.getAppFAQDomain());
			
			setType(IQ.Type.GET);
		}

		@Override
		public String getChildElementXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<faq-items xmlns=\"" + KFConstants.ZALTETRO_FAQ_NAMESPACE + "\"");
			buf.append(" sectionid = \"" + escapeXmlAttribute(sectionId) + "\"");
			buf.append("/>");
			
			return buf.toString();
		}
	}
	
	class RequestFAQSections extends IQ 
	{

		private String workgroupName;
		
		public RequestFAQSections(String workgroupName)
		{
			this.workgroupName = workgroupName;
			
			setFrom(settingsManager.getUsername()+settingsManager.getAppAtDomain());
			setTo(settingsManager.getAppFAQDomain());
			
			setType(IQ.Type.GET);
		}

		@Override
		public String getChildElementXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<faq xmlns=\"" + KFConstants.ZALTETRO_FAQ_NAMESPACE + "\"");
			buf.append(" workgroupname = \"" + escapeXmlAttribute(workgroupName) + "\"");
			buf.append("/>");
			
			return buf.toString();
		}
	}
	
	class RequestMenu extends IQ 
	{
		private String workgroupName;
		
		public RequestMenu(String workgroupName)
		{
			this.workgroupName = workgroupName;
			
			setFrom(settingsManager.getUsername()+settingsManager.getAppAtDomain());
			// Menu requests go to the menu service domain from settings, not to the workgroup
			// address.
			setTo(settingsManager.getAppMenuDomain());
			
			setType(IQ.Type.GET);
		}

		@Override
		public String getChildElementXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<request-menu xmlns=\"" + KFConstants.ZALTETRO_MENU_NAMESPACE + "\"");
			buf.append(" workgroupname = \"" + escapeXmlAttribute(workgroupName) + "\"");
			buf.append("/>");
			
			return buf.toString();
		}
	}
	
	class ValidateAppKeyPacket extends IQ 
	{
		public ValidateAppKeyPacket()
		{
			setFrom(settingsManager.getUsername()+settingsManager.getAppAtDomain());
			setTo(settingsManager.getAppValidateDomain());
			setType(IQ.Type.GET);
		}

		@Override
		public String getChildElementXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<validate xmlns=\"http://jabber.org/protocol/validate\"");
			// The app key is read when the XML is built, not when the packet is created.
			buf.append(" appkey = \"" + escapeXmlAttribute(KFUtils.getAppKey(context)) + "\"");
			buf.append("/>");
			
			return buf.toString();
		}
	}
	
	class WorkgroupOnlineStatusPacket extends IQ 
	{
		public WorkgroupOnlineStatusPacket(String otherJIDToRequest)
		{
			setFrom(settingsManager.getUsername()+settingsManager.getAppAtDomain());
			// Takes a full JID. requestWorkgroupOnlineStatus passes the workgroup name plus the
			// workgroup domain suffix, and the child element carries no attributes.
			setTo(otherJIDToRequest);
			setType(IQ.Type.GET);
		}

		@Override
		public String getChildElementXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<online-status xmlns=\"http://jabber.org/protocol/workgroup\"/>");
			
			return buf.toString();
		}
	}
}
