package com.vallanor.impay.utils;

import android.content.SharedPreferences;

import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.https.HttpsUtils;
import com.vallanor.impay.xml.EpaymentXMLData;

/**
 * Keeps the user instructions: asks the server for them and stores the reply under the setting
 * "intro", where the screens read their notices.
 */
public class DataSaveTool {

	/**
	 * Sends the payInfo's request (GetUserInstruction2) and keeps its JSON when it succeeds; a
	 * failed request leaves the kept instructions as they were. The data given is not read.
	 */
	public void saveUserInstrotion(EpaymentXMLData data, PayInfo payInfo, SharedPreferences settings) throws Exception {
		EpaymentXMLData reply = HttpsUtils.getInstance().HttpsPost(true, payInfo.getDoAction(), payInfo);
		// Only a "0000" result with non-blank JSON replaces the kept text, so a failed or empty
		// reply never wipes instructions saved earlier.
		if ("0000".equals(reply.getResultValue()) && !StringUtil.isBlank(reply.getJSONData())) {
			// commit writes before returning, so a screen reading "intro" right after sees the new
			// text.
			settings.edit().putString("intro", reply.getJSONData()).commit();
		}
	}
}
