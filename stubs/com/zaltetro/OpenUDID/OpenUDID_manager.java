// Stand-in for the outside OpenUDID library (OpenUDID_manager): a stable per-install id kept in the app's SharedPreferences.
package com.zaltetro.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenUDID_manager {
	
	public static final String PREFS_NAME = "openudid_prefs";
	public static final String PREF_KEY = "openudid";
	
	private static String openUDID = null;
	private static boolean initialized = false;
	
	/**
	 * Reads the id from the app's preferences, creating and storing it on first use.
	 */
	public static synchronized void sync(Context context){
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = preferences.getString(PREF_KEY, null);
		if(id == null || id.length() == 0)
		{
			// 32 lower-case hex digits
			id = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString(PREF_KEY, id).commit();
		}
		openUDID = id;
		initialized = true;
	}
	
	public static boolean isInitialized(){
		return initialized;
	}
	
	/**
	 * @return the id, null before sync
	 */
	public static String getOpenUDID(){
		return openUDID;
	}
}
