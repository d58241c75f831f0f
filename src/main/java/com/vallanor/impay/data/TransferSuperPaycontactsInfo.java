package com.vallanor.impay.data;

import java.io.Serializable;

/**
 * Someone money was transferred to before: the name and card number.
 */
public class TransferSuperPaycontactsInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String itName;
	/**
	 * Card number as text, so any leading zeros are kept.
	 */
	private String itCardId;

	public String getItName() {
		return itName;
	}

	public void setItName(String itName) {
		this.itName = itName;
	}

	public String getItCardId() {
		return itCardId;
	}

	public void setItCardId(String itCardId) {
		this.itCardId = itCardId;
	}
}
