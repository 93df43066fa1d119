/*
 * Registers pw_user1, logs in with the right password, logs out, then tries a wrong password.
 * connectionStates records the connection state codes in order. After clearing the list, the
 * refused login must give exactly 2, 4 and 1, and fifteen simulated seconds must add nothing more,
 * which shows no retry follows. Last, the test waits until StandIn.smackReaders reports zero.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.standin.KefuServer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest {

	@Test
	public void loginWithUsernameAndPasswordConnectsAndAWrongPasswordStopsWithoutRetry() throws Exception {
		KefuServer server = StandIn.start();
		Context app = RuntimeEnvironment.getApplication();
		List<Integer> states = StandIn.connectionStates();
		KFAPIs.registerWithUsernameAndPassword("pw_user1", "secret1", app);
		StandIn.await("account", 10000, () -> server.accountExists("pw_user1"));

		KFAPIs.loginWithUsernameAndPassword("pw_user1", "secret1", app);
		StandIn.await("login", 20000, () -> KFAPIs.isConnected() && server.isOnline("pw_user1"));
		assertEquals("pw_user1", KFAPIs.getUsername(app));

		// Cleared so the logout wait sees only the states that Logout produces.
		states.clear();
		KFAPIs.Logout(app);
		StandIn.await("logout", 10000, () -> states.contains(1) && !server.isOnline("pw_user1"));
		// Cleared again so the list holds only the refused login's states for the exact comparison
		// below.
		states.clear();
		KFAPIs.loginWithUsernameAndPassword("pw_user1", "wrong1", app);
		StandIn.await("login refused", 20000, () -> states.size() == 3);
		// Fifteen one-second steps of the main looper, each followed by a pump, give any delayed
		// retry the chance to run and change the list.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			StandIn.pump();
		}
		// IS_LOGOUT stays true and no connection is up after the refused attempt.
		assertTrue(KFAPIs.IS_LOGOUT);
		assertFalse(KFAPIs.isConnected());
		assertEquals(List.of(2, 4, 1), states);
		StandIn.await("refused link closed", 5000, () -> StandIn.smackReaders() == 0);
	}
}
