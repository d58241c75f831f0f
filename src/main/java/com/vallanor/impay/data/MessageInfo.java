package com.vallanor.impay.data;


/**
 * One named value of a third-party order, as it is signed.
 */
public class MessageInfo {
	/**
	 * Key and value are plain text; neither is checked.
	 */
	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
