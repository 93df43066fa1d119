/*
 * Starts the clip once MediaPlayer finishes preparing and registers a completion listener that
 * stops and clears the adapter's voice animation.
 */
package com.zaltetro.lib.ui.adapter;

import android.media.MediaPlayer;

class VoicePreparedListener implements MediaPlayer.OnPreparedListener{
	final MessageAdapter adapter;
	VoicePreparedListener(MessageAdapter adapter) {
		this.adapter = adapter;
	}

	public void onPrepared(MediaPlayer mediaplayer) {
		 mediaplayer.start(); //开始播放

		 mediaplayer.setOnCompletionListener(new VoiceCompletionListener(this));
	}
}
