/*
 * Runnable that cycles a voice bubble's playing icon through three frames, on the left for
 * received and the right for sent messages. It reposts itself on the view every second until
 * stopAnimation removes it and restores the static icon.
 */
package com.zaltetro.lib.ui.adapter;

import android.widget.TextView;

import com.zaltetro.lib.utils.KFResUtil;

final class VoiceAnimator implements Runnable {
	private TextView view;
	private Boolean isSend;
	private int frame;
	final MessageAdapter adapter;
	VoiceAnimator(MessageAdapter adapter, TextView view,Boolean isSend,int frame) {
		this.adapter = adapter;
		this.view = view;
		this.isSend = isSend;
		this.frame = frame;
	}

	public TextView getView() {
		return view;
	}

	@Override
	public void run() {
		if(!isSend)
		{
			// VoiceClickListener starts frame at 1, so suffixes run f2, f3, f1, f2 and so on.
			view.setCompoundDrawablesWithIntrinsicBounds(KFResUtil.getResofR(adapter.context).getDrawable("zaltetro_chatfrom_voice_playing_f" + (frame++ % 3 + 1)), 0, 0, 0);
		}
		else
		{
			view.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(adapter.context).getDrawable("zaltetro_chatto_voice_playing_f" + (frame++  % 3 + 1)), 0);
		}
		
		// Reposting on the view keeps the loop on the UI thread; only removeCallbacks in
		// stopAnimation ends it.
		view.postDelayed(this, 1000);
	}
	
	/**
	 * Cancels pending frames first, so no queued run can overwrite the static icon set next.
	 */
	public void stopAnimation() {
		view.removeCallbacks(this);
		if(!isSend)
		{
			view.setCompoundDrawablesWithIntrinsicBounds(KFResUtil.getResofR(adapter.context).getDrawable("zaltetro_chatfrom_voice_playing"), 0, 0, 0);
		}
		else
		{
			view.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(adapter.context).getDrawable("zaltetro_chatto_voice_playing"), 0);
		}
	}
}
