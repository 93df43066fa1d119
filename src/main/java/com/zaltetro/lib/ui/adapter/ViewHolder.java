package com.zaltetro.lib.ui.adapter;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Views of one MessageAdapter row, kept in the row's tag. sendProgress and sendError exist only
 * in sent rows, agentNickname only in received rows.
 */
class ViewHolder {
	ImageView header;
	TextView timestamp;
	TextView content;
	ImageView contentImage;
	TextView voiceContent;
	TextView voiceLength;
	ProgressBar sendProgress;
	ImageView sendError;
	TextView agentNickname;
	boolean isSend;
}
