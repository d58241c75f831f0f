package com.itron.protol.android;

/**
 * Stand-in for the itron reader library: one field of the transaction an EMV read is for.
 */
public class TransactionDateTime {
	String dateTime;

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}
}
