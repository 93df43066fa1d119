/*
 * Logs a visitor in and has the server drop the link four times, checking a different path back
 * each time. The paths are the retry after the last state becomes 5, the 60 s login alarm fired by
 * hand, a Wi-Fi connectivity broadcast, and the retry of a new KFMainService started after Logout.
 * Each connect must report device info and login time over REST; the records are counted and the
 * fourth one checked field by field. The states list from connectionStates is shared across all
 * steps, and only its last element is read.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.service.KFMainService;
import com.zaltetro.standin.KefuServer;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

	@Test
	public void aDroppedLinkIsBroughtBackAndEachConnectReportsDeviceInfoAndLoginTime() throws Exception {
		KefuServer server = StandIn.start();
		Context app = RuntimeEnvironment.getApplication();
		List<Integer> states = StandIn.connectionStates();
		StandIn.visitorLogin();
		// Lowercased, the form the server's records and online checks are compared against.
		String user = KFAPIs.getUsername(app).toLowerCase();
		// One updateLoginTime from the first login, so each later connect adds exactly one.
		StandIn.await("login time", 5000, () -> server.records("rest:updateLoginTime").size() == 1);

		// the stand-in closes the link: XmppConnectionEvents -> retry after 5 s -> CONNECT
		server.dropConnections(user);
		// Waiting for state 5 first keeps the next step from acting before the link is known to be
		// down.
		StandIn.await("retry scheduled", 5000, () -> states.get(states.size() - 1) == 5);
		StandIn.await("reconnect", 20000, () -> {
			// Each poll advances the main looper one second so the 5 s retry can elapse in
			// simulated time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return server.isOnline(user) && KFAPIs.isConnected();
		});

		// the 60 s login alarm logs the visitor in again at once
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The login alarm repeats every 60 000 ms.
		assertEquals(60 * 1000, alarm.getIntervalMs());
		server.dropConnections(user);
		StandIn.await("retry scheduled", 5000, () -> states.get(states.size() - 1) == 5);
		// Fires the alarm's pending intent directly, without advancing the clock to its trigger
		// time.
		alarms.fireAlarm(alarm);
		StandIn.await("login from the alarm", 20000, () -> server.isOnline(user));

		// a network change while waiting to reconnect connects at once
		server.dropConnections(user);
		StandIn.await("retry scheduled", 5000, () -> states.get(states.size() - 1) == 5);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		// The type name is set by reflection so the active network reports WIFI.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		// The broadcast makes the library read the new active network while it is waiting to
		// reconnect.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		StandIn.await("login after the network change", 20000, () -> server.isOnline(user) && KFAPIs.isConnected());

		// device info and login time after every connect, with the user's values
		StandIn.await("REST calls", 5000, () -> server.records("rest:updateLoginTime").size() == 4
				&& server.records("rest:updateAndroidDeviceInfo").size() == 4);
		Map<String, String> device = server.records("rest:updateAndroidDeviceInfo").get(3);
		assertEquals(user, device.get("username"));
		assertEquals(StandIn.APPKEY, device.get("appkey"));
		assertEquals(Build.MODEL, device.get("model"));
		assertEquals(Build.MANUFACTURER, device.get("manufacturer"));
		assertEquals(Build.VERSION.RELEASE, device.get("os"));
		assertEquals(KFAPIs.version(), device.get("sdkversion"));
		Map<String, String> login = server.records("rest:updateLoginTime").get(3);
		assertEquals(user, login.get("username"));
		// The login time is only checked to be non-empty, with the value shown on failure.
		assertTrue(login.get("logintime"), login.get("logintime").length() > 0);

		// after Logout has ended the service, the next service's own 5 s retry brings a dropped link back
		KFAPIs.Logout(app);
		// Waits until the service has stopped, so the next visitorLogin starts a new one.
		StandIn.awaitStopped(KFMainService.class);
		StandIn.visitorLogin();
		StandIn.await("online again", 5000, () -> server.isOnline(user));
		server.dropConnections(user);
		StandIn.await("retry scheduled", 5000, () -> states.get(states.size() - 1) == 5);
		StandIn.await("reconnect on the new service", 20000, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return server.isOnline(user) && KFAPIs.isConnected();
		});
	}
}
