package com.itron.protol.android;

/**
 * Stand-in for the itron reader library: the date, time, currency and type of the transaction
 * an EMV read is for.
 */
public class TransactionInfo {
	TransactionDateTime dateTime;
	TransationTime time;
	TransationCurrencyCode currencyCode;
	TransationType type;

	public void setDateTime(TransactionDateTime dateTime) {
		this.dateTime = dateTime;
	}

	public void setTime(TransationTime time) {
		this.time = time;
	}

	public void setCurrencyCode(TransationCurrencyCode currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setType(TransationType type) {
		this.type = type;
	}
}
