/*
 * Tap handler on a message's text view. When the content is a path ending in a picture extension
 * and that file exists, it opens the file in an image viewer. In every case it then hides the
 * keyboard and the emoticon and plus-menu panels of the KFChatActivity context.
 */
package com.zaltetro.lib.ui.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;

import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFUtils;

import java.io.File;

class ImageClickListener implements OnClickListener{
	final MessageAdapter adapter;
	final KFChatEntity entity;
	ImageClickListener(MessageAdapter adapter, KFChatEntity entity) {
		this.adapter = adapter;
		this.entity = entity;
	}


	@Override
	public void onClick(View v) {
		// Extension tests are case-sensitive and match the thumbnail branch of
		// MessageAdapter.getView, so a .JPG path or ordinary text goes straight to hiding the
		// panels.
		if(entity.getContent().endsWith(".jpg") || entity.getContent().endsWith(".jpeg") || entity.getContent().endsWith(".png") || entity.getContent().endsWith(".bmp") || entity.getContent().endsWith(".gif"))
		{
			// 本地图片
			File imageFile = new File(entity.getContent());

			// A missing file is skipped silently; no viewer is started and no log is written.
			if(imageFile.exists())
			{
				Intent intent = new Intent();     
				intent.setAction(android.content.Intent.ACTION_VIEW); 
				intent.setDataAndType(Uri.fromFile(imageFile), "image/*");

				adapter.context.startActivity(intent);
			}
		}
		
		//隐藏输入法键盘
	    KFUtils.showSysSoftKeybord(adapter.context, false);
	    
		//隐藏表情面板
        ((KFChatActivity)adapter.context).emotionLayout.setVisibility(View.GONE);
        //隐藏加号菜单面板
        ((KFChatActivity)adapter.context).plusMenuLayout.setVisibility(View.GONE);
	}
}
