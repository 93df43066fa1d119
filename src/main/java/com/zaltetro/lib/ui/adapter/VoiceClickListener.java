/*
 * Handles taps on a voice bubble, starting, switching or stopping playback through the adapter's
 * shared MediaPlayer and single current VoiceAnimator. It then hides the keyboard and panels of
 * the KFChatActivity context.
 */
package com.zaltetro.lib.ui.adapter;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFUtils;

class VoiceClickListener implements OnClickListener{
	final MessageAdapter adapter;
	final KFChatEntity entity;
	final boolean isSend;
	VoiceClickListener(MessageAdapter adapter, KFChatEntity entity, boolean isSend) {
		this.adapter = adapter;
		this.entity = entity;
		this.isSend = isSend;
	}

	@Override
	public void onClick(View v) {
		if (entity.getContent().endsWith(".amr") || entity.getContent().endsWith(".wav")) 
		{ // 语音
			// With no clip animating, the animation starts after 500 ms and playVoice runs below.
			if (null == adapter.voiceAnimator)
			{
				adapter.voiceAnimator = new VoiceAnimator(adapter, (TextView) v, isSend, 1);
				v.postDelayed(adapter.voiceAnimator, 500);

			} 
			else
			{
				// Tapping the bubble already animating stops playback and clears the animator,
				// then returns before playVoice and before the keyboard is hidden.
				if(adapter.voiceAnimator.getView().equals(v))
				{
					adapter.voiceAnimator.stopAnimation();
					adapter.mediaPlayer.stop();
					adapter.voiceAnimator = null;
					return;
				}
				else
				{
					// Another bubble was animating: stop its frames and animate this one;
					// playVoice below stops the old clip.
					adapter.voiceAnimator.stopAnimation();
					adapter.voiceAnimator = new VoiceAnimator(adapter, (TextView) v, isSend, 1);
					v.postDelayed(adapter.voiceAnimator, 500);
				}
			}
					
			adapter.playVoice(entity.getContent());
		}
		
		//隐藏输入法键盘
	    KFUtils.showSysSoftKeybord(adapter.context, false);
	    
		//隐藏表情面板
        ((KFChatActivity)adapter.context).emotionLayout.setVisibility(View.GONE);
        //隐藏加号菜单面板
        ((KFChatActivity)adapter.context).plusMenuLayout.setVisibility(View.GONE);
	}
}
