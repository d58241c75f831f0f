/*
 * Hosts a Cordova web view that loads a bundled HTML page from the app's assets, with JavaScript
 * and DOM storage turned on. A custom web view client finishes the activity when a URL contains
 * the finishwebview marker and hands any non-asset URL to an outside viewer through ACTION_VIEW.
 * The Back key and the first navigation button step back through web history or close the activity
 * when no earlier entry exists; the second button reloads, and the third jumps by an offset worked
 * out from the back-forward list.
 */
package com.vallanor.impay.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.base.BaseCordovaActivity;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.LogUtil;

import junit.framework.Assert;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class LocalDealsActivity extends BaseCordovaActivity implements
		View.OnClickListener {

	LinearLayout navigationBar;

	ImageView btnNavigation1;
	ImageView btnNavigation2;
	ImageView btnNavigation3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_deals);

		// cordovaWebView is not declared here but comes from BaseCordovaActivity; it must be
		// assigned before the settings, listeners and client below use it.
		cordovaWebView = (CordovaWebView) findViewById(R.id.tutorialView);
		cordovaWebView.getSettings().setJavaScriptEnabled(true);
		cordovaWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
				true);
		cordovaWebView.getSettings().setDomStorageEnabled(true);

		// JavaScript is enabled, and a Java Console object is exposed to the bundled pages' scripts
		// under the name "console"; other pages open in the browser.
		Console console = new Console();
		cordovaWebView.addJavascriptInterface(console, "console");
		cordovaWebView.loadUrl("file:///android_asset/web/www/20005/www/view/index.html");
		cordovaWebView.setWebViewClient(new MyCordovaWebViewClient(null,
				cordovaWebView));

		navigationBar = (LinearLayout) findViewById(R.id.navigation_bar);

		btnNavigation1 = (ImageView) findViewById(R.id.btn_navigation1);
		btnNavigation2 = (ImageView) findViewById(R.id.btn_navigation2);
		btnNavigation3 = (ImageView) findViewById(R.id.btn_navigation3);

		btnNavigation1.setOnClickListener(this);
		btnNavigation2.setOnClickListener(this);
		btnNavigation3.setOnClickListener(this);

		cordovaWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean done = false;
				// Only ACTION_DOWN is acted on, so one press of Back moves once; the matching
				// ACTION_UP falls through with done false.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					Log.i(BaseActivity.TAG, "keyCode:" + keyCode);
					LogUtil.printInfo(BaseActivity.TAG, "onkeyDown");
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (cordovaWebView.canGoBack()) {
							cordovaWebView.goBack();

						} else {
							finish();
						}
						// Returning true consumes Back so the activity's own back handling does
						// not run as well.
						done = true;
					}
				}
				return done;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Same rule as the Back key: go back one web history entry, or close the screen when
		// canGoBack reports none.
		case R.id.btn_navigation1:
			if (cordovaWebView.canGoBack()) {
				cordovaWebView.goBack();

			} else {
				finish();
			}
			break;
		case R.id.btn_navigation2:
			cordovaWebView.reload();
			break;
		case R.id.btn_navigation3:
			goBack();
			break;
		}
	}

	class MyCordovaWebViewClient extends CordovaWebViewClient {

		public MyCordovaWebViewClient(CordovaInterface cordova,
				CordovaWebView view) {
			super(cordova, view);

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Log.i(BaseActivity.TAG, url);
			// The marker is matched with contains, so it counts anywhere in the URL; after finish,
			// returning false leaves the load to the web view.
			if (url.contains("http://finishwebview")) {
				LocalDealsActivity.this.finish();
				return false;
			}
			// Pages from elsewhere open in the browser, away from the Java objects this view holds.
			if (!url.startsWith("file:///android_asset/")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}

			// Asset URLs return false so the web view loads them itself.
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Both branches set GONE, so the navigation bar is hidden at the start of every page
			// load.
			if (url.startsWith("http://m.dianping.com/")) {
				navigationBar.setVisibility(View.GONE);
			} else {
				navigationBar.setVisibility(View.GONE);

			}
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Moves by the target index minus the current index; with target 1 and current index 3 the
	// step is -2, two entries back. Assert.assertNotNull throws if the target is ever null.
	private void goBack() {
		Integer backIndex = getBackIndex();
		Assert.assertNotNull(backIndex);
		WebBackForwardList list = cordovaWebView.copyBackForwardList();
		Log.d("web", "going " + (backIndex - list.getCurrentIndex()));
		cordovaWebView.goBackOrForward(backIndex - list.getCurrentIndex());
	}

	// The result is 1 whatever the history holds; the loop reads each entry's URL from newest to
	// oldest without changing backIndex, so goBack always aims at entry index 1.
	private Integer getBackIndex() {
		WebBackForwardList list = cordovaWebView.copyBackForwardList();
		Integer backIndex = 1;
		for (int i = list.getSize() - 1; i >= 0; i--) {
			list.getItemAtIndex(i).getUrl();
		}
		return backIndex;
	}
}
