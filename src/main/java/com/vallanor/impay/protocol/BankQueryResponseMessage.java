package com.vallanor.impay.protocol;

import com.vallanor.impay.data.BankInfo;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Banks or the user's bank cards, {"resultBean":[{bank fields}]}; parseBody2 reads the one bank a
 * card number belongs to, whose fields stand beside the result code.
 */
public class BankQueryResponseMessage extends QZResponseMessage2 {

	/**
	 * Starts empty, so getBankCount is 0 before any parse.
	 */
	private ArrayList<BankInfo> bankInfoList = new ArrayList<BankInfo>();
	private BankInfo bankInfo;

	public ArrayList<BankInfo> getBankInfoList() {
		return bankInfoList;
	}

	public int getBankCount() {
		return bankInfoList.size();
	}

	public BankInfo getBankInfo() {
		return bankInfo;
	}

	protected void parseBody(JSONObject obj) throws ParseException {
		JSONArray resultBean = list(obj, "resultBean");
		// A new list each parse, so earlier banks don't linger; a reply without resultBean throws
		// first and keeps the old list.
		bankInfoList = new ArrayList<BankInfo>();
		for (int i = 0; i < resultBean.size(); i++) {
			bankInfoList.add(toBankInfo((JSONObject) resultBean.get(i)));
		}
	}

	public void parseBody2(String json) throws ParseException {
		// The bank's fields sit beside "result" at the top level, so the head object is read
		// directly; the result code is set as well.
		bankInfo = toBankInfo(parseHead(json));
	}

	/**
	 * Absent fields stay null; numbers become their text.
	 */
	private static BankInfo toBankInfo(JSONObject bank) {
		BankInfo info = new BankInfo();
		info.setAccountNo(text(bank, "accountNo"));
		info.setRealName(text(bank, "realName"));
		info.setBankId(text(bank, "bankId"));
		info.setBankName(text(bank, "bankName"));
		info.setBankBranchId(text(bank, "bankBranchId"));
		info.setBankDistributionName(text(bank, "bankDistributionName"));
		info.setBankProvince(text(bank, "bankProvince"));
		info.setBankCity(text(bank, "bankCity"));
		info.setBankCityId(text(bank, "bankCityId"));
		info.setCardIdx(text(bank, "cardIdx"));
		info.setFlag(text(bank, "flag"));
		return info;
	}
}
