/*
 * Shows one toast each time it runs, optionally prefixed with KFConstants.APP_NAME. A non-null
 * detail adds a second line and switches to the long duration. As a Runnable it can be handed to a
 * Handler or similar to show the toast on a thread with a Looper.
 */
package com.zaltetro.lib.utils;

import android.content.Context;
import android.widget.Toast;

public final class KFDisplayToast implements Runnable {
    
    private final String message;
    private final Context context;
    private final String detail;
    private final boolean showAppName;

    public KFDisplayToast(String message, String detail, Context context, boolean showAppName) {        
        this.message = message;
        this.context = context;
        this.detail = detail;
        this.showAppName = showAppName;
    }  
    
    @Override
    public void run(){
    	String msg = "";
        if (showAppName){
            msg = KFConstants.APP_NAME + ": " + message;
        }else{
            msg = message;
        }
        
    	int duration = Toast.LENGTH_SHORT;
    	// Example: message Saved, detail null and showAppName false give Saved as a short toast;
    	// detail 3 files gives Saved, a newline and 3 files, shown long.
    	if(detail != null){
    		msg += "\n" + detail;
    		duration = Toast.LENGTH_LONG;
    	}
         Toast.makeText(context, msg, duration).show();
    }
}
