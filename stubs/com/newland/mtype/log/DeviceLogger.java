package com.newland.mtype.log;

import android.util.Log;

/**
 * Stand-in for the Newland reader library (mtype): its log, which goes to logcat.
 */
public class DeviceLogger {
	private final String tag;

	DeviceLogger(String tag) {
		this.tag = tag;
	}

	public void info(String msg) {
		Log.i(tag, msg);
	}

	public void info(String msg, Throwable t) {
		Log.i(tag, msg, t);
	}

	public void error(String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
