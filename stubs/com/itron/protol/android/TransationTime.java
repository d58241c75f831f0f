package com.itron.protol.android;

/**
 * Stand-in for the itron reader library: one field of the transaction an EMV read is for.
 */
public class TransationTime {
	String time;

	public void setTime(String time) {
		this.time = time;
	}
}
