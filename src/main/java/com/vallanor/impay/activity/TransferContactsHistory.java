/*
 * Lists earlier transfer contacts from the "contactsList" string extra and returns the one the
 * user taps. setUi parses the string into infos and builds one name/identity map per contact, in
 * the same order. Because of that order, a list position indexes infos directly. The tapped
 * contact goes back to the caller as "info" with RESULT_OK.
 */
package com.vallanor.impay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.data.TransferSuperPaycontactsInfo;
import com.vallanor.impay.protocol.TransferSuperPaycontactsResponse;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.parser.ParseException;

/**
 * 超级转账历史联系人
 *
 */
public class TransferContactsHistory extends BaseActivity {

	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private ArrayList<TransferSuperPaycontactsInfo> infos = new ArrayList<TransferSuperPaycontactsInfo>();
	private ListView lv_super_pay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfer_super_contacts_history);
		lv_super_pay = (ListView) findViewById(R.id.lv_super_pay_card_history);
		String contactsListString = getIntent().getStringExtra("contactsList");
		setUi(contactsListString);
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.transfer_super_contacts_history_item,
				new String[] { "name", "identity" }, new int[] { R.id.tv_sp_contacts_name, R.id.tv_sp_contacts_iden });

		lv_super_pay.setAdapter(adapter);

		lv_super_pay.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("info", (Serializable) infos.get(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * A null extra leaves both lists empty. A parse failure is only printed, and the contact list
	 * is still read from the response.
	 */
	private void setUi(String contactsList) {
		if (contactsList != null) {
			TransferSuperPaycontactsResponse response = new TransferSuperPaycontactsResponse();
			try {
				response.parseResponse(contactsList);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			infos = response.getContactList();
			if (infos == null) {
				// finish does not stop onCreate, which still sets an adapter over the empty list.
				finish();
			} else {
				for (int i = 0; i < infos.size(); i++) {
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put("name", infos.get(i).getItName());
					hashMap.put("identity", infos.get(i).getItCardId());
					list.add(hashMap);
				}
			}
		}

	}

	/**
	 * This page sends no requests, so responses need no handling.
	 */
	@Override
	protected void handleResult(EpaymentXMLData xmlData) {

	}

}
