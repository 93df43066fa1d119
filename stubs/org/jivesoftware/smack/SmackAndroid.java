// Stand-in for SmackAndroid of the Android build of Smack (not part of Smack 3.2.1): the SDK only
// calls init(Context) when it sets Smack up and onDestroy() when its service ends. On the JVM that
// runs the SDK here Smack needs no Android set-up, so this only keeps the context and, as the Android
// build does with its logcat debugger, names a debugger that needs no window (Smack's default ones are
// Swing windows, so debug mode would fail every connection).
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

	private static SmackAndroid instance;

	private Context context;

	private SmackAndroid(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized SmackAndroid init(Context context) {
		if (instance == null) {
			if (System.getProperty("smack.debuggerClass") == null) {
				System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
			}
			instance = new SmackAndroid(context);
		}
		return instance;
	}

	public synchronized void onDestroy() {
		context = null;
		instance = null;
	}
}
