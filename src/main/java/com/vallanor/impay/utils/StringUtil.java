package com.vallanor.impay.utils;

public class StringUtil {

	/** True for null, "" and text made only of white space. */
	public static boolean isBlank(String str) {
		// trim removes only characters up to U+0020; an ideographic space counts as text.
		return str == null || str.trim().length() == 0;
	}
}
