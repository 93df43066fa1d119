/*
 * Calls KFAPIs.visitorLogin with the delivered context on every broadcast this receiver gets,
 * whatever its action.
 */
package com.zaltetro.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltetro.lib.interfaces.KFAPIs;

public class KFPowerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		KFAPIs.visitorLogin(context);
	}

}
