/*
 * Logs a visitor in, calls KFAPIs.Logout, and checks that the disconnect lasts. After the
 * connection drops, the main looper advances one second at a time for 15 seconds, with pumping, so
 * any delayed reconnect would have run. The user must then still be offline on both sides and no
 * longer marked as having logged in once.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.standin.KefuServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	@Test
	public void logoutDisconnectsForGood() throws Exception {
		KefuServer server = StandIn.start();
		Context app = RuntimeEnvironment.getApplication();
		StandIn.visitorLogin();
		String user = KFAPIs.getUsername(app);

		KFAPIs.Logout(app);
		StandIn.await("logout", 10000, () -> !KFAPIs.isConnected() && !server.isOnline(user));
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			StandIn.pump();
		}

		assertFalse(server.isOnline(user));
		assertFalse(KFAPIs.isConnected());
		assertFalse(KFAPIs.hasUserOnceLogined(app));
	}
}
