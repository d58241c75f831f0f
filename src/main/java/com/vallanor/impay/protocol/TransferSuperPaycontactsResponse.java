package com.vallanor.impay.protocol;

import com.vallanor.impay.data.TransferSuperPaycontactsInfo;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Earlier transfer payees, {"resultBean":[{"itName","itCardId"}]}.
 */
public class TransferSuperPaycontactsResponse extends QZResponseMessage2 {

	private ArrayList<TransferSuperPaycontactsInfo> contactList = new ArrayList<TransferSuperPaycontactsInfo>();

	public ArrayList<TransferSuperPaycontactsInfo> getContactList() {
		return contactList;
	}

	protected void parseBody(JSONObject obj) throws ParseException {
		JSONArray resultBean = list(obj, "resultBean");
		// A fresh list each parse; a reply without resultBean throws first and keeps the earlier
		// contacts.
		contactList = new ArrayList<TransferSuperPaycontactsInfo>();
		for (int i = 0; i < resultBean.size(); i++) {
			JSONObject contact = (JSONObject) resultBean.get(i);
			TransferSuperPaycontactsInfo info = new TransferSuperPaycontactsInfo();
			info.setItName(text(contact, "itName"));
			info.setItCardId(text(contact, "itCardId"));
			contactList.add(info);
		}
	}
}
