/*
 * Linkify transform that returns the whole regex match as the URL, ignoring the url argument;
 * Linkify applies the scheme prefix after this.
 */
package com.zaltetro.lib.ui.adapter;

import android.text.util.Linkify.TransformFilter;

import java.util.regex.Matcher;

class UrlTransformFilter implements TransformFilter {
	final MessageAdapter adapter;
	UrlTransformFilter(MessageAdapter adapter) {
		this.adapter = adapter;
	}

	public String transformUrl(Matcher matcher, String url) {
		return matcher.group(0);
	}
}
