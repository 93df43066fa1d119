package com.zaltetro.lib.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltetro.lib.utils.KFResUtil;

/**
 * 内置浏览器
 *
 * Shows the page of extra "url" below a title bar. With "ismenu" true (menu buttons, support
 * page) the bar shows the "title" extra; otherwise it shows each page's own title.
 */
public class KFWebBrowserActivity extends Activity implements OnClickListener {

	private TextView titleView;
	private ProgressBar progressBar;
	private WebView webView;

	private boolean isMenu;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(KFResUtil.getResofR(this).getLayout("zaltetro_webbrowser_activity"));

		isMenu = getIntent().getBooleanExtra("ismenu", false);
		String title = getIntent().getStringExtra("title");
		String url = getIntent().getStringExtra("url");

		findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")).setOnClickListener(this);
		titleView = (TextView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_title_textview"));
		if (title != null) {
			titleView.setText(title);
		}
		progressBar = (ProgressBar) findViewById(KFResUtil.getResofR(this).getId("zaltetro_webbrowser_progressbar"));

		webView = (WebView) findViewById(KFResUtil.getResofR(this).getId("zaltetro_webbrowser_webview"));
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this view, not in another browser.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String pageTitle) {
				if (!isMenu && pageTitle != null) {
					titleView.setText(pageTitle);
				}
			}
		});

		if (url != null && url.trim().length() > 0) {
			webView.loadUrl(url.trim());
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")) {
			finish();
		}
	}

	/**
	 * Back goes to the previous page first, and leaves the screen from the first one.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Detached first, as WebView.destroy requires
		((ViewGroup) webView.getParent()).removeView(webView);
		webView.destroy();
		super.onDestroy();
	}
}
