package com.itron.protol.android;

/**
 * Stand-in for the itron reader library: one field of the transaction an EMV read is for.
 */
public class TransationType {
	String type;

	public void setType(String type) {
		this.type = type;
	}
}
