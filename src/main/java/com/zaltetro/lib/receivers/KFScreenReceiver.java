/*
 * Ignores the intent's contents and calls KFAPIs.visitorLogin with the context for each broadcast
 * received.
 */
package com.zaltetro.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.interfaces.KFAPIs;

public class KFScreenReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		KFAPIs.visitorLogin(context);
	}

}
