/*
 * Holds the shared strings and numbers the library uses: upload and REST endpoint addresses, IQ
 * namespaces, broadcast action names, download states, message type tags, the database name,
 * preference keys and voice recording settings. Every value is set when the class initialises. The
 * endpoint paths built by concatenation are fixed at that point, so reassigning a base address
 * later does not change them. Fields without final can be reassigned at runtime. The final String
 * and int fields are compile-time constants, which other classes copy into their own compiled
 * code.
 */
package com.zaltetro.lib.utils;

import com.zaltetro.lib.interfaces.KFAPIs;

public class KFConstants {
	
	/**
	 * KFDisplayToast also uses this as the prefix of toasts that show the app name.
	 */
	public static String APP_NAME = "android_kefu_sdk";
	public static String RESOURCE = "android_kefu_sdk";
	public static String ZALTETRO_ROBOT_NAME = "zaltetro_robot_name";
	
	//通信相关的端口常量, 参见KFAPIs的值
    public static int APP_PORT = KFAPIs.Port;
	
	/**
	 * Upload paths are joined when the class loads. UPLOAD_IMAGE is UPLOAD_BASEURL plus the image
	 * script name, so a later assignment to UPLOAD_BASEURL leaves UPLOAD_IMAGE and UPLOAD_VOICE
	 * with the old base.
	 */
	public static String UPLOAD_BASEURL = "http://upload.support-chat.example/ChatSdk/uploadoss/";
    public static String UPLOAD_IMAGE = UPLOAD_BASEURL + "uploadAndroidImage.php";
	public static String UPLOAD_VOICE = UPLOAD_BASEURL + "uploadAndroidVoice.php";
	
	//WEB接口的地址
	public static String RESTAPI_BASEURL = "http://restapi.support-chat.example/ChatSdk/apis/";
	/**
	 * Each REST field is RESTAPI_BASEURL followed by one script name, joined once at load time in
	 * the same way as the upload paths.
	 */
	public static String RESTAPI_DEVICEINFO = RESTAPI_BASEURL + "updateAndroidDeviceInfo.php";
	public static String RESTAPI_UPDATENICKNAME = RESTAPI_BASEURL + "updateTagNickname.php";
	
	public static String RESTAPI_UPDATESEX = RESTAPI_BASEURL + "updateTagSex.php";
	public static String RESTAPI_UPDATECITY = RESTAPI_BASEURL + "updateTagCity.php";
	public static String RESTAPI_UPDATELANGUAGE = RESTAPI_BASEURL + "updateTagLanguage.php";
	public static String RESTAPI_UPDATEPROVINCE = RESTAPI_BASEURL + "updateTagProvince.php";
	public static String RESTAPI_UPDATECOUNTRY = RESTAPI_BASEURL + "updateTagCountry.php";
	public static String RESTAPI_UPDATEOTHER = RESTAPI_BASEURL + "updateTagOther.php";
	public static String RESTAPI_UPDATELOGINTIME = RESTAPI_BASEURL + "updateLoginTime.php";
	
	//客服的IQ节点
	public static String ZALTETRO_WORKGROUP_NAMESPACE = "http://jabber.org/protocol/workgroup";
	/**
	 * Each namespace names one kind of IQ extension, and XMPP matches extensions by namespace, so
	 * these strings must equal what the server uses.
	 */
	public static String ZALTETRO_VALIATE_NAMESPACE = "http://jabber.org/protocol/validate";
	public static String ZALTETRO_FAQ_NAMESPACE = "http://jabber.org/protocol/faq";	
	public static String ZALTETRO_MENU_NAMESPACE = "http://jabber.org/protocol/menu";	
	public static String ZALTETRO_TAG_NAMESPACE = "http://jabber.org/protocol/tag";
	public static String ZALTETRO_ROBOT_NAMESPACE = "http://jabber.org/protocol/robot";
	
    // BROADCAST ACTIONS
    public static final String ACTION_CONNECT = "com.zaltetro.lib.action.CONNECT";
    /**
     * Receivers and intent filters compare action strings literally, so senders and receivers must
     * use the same value; the string is matched, not the field name.
     */
    public static final String ACTION_DISCONNECT = "com.zaltetro.lib.action.DISCONNECT";
    public static final String ACTION_TOGGLE = "com.zaltetro.lib.action.TOGGLE";
    public static final String ACTION_SEND_WORKGROUP_MESSAGE = "com.zaltetro.lib.action.SEND_WORKGROUP_MESSAGE";
    public static final String ACTION_BROADCAST_STATUS = "com.zaltetro.lib.action.BROADCAST_STATUS";
    public static final String ACTION_NETWORK_STATUS_CHANGED = "com.zaltetro.lib.action.NETWORK_STATUS_CHANGED";
    
    public static final String ACTION_XMPP_MESSAGE_RECEIVED = "com.zaltetro.lib.action.XMPP.MESSAGE_RECEIVED";
    public static final String ACTION_XMPP_CONNECTION_CHANGED = "com.zaltetro.lib.action.XMPP.CONNECTION_CHANGED";
    public static final String ACTION_XMPP_REGISTER_RESULT = "com.zaltetro.lib.action.XMPP.REGISTER_RESULT";
    public static final String ACTION_XMPP_WORKGROUP_QUEUESTATUS_RECEIVED = "com.zaltetro.lib.action.XMPP.WORKGROUP_QUEUESTATUS_RECEIVED";
    public static final String ACTION_XMPP_WORKGROUP_REQUEST_RATE = "com.zaltetro.lib.action.XMPP.WORKGROUP_REQUEST_RATE";
    public static final String ACTION_XMPPP_WORKGROUP_NO_AGENT_AVAILABLE = "com.zaltetro.lib.action.XMPP.WORKGROUP_NO_AGENT_AVAILABLE";
    public static final String ACTION_XMPP_WORKGROUP_ONLINESTATUS = "com.zaltetro.lib.action.XMPP.WORKGROUP_ONLINESTATUS";
    
    public static final String ACTION_XMPP_FAQ_SECTION_RECEIVED = "com.zaltetro.lib.action.FAQ_SECTION_RECEIVED";
    public static final String ACTION_XMPP_FAQ_SECTION_ITEMS_RECEIVED = "com.zaltetro.lib.action.FAQ_SECTION_ITEMS_RECEIVED";
    public static final String ACTION_XMPP_WORKGROUP_ACCEPT_CHAT_SESSION = "com.zaltetro.lib.action.KEFU_ACCEPT_CHAT_SESSION";
    public static final String ACTION_XMPP_WORKGROUP_JOIN_CHAT_SESSION_RESPONSE = "com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION_RESPONSE";
    public static final String ACTION_XMPP_WORKGROUP_MESSAGE_ACK = "com.zaltetro.lib.action.WORKGROUP_MESSAGE_ACK";
    public static final String ACTION_XMPP_WORKGROUP_TRANSFERCHAT_AGENTINFO = "com.zaltetro.lib.action.WORKGROUP_TRANSFERCHAT_AGENTINFO";
    
    public static final String ACTION_XMPP_WORKGROUP_CLOSE_SESSION = "com.zaltetro.lib.action.WORKGROUP_CLOSE_SESSION";
    public static final String ACTION_XMPP_WORKGROUP_AGENT_QUIT = "com.zaltetro.lib.action.WORKGROUP_AGENT_QUIT";
    public static final String ACTION_XMPP_WORKGROUP_AGENT_OFFLINE = "com.zaltetro.lib.action.WORKGROUP_AGENT_OFFLINE";
    
    public static final String ACTION_XMPP_WORKGROUP_REQUEST_MENU = "com.zaltetro.lib.action.WORKGROUP_REQUEST_MENU";
    
    public static final String ACTION_SENDING_VOICE_PICTURE = "com.zaltetro.lib.action.SEND.VOICE_PICTURE";
    
    public static final String ACTION_KEFU_LOGIN_WITH_OPENUDID = "com.zaltetro.lib.action.kefu.LOGIN_WITH_OPENUDID";
    public static final String ACTION_KEFU_LOGIN_WITH_USERID = "com.zaltetro.lib.action.kefu.LOGIN_WITH_USERID";
    public static final String ACTION_KEFU_REGISTER_WITH_USERNAME_AND_PASSWORD = "com.zaltetro.lib.action.kefu.REGISTER_WITH_USERNAME_AND_PASSWORD";
    public static final String ACTION_KEFU_LOGIN_WITH_USERNAME_AND_PASSWORD = "com.zaltetro.lib.action.LOGIN_WITH_USERNAME_AND_PASSWORD";
    
    public static final String ACTION_KEFU_CHECK_KEFU_IS_ONLINE = "com.zaltetro.lib.action.kefu.CHECK_ONLINE";
    public static final String ACTION_KEFU_QUERY_FAQ = "com.zaltetro.lib.action.kefu.QUERY_FAQ";
    public static final String ACTION_KEFU_QUERY_FAQ_ITEMS = "com.zaltetro.lib.action.kefu.QUERY_FAQ_ITEMS";
    public static final String ACTION_KEFU_JOIN_CHAT_SESSION = "com.zaltetro.lib.action.KEFU_JOIN_CHAT_SESSION";
    public static final String ACTION_KEFU_ACK_MESSAGE_RECEIVED = "com.zaltetro.lib.action.ACK_MESSAGE_RECEIVED";
    public static final String ACTION_KEFU_CLOSE_CHAT_SESSION = "com.zaltetro.lib.action.KEFU_CLOSE_CHAT_SESSION";
    public static final String ACTION_KEFU_LEAVE_CHAT_SESSION = "com.zaltetro.lib.action.KEFU_LEAVE_CHAT_SESSION";
    public static final String ACTION_KEFU_QUERY_MENU = "com.zaltetro.lib.action.KEFU_QUERY_MENU";
    public static final String ACTION_KEFU_RATE_AGENT = "com.zaltetro.lib.action.KEFU_RATE_AGENT";
    /**
     * RATE_AGENT and RATE_AGENT5 are distinct strings, so a receiver registered for one does not
     * get broadcasts sent with the other.
     */
    public static final String ACTION_KEFU_RATE_AGENT5 = "com.zaltetro.lib.action.KEFU_RATE_AGENT5";
    
    public static final String ACTION_KEFU_SET_USER_TAG_NICKNAME = "com.zaltetro.lib.action.SET_USER_TAG_NICKNAME";
    public static final String ACTION_KEFU_SET_USER_TAG_SEX = "com.zaltetro.lib.action.SET_USER_TAG_SEX";
    public static final String ACTION_KEFU_SET_USER_TAG_LANGUAGE = "com.zaltetro.lib.action.SET_USER_TAG_LANGUAGE";
    public static final String ACTION_KEFU_SET_USER_TAG_CITY = "com.zaltetro.lib.action.SET_USER_TAG_CITY";
    public static final String ACTION_KEFU_SET_USER_TAG_PROVINCE = "com.zaltetro.lib.action.SET_USER_TAG_PROVINCE";
    public static final String ACTION_KEFU_SET_USER_TAG_COUNTRY = "com.zaltetro.lib.action.SET_USER_TAG_COUNTRY";
    public static final String ACTION_KEFU_SET_USER_TAG_OTHER = "com.zaltetro.lib.action.SET_USER_TAG_OTHER";
    
    public static final String ACTION_KEFU_SET_USER_TAG_MOBILE = "com.zaltetro.lib.action.SET_USER_TAG_MOBILE";
    public static final String ACTION_KEFU_SET_USER_TAG_QQ = "com.zaltetro.lib.action.SET_USER_TAG_QQ";
    public static final String ACTION_KEFU_SET_USER_TAG_EMAIL = "com.zaltetro.lib.action.SET_USER_TAG_EMAIL";
    public static final String ACTION_KEFU_UPDATE_DEVICE_INFO = "com.zaltetro.lib.action.UPDATE_DEVICE_INFO";
    public static final String ACTION_KEFU_UPDATE_USER_LOGINTIME = "com.zaltetro.lib.action.UPDATE_USER_LOGINTIME";
    
    // Robot
    public static final String ACTION_KEFU_ROBOT_JOIN_CHAT = "com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT";
    public static final String ACTION_KEFU_ROBOT_JOIN_CHAT_RESPONSE = "com.zaltetro.lib.action.KEFU_ROBOT_JOIN_CHAT_RESPONSE";
    public static final String ACTION_KEFU_ROBOT_QUERY_ANSWER = "com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER";
    public static final String ACTION_KEFU_ROBOT_QUERY_ANSWER_RESPONSE = "com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_RESPONSE";
    
    public static final String ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG = "com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG";
    public static final String ACTION_KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE = "com.zaltetro.lib.action.KEFU_ROBOT_QUERY_ANSWER_BYMSG_RESPONSE";
    public static final String ACTION_KEFU_ROBOT_RATE_ANSWER = "com.zaltetro.lib.action.KEFU_ROBOT_RATE_ANSWER";
    public static final String ACTION_KEFU_MSGPREKNOW = "com.zaltetro.lib.action.MSG_PRE_KNOW";  
    // 留言
    public static final String ACTION_KEFU_MSGPREKNOWBACK = "com.zaltetro.lib.action.MSG_PRE_KNOWBACK"; 
    public static final String ACTION_KEFU_LEAVEMESSAGE = "com.zaltetro.lib.action.LEAVE_MESSAGE";    
    
    // DOWNLOAD BROADCAST ACTIONS
    public static final String ACTION_DOWNLOAD_PROGRESS = "my_download_progress";
    /**
     * Download actions use short plain values without the package prefix used by the actions
     * above.
     */
    public static final String ACTION_DOWNLOAD_SUCCESS = "my_download_success";
    public static final String ACTION_DOWNLOAD_FAIL = "my_download_fail";
    
    //定义下载任务的状态
    public static final int DOWNLOAD_FLAG_INIT = 0;//初始化
    /**
     * The download states are consecutive, from 0 for a new task up to 3 for a finished one, and
     * each must stay distinct for state comparisons to tell them apart.
     */
    public static final int DOWNLOAD_FLAG_DOWN = 1;//下载中
    public static final int DOWNLOAD_FLAG_PAUSE = 2;//暂停
    public static final int DOWNLOAD_FLAG_DONE = 3;//完成
    
    public static final String VISITOR = "visitor";//游客身份
    /**
     * Extensions include the leading dot, so they are appended straight to a base name; name +
     * EXT_AMR gives name.amr.
     */
    public static final String EXT_AMR = ".amr";//amr的扩展名
    public static final String EXT_WAV = ".wav";//wav的扩展名
    
    /**
     * Type tags are compared as strings, so a message counts as an image only when its type equals
     * img exactly.
     */
    public static final String MSG_TYPE_TXT = "txt";//文字内容消息
    public static final String MSG_TYPE_IMG = "img";//图片内容消息
    public static final String MSG_TYPE_VOICE = "voice";//语音内容消息
    
    //数据库名称
    public static final String DBNAME = "zaltetro4.db";
    
    //用户设置
    public static final String NEW_MESSAGE_VOICE = "new_message_voice";
    /**
     * Keys for the sound and vibration switches and for a quiet period stored as separate start
     * and stop hour and minute values.
     */
    public static final String NEW_MESSAGE_VIBRATE = "new_message_vibrate";
    public static final String QUIET_TIME_START_HOUR = "quiet_time_start_hour";
	public static final String QUIET_TIME_START_MINUTE = "quiet_time_start_minute";
	public static final String QUIET_TIME_STOP_HOUR = "quiet_time_stop_hour";
	public static final String QUIET_TIME_STOP_MINUTE = "quiet_time_stop_minute";
	
	//for voice
	public static final String RECORDER_STATE_KEY = "recorder_state";//recorder state
    public static final String MAX_FILE_SIZE_KEY = "max_file_size";//录制最大大小，单位：KB
    
    /**
     * 16 * 1024 evaluates to 16384 and, being a constant expression, is folded when compiled.
     */
    public static final int BITRATE_AMR = 16 * 1024;
    

    /**
     * There are 30 countdown steps spaced 1000 apart, a total span of 30 * 1000 = 30000 in the
     * interval's unit.
     */
    public static final int JOIN_CHAT_COUNTDOWN_NUM = 30;
    public static final int JOIN_CHAT_COUNTDOWN_INTERVAL = 1000;

}
