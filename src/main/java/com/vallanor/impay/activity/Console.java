package com.vallanor.impay.activity;

import android.webkit.JavascriptInterface;

import com.vallanor.impay.utils.LogUtil;

/**
 * What a hosted page reaches as "console": its log, info and error lines go to the app's log.
 */
public class Console {

	@JavascriptInterface
	public void log(String msg) {
		LogUtil.printInfo("console", msg);
	}

	@JavascriptInterface
	public void info(String msg) {
		LogUtil.printInfo("console", msg);
	}

	@JavascriptInterface
	public void error(String msg) {
		LogUtil.printError("console", msg);
	}
}
