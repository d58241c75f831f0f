package com.vallanor.impay.sdk;

/**
 * Result codes of the app's own, beside the server's: what a payment asked for by another app
 * ends with when no server answer decides it.
 */
public class CommonPayResultCodeSDK {
	/**
	 * Text like the server's resultCode, so both kinds compare with equals.
	 */
	public static final String RESULTCODE_CANCEL = "9001";
	public static final String RESULTCODE_NET_ERROR = "9002";
	public static final String RESULTCODE_NET_NO_RESPONSE = "9003";
}
