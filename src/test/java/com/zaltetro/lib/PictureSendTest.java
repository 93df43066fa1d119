/*
 * Puts a JPEG into the MediaStore gallery and taps the pick-picture button. The picked URI is fed
 * back as the activity result, and the test checks that the upload record and the img message the
 * agent receives match the file. A second result whose URI has no gallery row must not repeat the
 * first picture's path in the newest row. MediaChat holds the server and visitor and is closed in
 * finally.
 */
package com.zaltetro.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PictureSendTest {

	@Test
	public void aGalleryPictureReachesTheAgentAsAnImageMessage() throws Exception {
		MediaChat media = new MediaChat();
		try {
			KFChatActivity chat = media.open();
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			ContentValues row = new ContentValues(); // a picture in the phone's gallery
			row.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_0001.jpg");
			row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			// The insert returns a content URI for the new gallery row.
			Uri uri = chat.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
			File photo;
			// The DATA column holds the file path the gallery assigned; the JPEG bytes are written
			// there so the chat can read the picture by path.
			try (Cursor c = chat.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
				c.moveToFirst();
				photo = new File(c.getString(0));
				// The assigned directory may not exist yet.
				photo.getParentFile().mkdirs();
				Files.write(photo.toPath(), jpeg.toByteArray());
			}

			chat.findViewById(KFResUtil.getResofR(chat).getId("zaltetro_plus_pick_picture_btn")).performClick();
			// The tap must have started an activity for result, and its data must be the gallery
			// content URI.
			Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
			assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
			// Delivers RESULT_OK with the picked URI, as the gallery would.
			shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

			StandIn.await("picture at the agent", 20000, () -> media.visitorMessage("img") != null);
			// Index 0 is the only upload, since this chat has sent nothing else.
			Map<String, String> upload = media.server.records("upload").get(0);
			assertEquals("image", upload.get("kind"));
			// The name is passed as the failure message so a mismatch shows what was sent.
			assertTrue(upload.get("name"), upload.get("name").startsWith(media.visitor + "_to_demo_"));
			assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(Paths.get(upload.get("path"))));
			// The agent's message body is an HTML img tag whose src is the upload's url.
			assertEquals("<img src=\"" + upload.get("url") + "\">", media.visitorMessage("img").getBody());

			// a second pick that the gallery has no row for is read from its URI, not sent as the first picture again
			shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 9999)));
			// Compares the content of the chat's newest row with the first picture's path.
			assertNotEquals(photo.getPath(), Agent.rows(chat).get(Agent.rows(chat).size() - 1).getContent());
		} finally {
			media.close();
		}
	}

}
