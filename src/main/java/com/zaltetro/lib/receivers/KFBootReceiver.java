/*
 * Handles whatever broadcast this receiver is registered for by calling KFAPIs.visitorLogin with
 * the delivered context.
 */
package com.zaltetro.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.interfaces.KFAPIs;

public class KFBootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		KFAPIs.visitorLogin(context);
	}

}
