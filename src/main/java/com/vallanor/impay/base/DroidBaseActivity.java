package com.vallanor.impay.base;

import android.os.Bundle;

import org.apache.cordova.CordovaWebView;

/**
 * A screen that is one Cordova web view, appView, filling the window; loadUrl shows a page in it.
 */
public abstract class DroidBaseActivity extends BaseCordovaActivity {
	protected CordovaWebView appView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appView = new CordovaWebView(this);
		// Also set as cordovaWebView, so the base's error and destroy handling reach this view.
		cordovaWebView = appView;
		setContentView(appView);
		initNetwork();
	}

	public void loadUrl(String url) {
		// Valid only after onCreate, which creates appView.
		appView.loadUrl(url);
	}
}
