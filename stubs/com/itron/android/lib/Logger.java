package com.itron.android.lib;

/**
 * Stand-in for the itron reader library's logger: only whether it logs, which the stand-in keeps.
 */
public class Logger {
	private static final Logger instance = new Logger();
	private boolean debug;

	public static Logger getInstance(Class<?> owner) {
		return instance;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}
