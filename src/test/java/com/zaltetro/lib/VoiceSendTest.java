package com.zaltetro.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.standin.KefuServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceSendTest {

	/**
	 * Fixed bytes written as the recording's content and later compared byte for byte with the
	 * file the server stored.
	 */
	private static final byte[] AMR = "#!AMR\n\u003c\u0091\u0017\u0016\u00be\u0066".getBytes();

	@Test
	public void heldRecordButtonSendsTheVoiceToTheAgentWithItsLength() throws Exception {
		MediaChat media = new MediaChat();
		try {
			KFChatActivity chat = media.open();
			View button = recordButton(chat);
			// A throwaway name is passed only to get the directory where recordings are written.
			File dir = new File(KFFileUtils.getVoiceWritePath("x")).getParentFile();

			touch(button, MotionEvent.ACTION_DOWN);
			// Pressing the button must already have created exactly one recording file named after
			// the visitor and the demo workgroup.
			File[] recording = dir.listFiles((d, n) -> n.startsWith(media.visitor + "_to_demo_") && n.endsWith(".amr"));
			assertEquals(1, recording.length);
			Files.write(recording[0].toPath(), AMR); // what the microphone would have left
			Thread.sleep(1100);
			// Both the real clock and the main looper's clock move past one second, so the hold
			// counts as long enough whichever clock measures it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
			touch(button, MotionEvent.ACTION_UP);

			StandIn.await("voice at the agent", 20000, () -> media.visitorMessage("voice") != null);
			Map<String, String> upload = media.server.records("upload").get(0);
			// The server stores the upload under the recording's name with _1 added before .amr,
			// for example a_to_demo_5.amr becomes a_to_demo_5_1.amr.
			String name = recording[0].getName().replace(".amr", "_1.amr");
			assertEquals(name, upload.get("name"));
			assertEquals("voice", upload.get("kind"));
			assertArrayEquals(AMR, Files.readAllBytes(Paths.get(upload.get("path"))));
			Message voice = media.visitorMessage("voice");
			// The voice message body is exactly the URL the upload request returned.
			assertEquals(upload.get("url"), voice.getBody());
			assertTrue(voice.getBody().endsWith("_1.amr"));
		} finally {
			media.close();
		}
	}

	@Test
	public void aRecordingUnderOneSecondIsRefused() throws Exception {
		KefuServer server = StandIn.start();
		// The server is shared by the whole JVM, so the upload count is taken as a baseline first.
		int uploads = server.records("upload").size();
		Activity host = StandIn.host();
		KFAPIs.startChat(host, StandIn.WORKGROUP, "客服", null, false, 0, null, null, false, false, null);
		View button = recordButton(StandIn.<KFChatActivity>open(host).get());

		touch(button, MotionEvent.ACTION_DOWN);
		// Down and up arrive with no time passing between them, so the recording is as short as it
		// can be.
		touch(button, MotionEvent.ACTION_UP);

		assertEquals(str("zaltetro_record_voice_too_short"), ShadowToast.getTextOfLatestToast());
		// Gives an upload that was started by mistake time to reach the server before the count is
		// checked.
		Thread.sleep(500);
		assertEquals(uploads, server.records("upload").size());
	}

	private static View recordButton(KFChatActivity chat) {
		// Grants RECORD_AUDIO and registers storage stats for the external storage directory
		// before the button is used.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		// The view id is looked up by name through KFResUtil.
		View button = chat.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_inputbar_recordvoicebtn"));
		return button;
	}

	private static void touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both the current time, and the touch lands at point (10,
		// 10) inside the view.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	private static String str(String name) {
		return RuntimeEnvironment.getApplication().getString(KFResUtil.getResofR(RuntimeEnvironment.getApplication()).getString(name));
	}
}
