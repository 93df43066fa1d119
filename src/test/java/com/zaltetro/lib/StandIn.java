package com.zaltetro.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.utils.KFConstants;
import com.zaltetro.standin.KefuServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Test helper: the stand-in server on free loopback ports, the host app's settings pointed at it,
 * and the platform's part that Robolectric leaves to the test (running started services' commands
 * and the main looper).
 */
public final class StandIn {

	public static final String WORKGROUP = "demo";
	public static final String APPKEY = "zaltetro_test_appkey";

	private static KefuServer server;
	private static final Map<String, Service> services = new HashMap<>();
	private static int startId;

	private StandIn() {
	}

	/** Starts the stand-in once per JVM and points the host app's settings at it. */
	public static synchronized KefuServer start() throws Exception {
		if (server == null) {
			server = KefuServer.start("localhost", 0, 0, null);
		}
		Application app = RuntimeEnvironment.getApplication();
		Bundle metaData = new Bundle();
		metaData.putString("com.zaltetro.lib.DOMAIN", "localhost");
		metaData.putString("com.zaltetro.lib.APPKEY", APPKEY);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
		KFAPIs.Port = server.xmppPort();
		KFConstants.APP_PORT = server.xmppPort();
		String base = "http://localhost:" + server.httpPort() + "/ChatSdk/";
		KFConstants.UPLOAD_IMAGE = base + "uploadoss/uploadAndroidImage.php";
		KFConstants.UPLOAD_VOICE = base + "uploadoss/uploadAndroidVoice.php";
		KFConstants.RESTAPI_DEVICEINFO = base + "apis/updateAndroidDeviceInfo.php";
		KFConstants.RESTAPI_UPDATELOGINTIME = base + "apis/updateLoginTime.php";
		KFConstants.RESTAPI_UPDATENICKNAME = base + "apis/updateTagNickname.php";
		KFConstants.RESTAPI_UPDATESEX = base + "apis/updateTagSex.php";
		KFConstants.RESTAPI_UPDATECITY = base + "apis/updateTagCity.php";
		KFConstants.RESTAPI_UPDATELANGUAGE = base + "apis/updateTagLanguage.php";
		KFConstants.RESTAPI_UPDATEPROVINCE = base + "apis/updateTagProvince.php";
		KFConstants.RESTAPI_UPDATECOUNTRY = base + "apis/updateTagCountry.php";
		KFConstants.RESTAPI_UPDATEOTHER = base + "apis/updateTagOther.php";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return server;
	}

	/** Runs every service command started so far, creating each service once, then the main looper. */
	@SuppressWarnings("unchecked")
	public static void pump() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			Service service = services.get(name);
			if (service == null) {
				try {
					service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				services.put(name, service);
			}
			service.onStartCommand(intent, 0, ++startId);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the started service stops itself with its latest start id, then ends it as Android does: onDestroy, and the next start creates a new one. */
	public static void awaitStopped(Class<? extends Service> type) {
		Service service = services.get(type.getName());
		await(type.getSimpleName() + " stopped", 10000, () -> shadowOf(service).getStopSelfResultId() == startId);
		services.remove(type.getName());
		service.onDestroy();
	}

	/** Pumps until the condition holds, failing after the given time. */
	public static void await(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The new_state of every XMPP.CONNECTION_CHANGED broadcast from now on. */
	public static List<Integer> connectionStates() {
		List<Integer> states = new ArrayList<>();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getIntExtra("new_state", 0));
			}
		}, new IntentFilter("com.zaltetro.lib.action.XMPP.CONNECTION_CHANGED"));
		return states;
	}

	/** The Smack connections still open in this JVM: each keeps its reader thread until it is closed. */
	public static long smackReaders() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Smack Packet Reader")).count();
	}

	/** Logs a visitor in through KFAPIs and waits until the library reports connected. */
	public static void visitorLogin() {
		KFAPIs.visitorLogin(RuntimeEnvironment.getApplication());
		await("visitor login", 20000, () -> KFAPIs.isConnected());
	}

	/** A plain host activity, the context a host app calls KFAPIs from. */
	public static Activity host() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Opens the activity the host's last KFAPIs call started. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> open(Activity host) throws Exception {
		Intent intent = shadowOf(host).getNextStartedActivity();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}
}
