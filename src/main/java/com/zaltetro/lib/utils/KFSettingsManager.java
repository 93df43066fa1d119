/*
 * Stores the user's account, per-workgroup session data and per-agent display data in one private
 * SharedPreferences file, and reads the host app's server addresses from its manifest meta-data.
 * Callers reach a shared instance through getSettingsManager, which keeps one per application
 * context. Per-workgroup and per-agent entries share the file, told apart by appending the
 * workgroup or agent name to a key prefix. Every setter writes with commit, so the value is on
 * disk when it returns. The public title, count, menu and callback fields are not persisted; they
 * only live as long as the shared instance.
 */
package com.zaltetro.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zaltetro.lib.interfaces.KFCallBack;

/**
 * 用户设置：账号、客服会话信息等保存在SharedPreferences中；
 * 宿主app的域名、服务器IP从AndroidManifest.xml的meta-data读取
 */
public class KFSettingsManager {
	
	// 宿主app AndroidManifest.xml <application> 中的 meta-data 名称
	public static final String META_DOMAIN = "com.zaltetro.lib.DOMAIN";
	/**
	 * Read only by getAppDomain, and only when IP server mode is on.
	 */
	public static final String META_SERVER_IP = "com.zaltetro.lib.SERVER_IP";
	
	private static final String PREFS_NAME = "zaltetro_settings";
	
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_NICKNAME = "nickname";
	private static final String KEY_IP_SERVER_MODE = "ip_server_mode";
	/**
	 * Prefixes: the full key is prefix plus name, e.g. workgroup "demo" gives
	 * "chatsessionid_demo", so each workgroup or agent gets its own entry.
	 */
	private static final String KEY_SHOW_NOTIFICATION = "show_notification_";
	private static final String KEY_AGENTNAME = "agentname_";
	private static final String KEY_AGENTNICKNAME = "agentnickname_";
	private static final String KEY_AGENTAVATAR = "agentavatar_";
	private static final String KEY_CHATSESSIONID = "chatsessionid_";
	
	/**
	 * Guarded by the synchronized getSettingsManager.
	 */
	private static KFSettingsManager instance = null;
	
	private Context context;
	private SharedPreferences preferences;
	
	// 启动聊天界面时传递的信息
	public String title;
	public int count;
	/**
	 * Boxed Boolean, defaulting to false rather than null.
	 */
	public Boolean menu = false;
	public KFCallBack callback;
	
	private KFSettingsManager(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	public static synchronized KFSettingsManager getSettingsManager(Context context){
		
		// Using the application context lets the instance outlive the activity that asked; the
		// given context is only the fallback when none exists.
		Context appContext = context.getApplicationContext();
		if(appContext == null)
			appContext = context;
		
		// one instance per application
		if(instance == null || instance.context != appContext)
		{
			instance = new KFSettingsManager(appContext);
		}
		
		return instance;
	}
	
	//-----------------账号-----------------
	
	/**
	 * @return the stored username, "" when there is no account (never null)
	 */
	public String getUsername(){
		return preferences.getString(KEY_USERNAME, "");
	}
	
	public void setUsername(String username){
		// Null is written as "", keeping the getter's never-null contract.
		preferences.edit().putString(KEY_USERNAME, username == null ? "" : username).commit();
	}
	
	public String getPassword(){
		return preferences.getString(KEY_PASSWORD, "");
	}
	
	public void setPassword(String password){
		preferences.edit().putString(KEY_PASSWORD, password == null ? "" : password).commit();
	}
	
	public String getNickname(){
		return preferences.getString(KEY_NICKNAME, "");
	}
	
	public void setNickname(String nickname){
		preferences.edit().putString(KEY_NICKNAME, nickname).commit();
	}
	
	//-----------------服务器-----------------
	
	/**
	 * true: 通过IP连接客服系统，false: 通过域名连接
	 */
	public void enableIPServerMode(boolean enable){
		// Only affects getAppDomain; the other address helpers keep using DOMAIN.
		preferences.edit().putBoolean(KEY_IP_SERVER_MODE, enable).commit();
	}
	
	/**
	 * @return the host of the XMPP socket: SERVER_IP in IP mode, else DOMAIN
	 */
	public String getAppDomain(){
		// Defaults to false, so without enableIPServerMode the domain is used.
		if(preferences.getBoolean(KEY_IP_SERVER_MODE, false))
			return getMetaData(META_SERVER_IP);
		
		return getMetaData(META_DOMAIN);
	}
	
	public String getAppAtDomain(){
		// With DOMAIN set to d this gives "@d"; with the meta-data missing it gives just "@".
		return "@" + getMetaData(META_DOMAIN);
	}
	
	public String getAppAtWorkgroupDomain(){
		return "@workgroup." + getMetaData(META_DOMAIN);
	}
	
	public String getAppRobotDomain(){
		return "robot." + getMetaData(META_DOMAIN);
	}
	
	public String getAppFAQDomain(){
		return "faq." + getMetaData(META_DOMAIN);
	}
	
	public String getAppMenuDomain(){
		return "menu." + getMetaData(META_DOMAIN);
	}
	
	public String getAppValidateDomain(){
		return "validate." + getMetaData(META_DOMAIN);
	}
	
	//-----------------工作组/客服-----------------
	
	public void setIfShowNotification(String workgroupName, Boolean show){
		// A null show counts as true, matching the default in getIfShowNotification.
		preferences.edit().putBoolean(KEY_SHOW_NOTIFICATION + workgroupName, show == null || show.booleanValue()).commit();
	}
	
	/**
	 * 默认显示通知
	 */
	public boolean getIfShowNotification(String workgroupName){
		return preferences.getBoolean(KEY_SHOW_NOTIFICATION + workgroupName, true);
	}
	
	/**
	 * @return the agent serving the workgroup, "visitor" when there is none
	 */
	public String getAgentname(String workgroupName){
		return preferences.getString(KEY_AGENTNAME + workgroupName, KFConstants.VISITOR);
	}
	
	public void setAgentname(String workgroupName, String agentName){
		preferences.edit().putString(KEY_AGENTNAME + workgroupName, agentName).commit();
	}
	
	public String getAgentnickname(String agentName){
		return preferences.getString(KEY_AGENTNICKNAME + agentName, "");
	}
	
	public void setAgentnickname(String agentName, String nickname){
		preferences.edit().putString(KEY_AGENTNICKNAME + agentName, nickname).commit();
	}
	
	public String getAgentavatar(String agentName){
		return preferences.getString(KEY_AGENTAVATAR + agentName, "");
	}
	
	public void setAgentavatar(String agentName, String avatarUrl){
		preferences.edit().putString(KEY_AGENTAVATAR + agentName, avatarUrl).commit();
	}
	
	public String getChatSessionId(String workgroupName){
		return preferences.getString(KEY_CHATSESSIONID + workgroupName, "");
	}
	
	public void setChatSessionId(String workgroupName, String sessionId){
		preferences.edit().putString(KEY_CHATSESSIONID + workgroupName, sessionId).commit();
	}
	
	//-----------------通用设置-----------------
	
	public int getInt(String key, int defValue){
		return preferences.getInt(key, defValue);
	}
	
	public boolean getBoolean(String key, boolean defValue){
		return preferences.getBoolean(key, defValue);
	}
	
	/**
	 * Reads a meta-data value of the host app's <application>; "" when missing.
	 */
	static String getMetaData(Context context, String name){
		try {
			// GET_META_DATA is needed, otherwise the application info carries no metaData bundle.
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if(metaData != null)
			{
				// a numeric android:value is stored as a number, not a String
				Object value = metaData.get(name);
				// toString turns a numeric value into text, and trim drops surrounding spaces.
				if(value != null)
					return value.toString().trim();
			}
		} catch (PackageManager.NameNotFoundException e) {
			KFLog.d(e.toString());
		}
		
		// Reached both when the key is absent and when the package lookup failed.
		KFLog.d("meta-data not found: " + name);
		return "";
	}
	
	private String getMetaData(String name){
		return getMetaData(context, name);
	}
}
