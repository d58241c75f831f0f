/*
 * Serializable holder of a card's index, id, alias and balance, all kept as strings. clear empties
 * it for reuse.
 */
package com.vallanor.impay.data;

import java.io.Serializable;

/**
 * A card bound to the user, with its alias and its last known balance.
 */
public class CardInfo implements Serializable {

	/**
	 * Fixed so serialized copies stay readable across builds while the fields remain compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String cardIdx;
	private String cardId;
	private String cardAliasName;
	private String cardBalance;

	public String getCardIdx() {
		return cardIdx;
	}

	public void setCardIdx(String cardIdx) {
		this.cardIdx = cardIdx;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getCardAliasName() {
		return cardAliasName;
	}

	public void setCardAliasName(String cardAliasName) {
		this.cardAliasName = cardAliasName;
	}

	public String getCardBalance() {
		return cardBalance;
	}

	public void setCardBalance(String cardBalance) {
		this.cardBalance = cardBalance;
	}

	/**
	 * Sets all four fields back to null, so one instance can be filled again for another card.
	 */
	public void clear() {
		cardIdx = null;
		cardId = null;
		cardAliasName = null;
		cardBalance = null;
	}
}
