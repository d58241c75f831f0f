package com.vallanor.impay.protocol;

import com.vallanor.impay.data.UpdateInfo;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The reply to ClientUpdate2: "version", "mustUpdate" ("1" when it must be taken), "updateUrl" and
 * the "updateContent" lines; with no "version" there is no newer client and getUpdateInfo is null.
 */
public class UpdateResponse extends QZResponseMessage2 {

	private UpdateInfo updateInfo;

	public UpdateInfo getUpdateInfo() {
		return updateInfo;
	}

	protected void parseBody(JSONObject obj) {
		// Cleared first, so a reply without "version" never leaves an older update showing.
		updateInfo = null;
		if (obj.get("version") != null) {
			updateInfo = new UpdateInfo();
			updateInfo.setVersion(text(obj, "version"));
			updateInfo.setMustUpdate("1".equals(text(obj, "mustUpdate")));
			ArrayList<String> content = new ArrayList<String>();
			if (obj.get("updateContent") instanceof JSONArray) {
				for (Object line : (JSONArray) obj.get("updateContent")) {
					// String.valueOf keeps lines that are not text: 3 gives "3", null gives
					// "null".
					content.add(String.valueOf(line));
				}
			}
			updateInfo.setUpdateContent(content);
			updateInfo.setUpdateUrl(text(obj, "updateUrl"));
		}
	}
}
