/*
 * Tap handler on a message's image view. It resolves the message content to a local file, opens
 * that file in an image viewer if it exists and only logs if it does not, then hides the keyboard
 * and panels of the KFChatActivity context.
 */
package com.zaltetro.lib.ui.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;

import com.zaltetro.imageloader.ImageLoader;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFLog;
import com.zaltetro.lib.utils.KFUtils;

import java.io.File;

class ImageFileClickListener implements OnClickListener{
	final MessageAdapter adapter;
	final KFChatEntity entity;
	ImageFileClickListener(MessageAdapter adapter, KFChatEntity entity) {
		this.adapter = adapter;
		this.entity = entity;
	}


	@Override
	public void onClick(View v) {
		
		// Content is first treated as a plain file path; an img tag replaces this below.
		File imageFile = new File(entity.getContent());
		
		if(entity.getContent().startsWith("<img"))
		{
			// Cuts the source out exactly as MessageAdapter.getView does (drop 10 leading and 2
			// trailing characters, then trim), so both places must change together; the file
			// ImageLoader returns for that source replaces the path.
			String src = entity.getContent().substring(10, entity.getContent().length()-2);
			
			src = src.trim();
			
			imageFile = ImageLoader.getInstance(adapter.context).getImageFile(src);
		}
		
		// A missing file is only logged; the keyboard and panels are still hidden afterwards.
		if(imageFile.exists())
		{
			Intent intent = new Intent();     
			intent.setAction(android.content.Intent.ACTION_VIEW); 
			intent.setDataAndType(Uri.fromFile(imageFile), "image/*");

			adapter.context.startActivity(intent);
		}
		else
		{
			KFLog.d("imageFile not exist");
		}
		
		//隐藏输入法键盘
	    KFUtils.showSysSoftKeybord(adapter.context, false);
	    
		//隐藏表情面板
        ((KFChatActivity)adapter.context).emotionLayout.setVisibility(View.GONE);
        //隐藏加号菜单面板
        ((KFChatActivity)adapter.context).plusMenuLayout.setVisibility(View.GONE);
		
	}
}
