package com.vallanor.impay.protocol;

import org.json.simple.JSONObject;

/**
 * A reply that carries only its result code and message.
 */
public class CommonResponse extends QZResponseMessage2 {

	/**
	 * Nothing beyond the head: result code and message are all this reply holds.
	 */
	protected void parseBody(JSONObject obj) {
	}
}
