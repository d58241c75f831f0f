package com.vallanor.impay.data;

import java.io.Serializable;

/**
 * A credit card to repay: its holder, last repayment day and way of paying.
 */
public class CreditCardInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String cardId;
	private String realName;
	/**
	 * Kept as text; nothing here parses or checks the day.
	 */
	private String lastDay;
	/**
	 * Kept as text; nothing here checks the value against a fixed set.
	 */
	private String payMethod;

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getLastDay() {
		return lastDay;
	}

	public void setLastDay(String lastDay) {
		this.lastDay = lastDay;
	}

	public String getPayMethod() {
		return payMethod;
	}

	public void setPayMethod(String payMethod) {
		this.payMethod = payMethod;
	}
}
