package com.vallanor.impay.xml;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One reply of the payment server. The reply is an XML document whose root holds one element a
 * field, for example
 * {@code <EPOSPROTOCOL><application>UserLogin.Rsp</application><resultValue>0000</resultValue>...</EPOSPROTOCOL>};
 * a field the reply lacks reads as null.
 */
public class EpaymentXMLData implements Cloneable {
	/**
	 * Element name to its text, e.g. "resultValue" to "0000".
	 */
	private HashMap<String, String> values = new HashMap<String, String>();

	/** Reads a reply; text that is no XML throws, and the fields read so far stay. */
	public static EpaymentXMLData parse(String xml) throws Exception {
		EpaymentXMLData data = new EpaymentXMLData();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		// Only direct children of the root become fields.
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Text between fields, such as indentation, is skipped.
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				// getTextContent joins all text inside, so
				// <cardInfoList><a>1</a><b>2</b></cardInfoList> reads "12". A repeated name keeps
				// the last element's text.
				data.values.put(n.getNodeName(), n.getTextContent());
			}
		}
		return data;
	}

	/** A copy that keeps its fields when this one is emptied. */
	@Override
	public Object clone() {
		// A new map with the same strings; emptying either object leaves the other's fields in
		// place.
		EpaymentXMLData copy = new EpaymentXMLData();
		copy.values.putAll(values);
		return copy;
	}

	/** Empties every field once the reply has been handled. */
	public void cleanValue() {
		// Afterwards every getter returns null.
		values.clear();
	}

	public String getAppUser() {
		return values.get("appUser");
	}

	public String getApplication() {
		return values.get("application");
	}

	public String getBalanceValue() {
		return values.get("balanceValue");
	}

	public String getCardIdx() {
		return values.get("cardIdx");
	}

	public String getCardInfoList() {
		return values.get("cardInfoList");
	}

	public String getCashAmt() {
		return values.get("cashAmt");
	}

	public String getClientType() {
		return values.get("clientType");
	}

	public String getDataType() {
		return values.get("dataType");
	}

	public String getEmail() {
		return values.get("email");
	}

	public String getFeeCode() {
		return values.get("feeCode");
	}

	public String getFlag() {
		return values.get("flag");
	}

	public String getIMEI() {
		// Reads the element "mobileSerialNum", not one named after the method.
		return values.get("mobileSerialNum");
	}

	public String getIdentity() {
		return values.get("identity");
	}

	public String getJSONData() {
		return values.get("jsonData");
	}

	public String getName() {
		return values.get("name");
	}

	public String getOrderId() {
		return values.get("orderId");
	}

	public String getOrderRemarkHash() {
		return values.get("orderRemarkHash");
	}

	public String getOsType() {
		return values.get("osType");
	}

	public String getPayMode() {
		return values.get("payMode");
	}

	public String getPrintInfo() {
		return values.get("printInfo");
	}

	public String getProductid() {
		// The element name has a capital I: "productId".
		return values.get("productId");
	}

	public String getRealAmt() {
		return values.get("realAmt");
	}

	public String getRealName() {
		return values.get("realName");
	}

	public String getResultMessage() {
		return values.get("resultMessage");
	}

	public String getResultValue() {
		return values.get("resultValue");
	}

	public String getSign() {
		return values.get("sign");
	}

	public String getToken() {
		return values.get("token");
	}

	public String getTransDate() {
		return values.get("transDate");
	}

	public String getTransLogNo() {
		return values.get("transLogNo");
	}

	public String getTransTime() {
		return values.get("transTime");
	}

	public String getType() {
		return values.get("type");
	}

	public String getVersion() {
		return values.get("version");
	}
}
