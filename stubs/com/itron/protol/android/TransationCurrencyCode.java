package com.itron.protol.android;

/**
 * Stand-in for the itron reader library: one field of the transaction an EMV read is for.
 */
public class TransationCurrencyCode {
	String code;

	public void setCode(String code) {
		this.code = code;
	}
}
