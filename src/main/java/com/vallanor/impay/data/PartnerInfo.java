/*
 * Mutable holder for a partner order's identifiers, amount, SDK credentials and extra parameters,
 * read and written through plain getters and setters; clone makes a field-by-field copy and clear
 * empties the order-identifying fields.
 */
package com.vallanor.impay.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class PartnerInfo implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	private String partner_id;
	private String merchant_id;
	private String user_phone_number;
	private String amount;
	private String product_id;
	private String sdk_method;
	private String sdk_user;// 接口用户名
	private String sdk_sign_key;// 接口签名密钥
	/**
	 * 订单编号
	 */
	private String order_id;
	/**
	 * Defaults to "67" until setFeeCode replaces it; clear does not reset it.
	 */
	private String feeCode = "67";
	private String orderURL;
	private String orderRemark;
	/**
	 * Package-private and starts as an empty list; setParams replaces the list reference.
	 */
	ArrayList<HashMap<String, Object>> params = new ArrayList<HashMap<String, Object>>();

	public String getFeeCode() {
		return feeCode;
	}

	public void setFeeCode(String feeCode) {
		this.feeCode = feeCode;
	}

	@Override
	public Object clone() {
		PartnerInfo o = null;
		try {
			// Object.clone copies field references, so the clone and the original share the same
			// params list. As the class implements Cloneable the catch is not expected to run; if
			// it did, null would be returned.
			o = (PartnerInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return o;
	}

	public String getSdk_user() {
		return sdk_user;
	}

	public void setSdk_user(String sdk_user) {
		this.sdk_user = sdk_user;
	}

	public String getSdk_sign_key() {
		return sdk_sign_key;
	}

	public void setSdk_sign_key(String sdk_sign_key) {
		this.sdk_sign_key = sdk_sign_key;
	}

	public String getOrderRemark() {
		// Ignores the orderRemark field and builds the value from order_id and partner_id, e.g.
		// "A1" and "P9" give "A1#P9"; a null part appears as "null".
		return order_id + "#" + partner_id;
	}

	public void setOrderRemark(String orderRemark) {
		this.orderRemark = orderRemark;
	}

	public String getOrderURL() {
		return orderURL;
	}

	public void setOrderURL(String orderURL) {
		this.orderURL = orderURL;
	}

	public ArrayList<HashMap<String, Object>> getParams() {
		return params;
	}

	public void setParams(ArrayList<HashMap<String, Object>> params) {
		this.params = params;
	}

	public String getOrder_id() {
		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public String getMerchant_id() {
		return merchant_id;
	}

	public void setMerchant_id(String merchant_id) {
		this.merchant_id = merchant_id;
	}

	public String getUser_phone_number() {
		return user_phone_number;
	}

	public void setUser_phone_number(String user_phone_number) {
		this.user_phone_number = user_phone_number;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getPartner_id() {
		return partner_id;
	}

	public void setPartner_id(String partner_id) {
		this.partner_id = partner_id;
	}

	public String getProduct_id() {
		return product_id;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}

	public String getSdk_method() {
		return sdk_method;
	}

	public void setSdk_method(String sdk_method) {
		this.sdk_method = sdk_method;
	}

	/**
	 * Nulls partner_id, product_id, sdk_method, amount, merchant_id, order_id and
	 * user_phone_number; feeCode, sdk_user, sdk_sign_key, orderURL, orderRemark and params keep
	 * their values.
	 */
	public void clear() {
		partner_id = null;
		product_id = null;
		sdk_method = null;
		amount = null;
		merchant_id = null;
		order_id = null;
		sdk_method = null;
		user_phone_number = null;
	}
}
