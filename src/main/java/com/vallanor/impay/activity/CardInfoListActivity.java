package com.vallanor.impay.activity;

import android.content.Intent;
import android.os.Bundle;

import com.vallanor.impay.data.BankInfo;
import com.vallanor.impay.ui.juyinzhifu.R;

/**
 * The user's own bank cards (GetBankCardList2, bind type "04"); a card opens for a new
 * binding or a change in BankDetailActivity.
 */
public class CardInfoListActivity extends RecvBankListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showList(R.layout.bank_manage, R.string.title_card_manage);
		payInfo.setDoAction("GetBankCardList2");
		payInfo.setCardType("04");
		AddHashMap("mobileNo", mSettings.getString("BINDPHONENUM", ""));
		AddHashMap("bindType", "04");
		startAction(getResources().getString(R.string.msg_wait_to_query), true);
	}

	@Override
	protected void onPick(BankInfo bank) {
		Intent it = new Intent(this, BankDetailActivity.class);
		it.putExtra("bindType", "04");
		it.putExtra("bank", bank);
		startActivity(it);
	}
}
