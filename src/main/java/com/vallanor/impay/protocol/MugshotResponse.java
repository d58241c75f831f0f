package com.vallanor.impay.protocol;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * The user's portrait, {"resultCode":"0000","mugshot":"URL-encoded Base64 of the image"}.
 */
public class MugshotResponse extends QZResponseMessage2 {

	private String mugshot;

	/** The portrait's text, or null where the reply has none. */
	public String parseData(String json) throws ParseException {
		// A bad reply throws here; the text comes back still URL-encoded.
		parseResponse(json);
		return mugshot;
	}

	protected void parseBody(JSONObject obj) {
		mugshot = text(obj, "mugshot");
	}
}
