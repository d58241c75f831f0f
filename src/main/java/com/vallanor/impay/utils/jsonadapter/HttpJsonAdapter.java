package com.vallanor.impay.utils.jsonadapter;

import com.google.gson.Gson;

/**
 * Turns JSON text into the app's data classes.
 */
public class HttpJsonAdapter {
	private static final HttpJsonAdapter instance = new HttpJsonAdapter();
	/**
	 * Gson instances are thread-safe, so one serves every caller.
	 */
	private final Gson gson = new Gson();

	public static HttpJsonAdapter getInstance() {
		return instance;
	}

	/** The object the JSON describes; text that is no JSON of that shape throws. */
	public <T> T get(String json, Class<T> type) {
		// Null or empty text gives null rather than throwing.
		return gson.fromJson(json, type);
	}
}
