/*
 * Static entry points through which a host app drives a customer-service chat SDK. Screens open
 * through explicit intents to the SDK activities. Login, registration, offline messages and
 * disconnect go through context.startService on KFMainService, with an action string naming the
 * request. Queries, session, rating and tag calls hand an intent to
 * KFMainService.sendToServiceHandler instead. The remaining calls read or write local state in
 * KFSettingsManager, KFMessageHelper, XmppTag or XmppWorkgroup. The chat launchers also copy the
 * title, unread count, menu flag and callback onto the settings manager, and the login and logout
 * calls share the static IS_LOGOUT flag.
 */
package com.zaltetro.lib.interfaces;

import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.ui.activity.KFCenterActivity;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.activity.KFFAQActivity;
import com.zaltetro.lib.ui.activity.KFLeaveMessageActivity;
import com.zaltetro.lib.ui.entity.KFUserTagsEntity;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFSettingsManager;
import com.zaltetro.lib.xmpp.XmppTag;
import com.zaltetro.lib.xmpp.XmppWorkgroup;

/**
 * 客服SDK外部调用API接口类
 */
public class KFAPIs {
	
	/**
	 * 5222 is the standard XMPP client-to-server port. The field is public and non-final, so any
	 * code can reassign it, and no method in this class reads it.
	 */
	public static int Port = 5222;
	
	/**
	 * Only Logout sets this to true. visitorLogin, restartService, loginWithUserID and
	 * loginWithUsernameAndPassword set it back to false, and registerWithUsernameAndPassword
	 * leaves it unchanged.
	 */
	public static boolean IS_LOGOUT = false;
	
	/**
	 * Written by enableDebugLogging; no method in this class reads it.
	 */
	public static boolean DEBUG = false;
	
	/**
	 * 登录成功后通知界面显示页面的消息
	 */
	public static final int DISPLAY_THREEPAGES = 3;

	/**
	 * 通知界面的消息。SDK自己没有接收它的界面，只记入调试日志
	 */
	public static void sendEmptyMessage(int what){
		// For example, passing DISPLAY_THREEPAGES only produces the log text "sendEmptyMessage:
		// 3"; nothing else happens.
		KFLog.d("sendEmptyMessage: " + what);
	}

	/**
	 * 设置SDK是否debug调试模式，输出日志
	 * 
	 * @param enable
	 */
	public static void enableDebugLogging(boolean enable){
		DEBUG = enable;
	}
	
	/**
	 * 用户是否已经登陆过客服系统
	 * @param context
	 */
	public static Boolean hasUserOnceLogined(Context context){
		
		// The stored username is trimmed before the length test, so surrounding spaces do not
		// count. "  " becomes "" and reports false. After Logout the name is "", which has length
		// 0 and also reports false.
		String username = KFSettingsManager.getSettingsManager(context).getUsername().trim();
		
		// A stored name " bob " trims to "bob", which has length 3, so the method takes the else
		// branch and returns true.
		if (null==username || username.length()<1){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * 启用IP连接客服系统
	 * 
	 * @param enable: true 表示启动IP连接客服系统
	 * 				  false 表示正常通过域名连接客服系统
	 */
	public static void enableIPServerMode(Boolean enable, Context context){
		
		// enable is a boxed Boolean, so passing null throws NullPointerException when it is
		// unboxed here. Otherwise the matching literal is forwarded to the settings manager.
		if (enable){
			KFSettingsManager.getSettingsManager(context).enableIPServerMode(true);
		}else{
			KFSettingsManager.getSettingsManager(context).enableIPServerMode(false);
		}
	}

	/**
	 * 获取客服SDK版本
	 * @return SDK版本号
	 */
	public static String version(){
		// The version is a literal inside this method, so the reported version changes only when
		// this line is edited.
		String sdkVersion = "4.2.5_2016-11-03";
		return sdkVersion;
	}
	
	/**
	 * 判断客服SDK是否连接
	 * @return true：已连接，false：未连接
	 */
	public static Boolean isConnected(){
		// Reports the static connection state held by XmppWorkgroup. visitorLogin and
		// loginWithUserID consult it to skip logging in a second time.
		return XmppWorkgroup.isConnected();
	}
	
	/**
	 * 获取访客用户名
	 * @return 访客用户名
	 */
	public static String getUsername(Context context){
		// Trimmed the same way as in hasUserOnceLogined, so this returns "" once Logout has
		// blanked the stored name.
		return KFSettingsManager.getSettingsManager(context).getUsername().trim();
	}
	
	/**
	 * 判断客服聊天窗口是否处于激活状态
	 */
	public static Boolean isChatActivityActive(){
		// Active here means only that KFChatActivity.getInstance() returns a non-null reference;
		// this method checks no lifecycle state.
		KFChatActivity chatActivity = KFChatActivity.getInstance();
		
		if (null != chatActivity)
		{
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 设置推送消息通知开关
	 */
	public static void setIfShowNotification(String workgroupName, Boolean show, Context context){
		// The flag is stored under a workgroup name, so each workgroup is switched on or off
		// separately.
		KFSettingsManager.getSettingsManager(context).setIfShowNotification(workgroupName, show);
	}
	
	
	/**
	 * 获取与某个工作组的未读消息数
	 * @return 未读消息数
	 */
	public static int getUnreadMessageCount(String workgroupName, Context context){
		// The count comes from the local message store through KFMessageHelper, not from the
		// server.
		return KFMessageHelper.getMessageHelper(context).getUnreadMsgCount(workgroupName);
	}
	
	
	/**
     * 以留言模式启动客服聊天Activity，与技能组"workgroupName"聊天
     * @param context 上下文
     * @param workgroupName 客服技能组
     * @param title 自定义聊天窗口title
     * @param menu 是否显示自定义菜单
     * @param unreadMsgCount 未读消息数
     */
	public static void feedBack(Context context, String workgroupName, String title, Boolean menu, int unreadMsgCount,String kefuavatarurl,String useravatarurl){
		// Opens the same KFChatActivity as startChat, but with feedback set to true and without
		// the product, robot or mustrate extras. It sets no callback, so a callback stored by an
		// earlier startChat or startECChat stays on the settings manager.
		Intent intent = new Intent(context, KFChatActivity.class);
	    intent.putExtra("workgroup", workgroupName);
	    intent.putExtra("title", title);
	    intent.putExtra("menu", menu); // true: 显示自定义菜单 false：不显示自定义菜单
	    intent.putExtra("count", unreadMsgCount); // 提示未读消息数
	    intent.putExtra("kefuavatarurl", kefuavatarurl); // 客服头像
	    intent.putExtra("useravatarurl", useravatarurl); // 用户头像
	    intent.putExtra("feedback", true); // 留言页面
	    context.startActivity(intent);

	    // Title, count and menu are kept on the settings manager as well as in the intent.
	    // startActivity only queues the launch, so when this runs on the main thread these fields
	    // are written before the new activity is created.
	    KFSettingsManager.getSettingsManager(context).title = title;
	    KFSettingsManager.getSettingsManager(context).count = unreadMsgCount;
	    KFSettingsManager.getSettingsManager(context).menu = menu;
        
	}
	
	
	/**
     * 启动客服聊天Activity，与技能组"workgroupName"聊天
     * @param context 上下文
     * @param workgroupName 客服技能组
     * @param title 自定义聊天窗口title
     * @param product 自定义“你正在向客服发起咨询：xxx”
     * @param menu 是否显示自定义菜单
     * @param unreadMsgCount 未读消息数
     */
	public static void startChat(Context context, String workgroupName, String title, String product, Boolean menu, int unreadMsgCount,String kefuavatarurl,String useravatarurl, Boolean robot, Boolean mustrate, KFCallBack callback){
		// KFCallBack is an interface with no Parcelable or Serializable bound, so it cannot travel
		// as an intent extra. It is handed over through the settings manager below instead.
		Intent intent = new Intent(context, KFChatActivity.class);
	    // Chat extras use the key "workgroup", while the leave-message, center and FAQ screens are
	    // given "workgroupname". The key must match the screen being launched.
	    intent.putExtra("workgroup", workgroupName);
	    intent.putExtra("title", title);
	    intent.putExtra("product", product);
	    intent.putExtra("menu", menu); // true: 显示自定义菜单 false：不显示自定义菜单
	    intent.putExtra("count", unreadMsgCount); // 提示未读消息数
	    intent.putExtra("robot", robot); // true: 机器人接入 false：人工接入
	    intent.putExtra("mustrate", mustrate); // true: 必须评价 false：不需要评价
	    intent.putExtra("kefuavatarurl", kefuavatarurl); // 客服头像
	    intent.putExtra("useravatarurl", useravatarurl); // 用户头像
	    intent.putExtra("feedback", false); // 留言页面
	    context.startActivity(intent);

	    // Each startChat or startECChat call replaces the stored callback, so the most recent
	    // launch decides which callback is held, and passing null clears it.
	    KFSettingsManager.getSettingsManager(context).callback = callback;
	    KFSettingsManager.getSettingsManager(context).title = title;
	    KFSettingsManager.getSettingsManager(context).count = unreadMsgCount;
	    KFSettingsManager.getSettingsManager(context).menu = menu;
        
	}
	
	/**
     * 启动带商品信息的客服聊天Activity，与技能组"workgroupName"聊天
     * @param context 上下文
     * @param workgroupName 客服技能组
     * @param title 自定义聊天窗口title
     * @param product 自定义“你正在向客服发起咨询：xxx”
     * @param menu 是否显示自定义菜单
     * @param unreadMsgCount 未读消息数
     */
	public static void startECChat(Context context, String workgroupName, String title, String product, Boolean menu, int unreadMsgCount,String kefuavatarurl,String useravatarurl, Boolean robot, Boolean showgoodslayout, String goodsimageviewurl, String goodstitledetail, String goodsprice, String goodsweburl, String goodscallbackid, Boolean mustrate, KFCallBack callback){
		// Sends every extra that startChat sends, plus six goods extras whose values are passed
		// through unchanged.
		Intent intent = new Intent(context, KFChatActivity.class);
	    intent.putExtra("workgroup", workgroupName);
	    intent.putExtra("title", title);
	    intent.putExtra("product", product);
	    intent.putExtra("menu", menu); // true: 显示自定义菜单 false：不显示自定义菜单
	    intent.putExtra("count", unreadMsgCount); // 提示未读消息数
	    intent.putExtra("robot", robot); // true: 机器人接入 false：人工接入
	    intent.putExtra("mustrate", mustrate); // true: 必须评价 false：不需要评价
	    intent.putExtra("feedback", false); // 留言页面
	    intent.putExtra("showgoodslayout", showgoodslayout); // true:显示商品信息 false: 隐藏商品信息
	    intent.putExtra("goodsimageviewurl", goodsimageviewurl); // 商品图片链接地址
	    intent.putExtra("goodstitledetail", goodstitledetail); // 商品标题
	    intent.putExtra("goodsprice", goodsprice); // 商品价格
	    intent.putExtra("goodsweburl", goodsweburl); // 商品链接地址
	    intent.putExtra("goodscallbackid", goodscallbackid); // 商品唯一标识符
	    intent.putExtra("kefuavatarurl", kefuavatarurl); // 客服头像
	    intent.putExtra("useravatarurl", useravatarurl); // 用户头像
	    context.startActivity(intent);

	    KFSettingsManager.getSettingsManager(context).callback = callback;
	    KFSettingsManager.getSettingsManager(context).title = title;
	    KFSettingsManager.getSettingsManager(context).count = unreadMsgCount;
	    KFSettingsManager.getSettingsManager(context).menu = menu;
        
	}
	
	/**
	 * 发送离线留言
	 * @param context 上下文
	 * @param workgroupName 工作组名
	 * @param mobile 手机号码
	 * @param content 留言内容
	 * @param reply 自定义回复
	 */
	public static void leaveMessage(Context context, String workgroupName, String mobile, String content, String reply) {
			// Started through context.startService like the login calls, rather than handed to
			// sendToServiceHandler.
			Intent intent = new Intent("com.zaltetro.lib.action.LEAVE_MESSAGE",null,context,KFMainService.class);
			intent.putExtra("workgroupname", workgroupName);
			intent.putExtra("mobile", mobile);
			intent.putExtra("content", content);
			intent.putExtra("reply", reply);
			intent.setClass(context, KFMainService.class);
			context.startService(intent);
    }
	
	/**
	 * 启动客服中心Activity
	 * @param context
	 * @param workgroupName: 技能组名称
	 */
	public static void kefuCenter(Context context, String workgroupName) {
		// Passes only the workgroup name; this class gives the center screen no title, menu or
		// callback.
		Intent intent = new Intent(context, KFCenterActivity.class);
        intent.putExtra("workgroupname", workgroupName);
        context.startActivity(intent);
	}
	
	/**
     * 启动留言Activity，留言到工作组"workgroupName"
     * @param context 上下文
     * @param workgroupName 客服技能组
     */
	public static void startLeaveMessage(Context context, String workgroupName){
		
	    Intent intent = new Intent(context, KFLeaveMessageActivity.class);
	    intent.putExtra("workgroupname", workgroupName);
	    context.startActivity(intent);
	    
	}
	
	/**
	 * Opens the FAQ screen for one workgroup, whereas queryFAQ and queryFAQItems below ask the
	 * service for FAQ lists without opening a screen.
	 */
	public static void showFAQ(Context context, String workgroupName){
		Intent intent = new Intent(context, KFFAQActivity.class);
		intent.putExtra("workgroupname", workgroupName);
		context.startActivity(intent);
	}
	
	
	public static void enableDebugMode(Context context, Boolean flag){
	}
	
	
    /**
     * OpenUDID方式注册登录
     * @param context Context
     */
	public static void visitorLogin(Context context) {
	
		// IS_LOGOUT is cleared before the connection check, so the flag ends up false even when
		// the call returns early because a connection already exists.
		IS_LOGOUT = false;
		// 如果已经连接
		if (KFAPIs.isConnected())
			return;

		// Reached only while disconnected. Unlike loginWithUserID, this login intent carries no
		// username extra.
		Intent intent = new Intent("com.zaltetro.lib.action.kefu.LOGIN_WITH_OPENUDID",null,context,KFMainService.class);
		intent.setClass(context, KFMainService.class);
		context.startService(intent);
	}
	
	/**
	 * 以OpenUDID方式重新登录，不检查当前连接状态
	 * @param context
	 */
	public static void restartService(Context context) {
	
		// Sends the same login action as visitorLogin but skips the isConnected check, so the
		// intent goes out even while a connection exists.
		IS_LOGOUT = false;

		Intent intent = new Intent("com.zaltetro.lib.action.kefu.LOGIN_WITH_OPENUDID",null,context,KFMainService.class);
		intent.setClass(context, KFMainService.class);
		context.startService(intent);
	}
	
	/**
     * 用指定的用户名"username"登录
     * @param username 用户名
     */
    public static void loginWithUserID(String username, Context context){
    	
    	// A live connection makes this return without sending anything, whatever username is
    	// passed, so a different user is not logged in while the current connection stands.
    	IS_LOGOUT = false;
    	// 如果已经连接
		if (KFAPIs.isConnected())
			return;
    	
		Intent intent = new Intent("com.zaltetro.lib.action.kefu.LOGIN_WITH_USERID",null,context,KFMainService.class);
		intent.putExtra("username", username);
		intent.setClass(context, KFMainService.class);
		context.startService(intent);
	}
    
    
    /**
     * Neither checks the connection nor touches IS_LOGOUT; the username and password travel as
     * intent extras.
     */
    public static void registerWithUsernameAndPassword(String username, String password, Context context){
    	Intent intent = new Intent("com.zaltetro.lib.action.kefu.REGISTER_WITH_USERNAME_AND_PASSWORD",null,context,KFMainService.class);
		intent.putExtra("username", username);
		intent.putExtra("password", password);
		intent.setClass(context, KFMainService.class);
		context.startService(intent);
    }
    
    
    /**
     * Unlike the other login calls, this one has no isConnected check. Its action string also
     * lacks the "kefu" segment, so code matching it must use this exact text.
     */
    public static void loginWithUsernameAndPassword(String username, String password, Context context){
    	IS_LOGOUT = false;
		Intent intent = new Intent("com.zaltetro.lib.action.LOGIN_WITH_USERNAME_AND_PASSWORD",null,context,KFMainService.class);
		intent.putExtra("username", username);
		intent.putExtra("password", password);
		intent.setClass(context, KFMainService.class);
		context.startService(intent);
    }
  
    
    /**
     * 清除该工作组的聊天记录
     * @param workgroupName
     * @param context
     */
   public static void clearMessageRecords(String workgroupName, Context context){
		
	   // Deletes only the locally stored messages for this workgroup through KFMessageHelper; no
	   // intent is sent to the service.
	   KFMessageHelper.getMessageHelper(context).clearAllMessagesWithWorkgroup(workgroupName);
   }
    
    //以下是查询接口
    /**
	 * 异步查询客服"workgroupName"是否在线
	 * @param workgroupName 要查询的工作组名称
	 * @param context 上下文
     */
	public static void checkKeFuIsOnlineAsync(String workgroupName, Context context){
		// This method and the query, session, rating and tag methods that follow hand their intent
		// to KFMainService.sendToServiceHandler and never call startService themselves. They
		// return void at once, without any reply.
		Intent intent = new Intent("com.zaltetro.lib.action.kefu.CHECK_ONLINE",null,context,KFMainService.class);
		intent.putExtra("workgroupname", workgroupName);
		KFMainService.sendToServiceHandler(intent);
	}
	
	/**
     * 查询某个工作组的FAQ问题列表
     * @param workgroupName 工作组
     * @param context 上下文
     */
	public static void queryFAQ(String workgroupName, Context context) {
			Intent intent = new Intent("com.zaltetro.lib.action.kefu.QUERY_FAQ",null,context,KFMainService.class);
			intent.putExtra("workgroupname", workgroupName);
			KFMainService.sendToServiceHandler(intent);
    }
	
	/**
     * 查询某个FAQ问题列表的某一个项中的问题列表
     * @param sectionId 项名称
     * @param context 上下文
     */
	public static void queryFAQItems(String sectionId, Context context) {
			Intent intent = new Intent("com.zaltetro.lib.action.kefu.QUERY_FAQ_ITEMS",null,context,KFMainService.class);
			// The FAQ section id travels under "sectionid", and no workgroup name is sent with it.
			intent.putExtra("sectionid", sectionId);
			KFMainService.sendToServiceHandler(intent);
    }
	
	
	
    /**
     * 向技能组"workgroupName"请求自助服务菜单
     * 
     * @param workgroupName
     * @param context
     */
    public static void requestMenu(String workgroupName, Context context) {

			Intent intent = new Intent("com.zaltetro.lib.action.KEFU_QUERY_MENU",null,context,KFMainService.class);
			intent.putExtra("workgroupname", workgroupName);
			KFMainService.sendToServiceHandler(intent); 
	}
	
    /**
     * 加入技能组的聊天会话
     * 
     * @param workgroupName 技能组名称
     * @param nickname 用户昵称
     * @param context
     */
    public static void joinChatSession(String workgroupName, String nickname, Context context) {
			// requestAgent fills this nickname in from XmppTag when it calls here.
			Intent intent = new Intent("com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION",null,context,KFMainService.class);
			intent.putExtra("workgroupname", workgroupName);
			intent.putExtra("nickname", nickname);
			KFMainService.sendToServiceHandler(intent);
	}
    
    /**
     * 排队请求人工客服，以用户昵称加入技能组会话
     */
    public static void requestAgent(Context context, String workgroupName, String product, Boolean isRobot, String question) {
    	// Looks up the current nickname through XmppTag and delegates to joinChatSession with it.
    	joinChatSession(workgroupName, XmppTag.getInstance(context).getNickname(), context);
    }
    
    
    /**
     * 机器人加入技能组聊天
     * @param workgroupName
     * @param context
     */
    public static void robotJoinChat(String workgroupName, Context context) {

			// Differs from joinChatSession in its action string and in sending no nickname.
			Intent intent = new Intent("com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT",null,context,KFMainService.class);
			intent.putExtra("workgroupname", workgroupName);
			KFMainService.sendToServiceHandler(intent);
	}
    
    /**
     * 机器人查询答案
     * @param workgroupName
     * @param questionId
     * @param context
     */
    public static void robotQueryAnswer(String workgroupName, String questionId, Context context) {
			// Identifies the question by id, whereas robotQueryAnswerBymsg below sends free text
			// under "msg".
			Intent intent = new Intent("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER",null,context,KFMainService.class);
			intent.putExtra("workgroupname", workgroupName);
			intent.putExtra("questionid", questionId);
			KFMainService.sendToServiceHandler(intent);
	}
    
    public static void robotQueryAnswerBymsg(String workgroupName, String msg, Context context) {
		Intent intent = new Intent("com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG",null,context,KFMainService.class);
		intent.putExtra("workgroupname", workgroupName);
		intent.putExtra("msg", msg);
		KFMainService.sendToServiceHandler(intent);
    }
    
    /**
     * 对机器人答案进行评价
     * @param workgroupName
     * @param questionId
     * @param rate
     * @param context
     */
    public static void robotRateAnswer(String workgroupName, String questionId, String rate, Context context) {
			// rate is a String, and no format or range check is made on it here.
			Intent intent = new Intent("com.zaltetro.lib.action.KEFU_ROBOT_RATE_ANSWER",null,context,KFMainService.class);
			intent.putExtra("workgroupname", workgroupName);
			intent.putExtra("questionid", questionId);
			intent.putExtra("rate", rate);
			KFMainService.sendToServiceHandler(intent);
	}
    
    public static void ackMessageReceived(String workgroupName, String agentName, String msgpacketId, Context context) {
			// Identifies the message by its packet id, together with the workgroup and agent
			// names.
			Intent intent = new Intent("com.zaltetro.lib.action.ACK_MESSAGE_RECEIVED",null,context,KFMainService.class);
			intent.putExtra("workgroupname", workgroupName);
			intent.putExtra("agentname", agentName);
			intent.putExtra("msgpacketid", msgpacketId);
			KFMainService.sendToServiceHandler(intent);
    }
    
    /**
     * 离开聊天会话
     * @param workgroupName
     * @param nickname
     * @param thread
     * @param context
     */
    public  static void leaveChatSession(String workgroupName, String nickname,String thread, Context context){
    	// Carries the same three extras as closeChatSession, so only the action string tells the
    	// two requests apart.
    	Intent intent = new Intent("com.zaltetro.lib.action.KEFU_LEAVE_CHAT_SESSION",null,context,KFMainService.class);
        intent.putExtra("workgroupname", workgroupName);
        intent.putExtra("nickname", nickname);
        intent.putExtra("thread", thread);
        KFMainService.sendToServiceHandler(intent);
    }
    
    /**
     * 关闭聊天会话
     * @param workgroupName
     * @param nickname
     * @param thread
     * @param context
     */
    public  static void closeChatSession(String workgroupName, String nickname,String thread, Context context){
    	Intent intent = new Intent("com.zaltetro.lib.action.KEFU_CLOSE_CHAT_SESSION",null,context,KFMainService.class);
        intent.putExtra("workgroupname", workgroupName);
        intent.putExtra("nickname", nickname);
        intent.putExtra("thread", thread);
        KFMainService.sendToServiceHandler(intent);
    }
    
    /**
     * 对客服进行评价（包括星级、文字）
     * @param workgroupName
     * @param agentName
     * @param rate
     * @param comment
     * @param context
     */
    public static void rateAgent(String workgroupName, String agentName, String rate, String comment, Context context){
    	// The star rating and the text go under "rate" and "comment" as strings, and neither is
    	// validated here.
    	Intent intent = new Intent("com.zaltetro.lib.action.KEFU_RATE_AGENT",null,context,KFMainService.class);
        intent.putExtra("workgroupname", workgroupName);
        intent.putExtra("agentname", agentName);
        intent.putExtra("rate", rate);
        intent.putExtra("comment", comment);
        KFMainService.sendToServiceHandler(intent);
    }
    
	/**
     * 对某次会话的客服进行评价
     * @param workgroupName
     * @param sessionId
     * @param evaluatorId
     * @param evaluatedId
     * @param satisfied
     * @param evaluateLabel
     * @param context
     */
    public static void rateAgent5(String workgroupName, String sessionId, String evaluatorId, String evaluatedId, String satisfied, String evaluateLabel, Context context){
    	// Reuses rateAgent's extra keys: evaluatorId goes as "nickname", evaluatedId as
    	// "agentname", satisfied as "rate" and evaluateLabel as "comment". The session id is added
    	// under "sessionid".
    	Intent intent = new Intent("com.zaltetro.lib.action.KEFU_RATE_AGENT5",null,context,KFMainService.class);
        intent.putExtra("workgroupname", workgroupName);
        intent.putExtra("sessionid", sessionId);
        intent.putExtra("nickname", evaluatorId);  // evaluatorId
        intent.putExtra("agentname", evaluatedId);     // evaluatedId
        intent.putExtra("rate", satisfied);
        intent.putExtra("comment", evaluateLabel);
        KFMainService.sendToServiceHandler(intent);
    }
    
    

    /**
     * 向客服发送消息预知内容
     */
    public static void msgPreKnowBack(String workgroupName, String agentJid, String content,Context context){
    	// Addresses the agent by JID under "agentjid", not by agent name as the rating calls do.
    	Intent intent = new Intent("com.zaltetro.lib.action.MSG_PRE_KNOWBACK",null,context,KFMainService.class);
        intent.putExtra("workgroupname", workgroupName);
        intent.putExtra("agentjid", agentJid);
        intent.putExtra("content", content);
        KFMainService.sendToServiceHandler(intent);
       
    }
    
    
    /**
     * 获取用户标签 
     */
    public  static KFUserTagsEntity getTags(Context context){
    	
    	// Reads synchronously from XmppTag. Nothing in this class waits for an earlier setTag call
    	// to be handled before this read.
    	return XmppTag.getInstance(context).getUserTags();
    	
    }
    
    
    /**
     * 设置用户标签:姓名 
     */
    public  static void setTagNickname(String nickname, Context context){
    	// Each tag setter sends one value under its own action and extra key; the QQ setter uses
    	// the lowercase key "qq".
    	Intent intent = new Intent("com.zaltetro.lib.action.SET_USER_TAG_NICKNAME",null,context,KFMainService.class);
        intent.putExtra("nickname", nickname);
        KFMainService.sendToServiceHandler(intent);
    }
    
    /**
     * 设置用户标签:性别 
     */
    public  static void setTagSex(String sex, Context context){
    	Intent intent = new Intent("com.zaltetro.lib.action.SET_USER_TAG_SEX",null,context,KFMainService.class);
        intent.putExtra("sex", sex);
        KFMainService.sendToServiceHandler(intent);
    }
    
    /**
     * 设置用户标签:语言 
     */
    public  static void setTagLanguage(String language, Context context){
    	Intent intent = new Intent("com.zaltetro.lib.action.SET_USER_TAG_LANGUAGE",null,context,KFMainService.class);
        intent.putExtra("language", language);
        KFMainService.sendToServiceHandler(intent);
    }
    
    /**
     * 设置用户标签:城市 
     */
    public  static void setTagCity(String city, Context context){
    	Intent intent = new Intent("com.zaltetro.lib.action.SET_USER_TAG_CITY",null,context,KFMainService.class);
        intent.putExtra("city", city);
        KFMainService.sendToServiceHandler(intent);
    }
    
    /**
     * 设置用户标签:省份 
     */
    public  static void setTagProvince(String province, Context context){
    	Intent intent = new Intent("com.zaltetro.lib.action.SET_USER_TAG_PROVINCE",null,context,KFMainService.class);
        intent.putExtra("province", province);
        KFMainService.sendToServiceHandler(intent);
    }
    
    /**
     * 设置用户标签:国家
     */
    public  static void setTagCountry(String country, Context context){
    	Intent intent = new Intent("com.zaltetro.lib.action.SET_USER_TAG_COUNTRY",null,context,KFMainService.class);
        intent.putExtra("country", country);
        KFMainService.sendToServiceHandler(intent);
    }
    
    /**
     * 设置用户标签:其他 
     */
    public  static void setTagOther(String other, Context context){
    	Intent intent = new Intent("com.zaltetro.lib.action.SET_USER_TAG_OTHER",null,context,KFMainService.class);
        intent.putExtra("other", other);
        KFMainService.sendToServiceHandler(intent);
    }
    
    /**
     * 设置用户标签:手机号码 
     */
    public  static void setTagMobile(String mobile, Context context){
    	Intent intent = new Intent("com.zaltetro.lib.action.SET_USER_TAG_MOBILE",null,context,KFMainService.class);
        intent.putExtra("mobile", mobile);
        KFMainService.sendToServiceHandler(intent);
    }
    
    /**
     * 设置用户标签:QQ 
     */
    public  static void setTagQQ(String QQ, Context context){
    	Intent intent = new Intent("com.zaltetro.lib.action.SET_USER_TAG_QQ",null,context,KFMainService.class);
        intent.putExtra("qq", QQ);
        KFMainService.sendToServiceHandler(intent);
    }
    
    /**
     * 设置用户标签:邮箱 
     */
    public  static void setTagEmail(String email, Context context){
    	Intent intent = new Intent("com.zaltetro.lib.action.SET_USER_TAG_EMAIL",null,context,KFMainService.class);
        intent.putExtra("email", email);
        KFMainService.sendToServiceHandler(intent);
    }
    
    /**
     * 更新设备访客信息
     */
    public static void updateDeviceInfo(Context context){
    	
    	// Sends only the action; this method collects no device data itself.
    	KFMainService.sendToServiceHandler(new Intent("com.zaltetro.lib.action.UPDATE_DEVICE_INFO",null,context,KFMainService.class));

    }

    /**
     * 更新用户登陆时间
     */
    public static void updateUserLoginTime(Context context){
    	// Same pattern as updateDeviceInfo: the action alone, with no timestamp supplied by this
    	// class.
    	KFMainService.sendToServiceHandler(new Intent("com.zaltetro.lib.action.UPDATE_USER_LOGINTIME",null,context,KFMainService.class));
    }
    
    
    /**
     * 用户注销并退出
     */
    public static void Logout(Context context){
    	// Sets the logout flag first, then blanks the stored username and password.
    	// hasUserOnceLogined therefore returns false, and getUsername returns "", as soon as this
    	// returns, before the DISCONNECT intent is handled.
    	IS_LOGOUT = true;
    	KFSettingsManager.getSettingsManager(context).setUsername("");
    	KFSettingsManager.getSettingsManager(context).setPassword("");
    	
    	// Disconnect goes through startService like the login calls, not through
    	// sendToServiceHandler.
    	Intent intent = new Intent("com.zaltetro.lib.action.DISCONNECT",null,context,KFMainService.class);
    	intent.setClass(context, KFMainService.class);
    	context.startService(intent);
    }
    
	
}
