package com.vallanor.impay.protocol;

import com.vallanor.impay.data.UpdateInfo;

import org.json.simple.JSONObject;

/**
 * The reply to ClientUpdate2; with no "version" there is no newer client and getUpdateInfo is null.
 */
public class UpdateResponse extends QZResponseMessage2 {

	private UpdateInfo updateInfo;

	public UpdateInfo getUpdateInfo() {
		return updateInfo;
	}

	protected void parseBody(JSONObject obj) {
		updateInfo = null;
		if (obj.get("version") != null) {
			updateInfo = new UpdateInfo();
			updateInfo.setVersion(text(obj, "version"));
			updateInfo.setMustUpdate(text(obj, "mustUpdate"));
			updateInfo.setUpdateContent(text(obj, "updateContent"));
			updateInfo.setUpdateUrl(text(obj, "updateUrl"));
		}
	}
}
