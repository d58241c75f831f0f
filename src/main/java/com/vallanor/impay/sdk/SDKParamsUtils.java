/*
 * Builds and parses the strings exchanged with an external caller of the payment SDK. parseUrl
 * turns the query part of an incoming URL into a PartnerInfo, and collects the request-related
 * pairs under renamed keys in its params list. getSDKResult signs status, remark and amount with a
 * caller-supplied key, rebuilds the static result URL from them, and returns the same four values
 * as a JSON string. sdkResultUrl is static, so all instances share it.
 */
package com.vallanor.impay.sdk;

import com.vallanor.impay.data.MessageInfo;
import com.vallanor.impay.data.PartnerInfo;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.utils.SignTool;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKParamsUtils {

	/**
	 * addURL appends to this value, and each getSDKResult call resets it to the base prefix.
	 */
	static String sdkResultUrl = "jfsdk://sdk.paysdk.example?";
	private PartnerInfo partnerInfo = new PartnerInfo();

	public void addURL(String key, String str) {
		// Appends "key=value" exactly as given; no separator is added between pairs.
		sdkResultUrl += key + "=" + str;
	}

	public String getSDKResult(String status, String remark, String amount,
			String user_sign_key) {
		// The list order status, remark, amount is the order handed to SignTool.
		ArrayList<MessageInfo> signList = new ArrayList<MessageInfo>();
		MessageInfo statusInfo = new MessageInfo();
		MessageInfo remarkInfo = new MessageInfo();
		MessageInfo amountInfo = new MessageInfo();
		statusInfo.setKey("status");
		statusInfo.setValue(status);
		remarkInfo.setKey("remark");
		remarkInfo.setValue(remark);
		amountInfo.setKey("amount");
		amountInfo.setValue(amount);
		signList.add(statusInfo);
		signList.add(remarkInfo);
		signList.add(amountInfo);
		String sign = new SignTool().getSign(signList, user_sign_key);
		// Resetting first keeps repeated calls from piling up earlier pairs.
		sdkResultUrl = "jfsdk://sdk.paysdk.example?";
		sdkResultUrl += "status=" + status;
		sdkResultUrl += "&remark=" + remark;
		sdkResultUrl += "&amount=" + amount;
		sdkResultUrl += "&sign=" + sign;

		JSONObject json=new JSONObject() ;
		try {
			json.put("sign", sign);
			json.put("amount", amount);
			json.put("remark", remark);
			json.put("status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only the JSON is returned; the rebuilt URL is kept solely in the static field.
		return json.toString();
	}

	public PartnerInfo getPartnerInfo() {
		return partnerInfo;
	}

	public void setPartnerInfo(PartnerInfo partnerInfo) {
		this.partnerInfo = partnerInfo;
	}

	public PartnerInfo parseUrl(String url) {
		ArrayList<HashMap<String, Object>> params = new ArrayList<HashMap<String, Object>>();
		PartnerInfo partnerInfo = new PartnerInfo();
		// A null URL yields a null result instead of an empty PartnerInfo.
		if (url == null) {
			partnerInfo = null;
		} else {
			// With no '?', indexOf gives -1 and +1 makes 0, so the whole string is parsed as
			// parameters.
			String sdk_params = url.substring(url.indexOf("?") + 1);

			String[] list = sdk_params.split("&");
			for (String str : list) {
				// Limit 2 keeps any later '=' in the value, e.g. "k=a=b" gives key "k" and value
				// "a=b"; pairs with no '=' or an empty key are skipped.
				String[] s = str.split("=", 2);
				if (!s[0].equals("") && s.length == 2) {
					HashMap<String, Object> map = new HashMap<String, Object>();

					// Keys are renamed for params, e.g. out_order_id becomes orderId and amount
					// becomes orderAmt. A repeated key overwrites the field but adds a second map
					// entry.
					if (s[0].equals("partner_id")) {
						partnerInfo.setPartner_id(s[1]);
						map.put("partnerId", s[1]);
						params.add(map);
					} else if (s[0].equals("sdk_method")) {
						// sdk_method, order_url, sdk_user and sdk_sign_key go only into
						// PartnerInfo, never into params.
						partnerInfo.setSdk_method(s[1]);
					} else if (s[0].equals("out_order_id")) {
						partnerInfo.setOrder_id(s[1]);
						map.put("orderId", s[1]);
						params.add(map);
					} else if (s[0].equals("merchant_id")) {
						partnerInfo.setMerchant_id(s[1]);
						map.put("merchantId", s[1]);
						params.add(map);
					} else if (s[0].equals("user_phone_number")) {
						partnerInfo.setUser_phone_number(s[1]);
						map.put("user_phone_number", s[1]);
						params.add(map);
					} else if (s[0].equals("product_id")) {
						partnerInfo.setProduct_id(s[1]);
						map.put("productId", s[1]);
						params.add(map);
					} else if (s[0].equals("amount")) {
						partnerInfo.setAmount(s[1]);
						map.put("orderAmt", s[1]);
						params.add(map);
					} else if (s[0].equals("order_url")) {
						partnerInfo.setOrderURL(s[1]);
					} else if (s[0].equals("sdk_user")) {
						partnerInfo.setSdk_user(s[1]);
					} else if (s[0].equals("sdk_sign_key")) {
						partnerInfo.setSdk_sign_key(s[1]);
					}
					// The same list object is set after every valid pair, so it ends up holding
					// all collected entries.
					partnerInfo.setParams(params);
				}
			}
			LogUtil.printInfo(partnerInfo.toString());
		}
		return partnerInfo;
	}

}
