/*
 * Checks that a voice file and a PNG picture sent by the agent through MediaChat are downloaded,
 * shown as chat rows and opened on tap. A create listener on Robolectric's ShadowMediaPlayer
 * stores each new player's shadow in the player field. addMediaInfo gives the voice path a 3000 ms
 * duration before the file is sent, so playback can run to the end on the simulated clock. The row
 * and find helpers look up view ids by name through KFResUtil, using rows built by the chat list's
 * own adapter. The finally block clears the static listener so it does not outlive this test.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltetro.imageloader.ImageLoader;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFResUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaReceiveTest {

	/**
	 * Voice payload sent by the agent and compared byte-for-byte with the file found at the voice
	 * write path.
	 */
	private static final byte[] AMR = "#!AMR\n\u003c\u0091\u0017\u0016".getBytes();
	/**
	 * Set by the create listener to the shadow of the most recently created MediaPlayer; each
	 * tap's assertions read it, so it must be the player the chat created for that tap.
	 */
	private ShadowMediaPlayer player;

	@Test
	public void aVoiceAndAPictureFromTheAgentAreDownloadedShownAndOpenOnTap() throws Exception {
		MediaChat media = new MediaChat();
		// Registered before the chat opens so that every player created during the test is
		// captured.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player = shadow);
		try {
			KFChatActivity chat = media.open();
			// Expected download target, named from agent001, the visitor's name and the _3.amr
			// suffix.
			File voice = new File(KFFileUtils.getVoiceWritePath("agent001_to_" + media.visitor + "_3.amr"));
			// MediaInfo(3000, 0) gives this path a 3000 ms duration with no preparation delay, so
			// idling 3100 ms later passes the end.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new MediaInfo(3000, 0));
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// An 8 by 8 bitmap compressed to PNG gives real image bytes for the upload and for the
			// cache comparison.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);

			media.agentSendsFile(voice.getName(), AMR, false);
			media.agentSendsFile("agent001_pic.png", png.toByteArray(), true);

			StandIn.await("voice downloaded", 20000, () -> voice.exists());
			assertArrayEquals(AMR, Files.readAllBytes(voice.toPath()));
			// Both rows must be visible before the voice row is read, since row returns null until
			// its view is visible.
			StandIn.await("both shown", 10000, () -> row(chat, "zaltetro_message_item_content_image") != null
					&& row(chat, "zaltetro_message_item_voice_length") != null);
			View voiceRow = row(chat, "zaltetro_message_item_voice_length");
			// The length is shown in whole seconds with a trailing double quote: 3000 ms gives 3".
			assertEquals("3\"", ((TextView) find(voiceRow, "zaltetro_message_item_voice_length")).getText().toString());

			View bubble = find(voiceRow, "zaltetro_message_item_content_voice");
			// The second pass checks that a player which reached PLAYBACK_COMPLETED starts again
			// on the same path.
			for (int tap = 0; tap < 2; tap++) { // played to the end, then again
				bubble.performClick();
				// Runs the click's queued main-looper work so the player has started before its
				// state is read.
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(State.STARTED, player.getState());
				assertEquals(DataSource.toDataSource(voice.getPath()), player.getDataSource());
				// 3100 ms is just past the registered 3000 ms duration.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
				assertEquals(State.PLAYBACK_COMPLETED, player.getState());
			}

			// Index 1 is the second upload, the picture sent after the voice; its url is the key
			// for the image loader's cache file.
			String url = media.server.records("upload").get(1).get("url");
			File picture = ImageLoader.getInstance(chat).getImageFile(url);
			StandIn.await("picture cached", 10000, () -> picture.exists());
			assertArrayEquals(png.toByteArray(), Files.readAllBytes(picture.toPath()));
			find(row(chat, "zaltetro_message_item_content_image"), "zaltetro_message_item_content_image").performClick();
			// getNextStartedActivity returns the intent the tap started without launching it, so
			// its action and data can be read.
			Intent view = shadowOf(chat).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.fromFile(picture), view.getData());
		} finally {
			ShadowMediaPlayer.setCreateListener(null);
			media.close();
		}
	}

	/** The chat's list row whose view with that id is shown, built by the chat's own adapter; null if none. */
	private static View row(KFChatActivity chat, String id) {
		// Scans positions in adapter order and returns the first row whose view is visible; a null
		// adapter gives null. getView is called with no convertView, so each row is inflated
		// fresh.
		ListView list = chat.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_message_content_listview"));
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			View v = row == null ? null : find(row, id);
			if (v != null && v.getVisibility() == View.VISIBLE) return row;
		}
		return null;
	}

	/**
	 * Resolves the id name against the row's own context; returns whatever findViewById gives when
	 * the row has no such view.
	 */
	private static View find(View row, String id) {
		return row.findViewById(KFResUtil.getResofR(row.getContext()).getId(id));
	}
}
