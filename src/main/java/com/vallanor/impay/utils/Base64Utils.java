package com.vallanor.impay.utils;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

public class Base64Utils {

	/** Decodes standard Base64; line breaks and spaces in the text are skipped. */
	public static byte[] decode(String data) throws UnsupportedEncodingException {
		// The MIME decoder skips characters outside the alphabet instead of throwing.
		return Base64.getMimeDecoder().decode(data.getBytes("US-ASCII"));
	}
}
