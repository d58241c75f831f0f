package com.vallanor.impay.utils;

import com.vallanor.impay.data.MessageInfo;

import java.util.ArrayList;

/**
 * Signs the values of a message for a third-party app: the MD5, in upper-case hex, of
 * "key1=value1&key2=value2&...&key=SIGNKEY" in the list's order.
 */
public class SignTool {

	public String getSign(ArrayList<MessageInfo> list, String signKey) {
		StringBuilder sb = new StringBuilder();
		// Pairs are joined in the list's order, unsorted and unescaped; the receiver must join
		// them the same way for the signs to match.
		for (MessageInfo info : list) {
			sb.append(info.getKey()).append('=').append(info.getValue()).append('&');
		}
		sb.append("key=").append(signKey);
		try {
			return CryptoUtils.getInstance().EncodeDigest(sb.toString().getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			// UTF-8 is always supported in Java, so this empty sign is not expected.
			return "";
		}
	}
}
