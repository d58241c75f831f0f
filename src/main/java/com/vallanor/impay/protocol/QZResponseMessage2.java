package com.vallanor.impay.protocol;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The JSON body of a server reply: {"result":{"resultCode":"0000","message":"..."}, ...}.
 * parseResponse reads the code and message, then hands the whole object to the subclass's parseBody.
 */
public abstract class QZResponseMessage2 {

	private String resultCode;
	private String message;

	public String getResultCode() {
		return resultCode;
	}

	public String getMessage() {
		return message;
	}

	/** Text that is no JSON object, or none, throws ParseException, and the fields keep what they held. */
	public void parseResponse(String json) throws ParseException {
		// parseBody gets the whole object, so bodies can read keys beside "result" as well as
		// lists.
		JSONObject obj = parseHead(json);
		parseBody(obj);
	}

	protected JSONObject parseHead(String json) throws ParseException {
		if (json == null) {
			// Null is refused like text that is no JSON, so callers handle one exception.
			throw new ParseException(ParseException.ERROR_UNEXPECTED_TOKEN);
		}
		Object parsed = new JSONParser().parse(json);
		if (!(parsed instanceof JSONObject)) {
			throw new ParseException(ParseException.ERROR_UNEXPECTED_TOKEN);
		}
		JSONObject obj = (JSONObject) parsed;
		Object result = obj.get("result");
		// Without a result object, code and message keep the values of any earlier parse.
		if (result instanceof JSONObject) {
			resultCode = (String) ((JSONObject) result).get("resultCode");
			message = (String) ((JSONObject) result).get("message");
		}
		return obj;
	}

	/** The list under key, or ParseException(2) where the reply has none. */
	protected static org.json.simple.JSONArray list(JSONObject obj, String key) throws ParseException {
		Object list = obj.get(key);
		if (!(list instanceof org.json.simple.JSONArray)) {
			throw new ParseException(2);
		}
		return (org.json.simple.JSONArray) list;
	}

	protected static String text(JSONObject obj, String key) {
		Object value = obj.get(key);
		// Numbers and booleans come back as text: 5 gives "5".
		return value == null ? null : value.toString();
	}

	protected abstract void parseBody(JSONObject obj) throws ParseException;
}
