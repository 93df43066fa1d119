package com.zaltetro.lib.ui.adapter;

import android.media.MediaPlayer;

class VoiceCompletionListener implements MediaPlayer.OnCompletionListener{
	final VoicePreparedListener preparedListener;
	VoiceCompletionListener(VoicePreparedListener preparedListener) {
		this.preparedListener = preparedListener;
	}

	public void onCompletion(MediaPlayer mediaplayer) {
		 //停止语音动画
		if (null != preparedListener.adapter.voiceAnimator) 
		{
			preparedListener.adapter.voiceAnimator.stopAnimation();
			// cleared, so the next tap on the same bubble plays it again instead of stopping
			preparedListener.adapter.voiceAnimator = null;
		}
	}
}
