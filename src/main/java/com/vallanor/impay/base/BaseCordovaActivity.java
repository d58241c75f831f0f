package com.vallanor.impay.base;

import android.app.Activity;
import android.content.Intent;

import com.vallanor.impay.xml.EpaymentXMLData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
 * A screen that hosts web pages in Cordova's web view, cordovaWebView, and is the Cordova
 * interface its plug-ins reach: they send their requests through this BaseActivity, and a
 * result of a screen a plug-in started goes back to that plug-in.
 */
public abstract class BaseCordovaActivity extends BaseActivity implements CordovaInterface {
	protected CordovaWebView cordovaWebView;
	/**
	 * Only one plug-in waits for a result at a time; a newer start replaces the earlier one.
	 */
	private CordovaPlugin activityResultCallback;
	private final ExecutorService threadPool = Executors.newCachedThreadPool();

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}

	@Override
	public Object onMessage(String id, Object data) {
		return null;
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		activityResultCallback = plugin;
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		// Recorded before the screen starts, so the result finds this plug-in.
		activityResultCallback = command;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Every result that arrives while a plug-in is set goes to it, and the field is not
		// cleared afterwards.
		if (activityResultCallback != null) {
			activityResultCallback.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/** A page answers its own requests through its plug-ins' callbacks. */
	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
	}

	@Override
	public void onError(EpaymentXMLData xmlData, String errorCode, String errorMsg) {
		super.onError(xmlData, errorCode, errorMsg);
		// Errors reach the page as a message, with errorCode as its id and errorMsg as its data.
		if (cordovaWebView != null) {
			cordovaWebView.postMessage(errorCode, errorMsg);
		}
	}

	@Override
	protected void onDestroy() {
		if (cordovaWebView != null) {
			cordovaWebView.handleDestroy();
		}
		// Running tasks may finish; new ones are refused after this.
		threadPool.shutdown();
		super.onDestroy();
	}
}
