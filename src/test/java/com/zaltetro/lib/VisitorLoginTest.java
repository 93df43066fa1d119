/*
 * Logs a visitor in and checks that the account was registered at the server, shows as online, and
 * was reported through the connection broadcasts. It then logs out and logs in again to check that
 * the same account is reused and only one registration result was ever broadcast.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.standin.KefuServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VisitorLoginTest {

	@Test
	public void visitorLoginRegistersTheOpenUdidAccountAndConnects() throws Exception {
		KefuServer server = StandIn.start();
		Context app = RuntimeEnvironment.getApplication();
		// Receivers are registered before the login so that no broadcast sent during it is missed.
		List<Integer> states = StandIn.connectionStates();
		List<Boolean> registered = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Collects every registration result; a broadcast without the extra counts as
				// false.
				registered.add(intent.getBooleanExtra("result", false));
			}
		}, new IntentFilter("com.zaltetro.lib.action.XMPP.REGISTER_RESULT"));

		StandIn.visitorLogin();

		String username = KFAPIs.getUsername(app);
		// The username is the failure message, so a wrong suffix shows the whole name.
		assertTrue(username, username.endsWith("_" + StandIn.APPKEY));
		assertTrue(server.accountExists(username));
		// The server can see the presence after the client already reports connected, so this is
		// polled.
		StandIn.await("available presence", 5000, () -> server.isOnline(username));
		assertTrue(KFAPIs.hasUserOnceLogined(app));
		StandIn.await("connected broadcast", 5000, () -> states.contains(3));
		// Besides state 3 arriving at some point, it must also be the last state reported.
		assertEquals(Integer.valueOf(3), states.get(states.size() - 1));

		// a second visitor login (here after a logout) reuses the OpenUDID account: no new registration
		KFAPIs.Logout(app);
		// Both sides must see the logout before logging in again, so the second login starts from
		// a disconnected state.
		StandIn.await("logout", 10000, () -> !KFAPIs.isConnected() && !server.isOnline(username));
		StandIn.visitorLogin();
		StandIn.await("online again", 5000, () -> server.isOnline(username));
		assertEquals(username, KFAPIs.getUsername(app));
		// Exactly one result, true, across both logins: the second login did not register again.
		assertEquals(List.of(true), registered);
	}
}
