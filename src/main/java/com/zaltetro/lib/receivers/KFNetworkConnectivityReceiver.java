/*
 * Turns system connectivity broadcasts into NETWORK_STATUS_CHANGED intents for KFMainService. It
 * forwards only when an active network exists and the service's IsRunning flag is set. A static
 * field keeps the last forwarded network type name, so each intent can say whether the type
 * changed since then.
 */
package com.zaltetro.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.lib.utils.KFLog;


public class KFNetworkConnectivityReceiver extends BroadcastReceiver 
{
	/**
	 * Static, so it is shared across receiver instances. It is null until the first forwarded
	 * broadcast, which therefore always reports networkChanged as true.
	 */
	private static String 	lastNetworkTypeName = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (manager == null)
	    {
	    	KFLog.d("NetworkConnectivityReceiver: Connectivity Manager is null!");
	    	return;
	    }
	    
	    NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// With no active network or no running service, nothing is sent and lastNetworkTypeName
		// keeps its old value.
		if ((networkInfo != null) && (KFMainService.IsRunning))//主服务应该启动了
		{
			String currentNetworkName = networkInfo.getTypeName();
			
			boolean connectedOrConnecting = networkInfo.isConnectedOrConnecting();
			boolean connected = networkInfo.isConnected();
			boolean networkChanged = false;
			
			// 当网络类型发生变化时（如Wifi到GPRS），记录新的网络类型
			if (!currentNetworkName.equals(lastNetworkTypeName)) {
				lastNetworkTypeName = currentNetworkName;
				networkChanged = true;
			}

			KFLog.d("NetworkConnectivityReceiver: com.zaltetro.lib.action.NETWORK_STATUS_CHANGED name=" + networkInfo.getTypeName() + " changed=" + networkChanged + " connected=" + connected + " connectedOrConnecting=" + connectedOrConnecting);

			Intent serviceIntent = new Intent("com.zaltetro.lib.action.NETWORK_STATUS_CHANGED");	
			serviceIntent.putExtra("networkChanged", networkChanged);		
			serviceIntent.putExtra("connectedOrConnecting", connectedOrConnecting);
			serviceIntent.putExtra("connected", connected);

			// Naming the class makes the intent explicit, so startService delivers it straight to
			// KFMainService.
			serviceIntent.setClass(context, KFMainService.class);        
			context.startService(serviceIntent); 
		}
	}

}
