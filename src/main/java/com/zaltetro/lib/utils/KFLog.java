package com.zaltetro.lib.utils;

import android.util.Log;

import com.zaltetro.lib.interfaces.KFAPIs;

/**
 * 调试日志，只有在 KFAPIs.enableDebugLogging(true) 之后才输出
 */
public class KFLog {
	
	public static final String TAG = "zaltetro";

	/**
	 * Debug log, gated by KFAPIs.DEBUG. A null message is logged as "null".
	 */
	public static void d(String msg){
		if(KFAPIs.DEBUG){
			Log.d(TAG, msg == null ? "null" : msg);
		}
	}
}
