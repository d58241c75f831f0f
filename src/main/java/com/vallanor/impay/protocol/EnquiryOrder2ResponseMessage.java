package com.vallanor.impay.protocol;

import org.json.simple.JSONObject;

/**
 * The reply to EnquiryOrder2: the state of a third party's order.
 */
public class EnquiryOrder2ResponseMessage extends QZResponseMessage2 {

	private String orderId;
	private String orderAmt;
	private String orderStatus;
	private String feeCode;

	public String getOrderId() {
		return orderId;
	}

	public String getOrderAmt() {
		return orderAmt;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	public String getFeeCode() {
		return feeCode;
	}

	/**
	 * These keys sit beside "result" at the top level; absent ones give null, numbers their text.
	 */
	protected void parseBody(JSONObject obj) {
		orderId = text(obj, "orderId");
		orderAmt = text(obj, "orderAmt");
		orderStatus = text(obj, "orderStatus");
		feeCode = text(obj, "feeCode");
	}
}
