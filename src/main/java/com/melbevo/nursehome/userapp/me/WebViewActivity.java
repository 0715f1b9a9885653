/*
 * Shows one page in an embedded WebView, chosen by a "mark" string from the launching Intent that
 * also becomes the action bar title. onCreate reads the mark and configures the WebView. It then
 * either loads a bundled asset at once or calls the "getPageUrls" cloud function and loads the
 * entry that matches the mark when the reply arrives. A WebViewClient keeps every navigation
 * inside this view and swaps the WebView with the progress bar while each page loads. Back, from
 * the toolbar or the key, walks the page history before the activity closes.
 */
package com.melbevo.nursehome.userapp.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.melbevo.nursehome.userapp.R;
import com.melbevo.nursehome.userapp.base.BaseActivity;
import com.melbevo.nursehome.userapp.tools.Tools;
import com.melbevo.nursehome.userapp.view.ActionBarView;

import java.util.HashMap;

@ContentView(R.layout.activity_web_view)
public class WebViewActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Callers must pass one of these exact strings to createIntent, since onCreate and getUrl
	 * compare the extra against them and the title shows it as is.
	 */
	public static final String MARK_PEIHU_CONTENT = "陪护服务标准";
	public static final String MARK_ABOUT_USER = "关于我们";
	public static final String MARK_AGREEMENT_USER = "用户协议";
	public static final String MARK_ABOUT_NURESE = "用户条款";
	/**
	 * Replaced by the "mark" extra in getExtra before any page is chosen.
	 */
	private String mark="";
	@ViewInject(R.id.webview)
	private WebView webView;
	@ViewInject(R.id.actionbar)
	ActionBarView actionbarView;

	public static Intent createIntent(Activity ac,String mark) {
		Intent intent=new Intent(ac, WebViewActivity.class);
		intent.putExtra("mark", mark);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtra has to run first because it sets mark, which both the title and the load choice
		// below read.
		getExtra();
		WebSettings mWebSettings = webView.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setDomStorageEnabled(true);
		mWebSettings.setSavePassword(true);
		mWebSettings.setSaveFormData(true);
		mWebSettings.setBlockNetworkImage(false);
		mWebSettings.setAppCacheEnabled(true);
		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mWebSettings.setUseWideViewPort(true);// 自适应屏幕大小
		mWebSettings.setLoadWithOverviewMode(true);// 自适应屏幕大小
		// 隐藏滚动条
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		webView.setWebViewClient(new WebViewClient() {
			// 重写父类方法，让新打开的网页在当前的WebView中显示
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps followed links in this WebView
				// instead of handing them to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// hide and show return the activity so calls chain; the page is hidden behind the
				// progress bar until onPageFinished reverses the swap.
				hide(webView).show(pagedLoading);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				hide(pagedLoading).show(webView);
			}
		});
		// Only the service-standard mark loads a local asset with no network call; every other
		// mark waits for getUrl's reply.
		if (mark.equals(MARK_PEIHU_CONTENT)) {
			webView.loadUrl("file:///android_asset/www/index.html");
		}else{
			getUrl();
		}
	}

	@Override
	@OnClick({ R.id.left_layout })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_layout:
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			break;
		default:
			finish();
			break;
		}

	}

	private void initActionBar() {
		actionbarView.setLeftView("", getResources().getDrawable(R.drawable.back_click_selector));
		actionbarView.setCenterView(mark, null);
	}

	private void getExtra() {
		Intent intent = getIntent();
		mark = intent.getStringExtra("mark");
		initActionBar();
	}

	@ViewInject(R.id.paged_loading)
	private ProgressBar pagedLoading;

	@Override
	protected void onPause() {
		super.onPause();
		webView.pauseTimers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.resumeTimers();
	}
	
	private void getUrl() {
		// The cloud function takes no parameters, and its result is cast to a map keyed by "about"
		// and "agree".
		AVCloud.callFunctionInBackground("getPageUrls", null, new FunctionCallback<Object>() {
			@SuppressWarnings("unchecked")
			@Override
			public void done(Object result, AVException exception) {
				if (exception == null) {
					if (result != null) {
						Tools.myLog("...getPageUrls...obj_json=" + result);
						HashMap<String, Object> urls=(HashMap<String, Object>)result;
						if (MARK_ABOUT_USER.equals(mark)) {
							webView.loadUrl(""+urls.get("about"));
						}else if (MARK_AGREEMENT_USER.equals(mark)) {
							webView.loadUrl(""+urls.get("agree"));
						}else if (MARK_ABOUT_NURESE.equals(mark)) {
							// The user-terms mark loads the same "about" entry as the about-us
							// mark.
							webView.loadUrl(""+urls.get("about"));
						}else if (MARK_PEIHU_CONTENT.equals(mark)) {
							webView.loadUrl("file:///android_asset/index.html");
						}
					} 

                 } else {
					// On failure only the message is logged and the WebView keeps whatever it
					// showed.
					Tools.myLog("...getPageUrls...e.getMessage()=" +exception.getMessage());
				}
			}
		});
	}
	
	/**
	 * INVISIBLE keeps the view's layout space, so swapping it with the progress bar does not move
	 * other views.
	 */
	private WebViewActivity hide(View view) {
		view.setVisibility(View.INVISIBLE);
		return this;
	}

	private WebViewActivity show(View view) {
		view.setVisibility(View.VISIBLE);
		return this;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key after one step back; with no history the activity
		// finishes, and false is returned for every key without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}
}
