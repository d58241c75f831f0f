package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics v3, an analytics service that cannot be had here: builds the
 * hit that EasyTracker would send, as its parameters.
 */
public class MapBuilder {
	private final Map<String, String> map = new HashMap<String, String>();

	private MapBuilder set(String key, Object value) {
		map.put(key, value == null ? null : value.toString());
		return this;
	}

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public static MapBuilder createTransaction(String id, String affiliation, Double revenue, Double tax, Double shipping,
			String currency) {
		return new MapBuilder().set("&t", "transaction").set("&ti", id).set("&ta", affiliation).set("&tr", revenue)
				.set("&tt", tax).set("&ts", shipping).set("&cu", currency);
	}

	public static MapBuilder createItem(String id, String name, String sku, String category, Double price, Long quantity,
			String currency) {
		return new MapBuilder().set("&t", "item").set("&ti", id).set("&in", name).set("&ic", sku).set("&iv", category)
				.set("&ip", price).set("&iq", quantity).set("&cu", currency);
	}

	public MapBuilder setAll(Map<String, String> params) {
		map.putAll(params);
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
