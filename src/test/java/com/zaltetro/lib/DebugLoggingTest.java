/*
 * Checks that enableDebugLogging gates the "zaltetro" log tag. A login made while logging is on
 * writes at least one entry. After logging is switched off, a further library call adds none.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltetro.lib.interfaces.KFAPIs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugLoggingTest {

	@Test
	public void enableDebugLoggingSwitchesTheLibraryLogOnAndOffAndLoginStillWorks() throws Exception {
		StandIn.start();
		KFAPIs.enableDebugLogging(true);
		StandIn.visitorLogin();
		KFAPIs.enableDebugLogging(false);
		int logged = ShadowLog.getLogsForTag("zaltetro").size();
		assertTrue(logged > 0);
		KFAPIs.sendEmptyMessage(KFAPIs.DISPLAY_THREEPAGES);
		assertEquals(logged, ShadowLog.getLogsForTag("zaltetro").size());
	}
}
