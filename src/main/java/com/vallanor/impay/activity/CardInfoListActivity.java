package com.vallanor.impay.activity;

import android.content.Intent;
import android.os.Bundle;

import com.vallanor.impay.data.BankInfo;
import com.vallanor.impay.ui.juyinzhifu.R;

/**
 * The user's own bank cards, the ones bound to pay with (GetBankCardList2, bind type "04"); its add
 * button binds another in CardBindActivity.
 */
public class CardInfoListActivity extends RecvBankListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showList(R.layout.bank_manage, R.string.title_card_manage);
		askCards("04");
	}

	/**
	 * Tapping a card does nothing; this list is for viewing and adding.
	 */
	@Override
	protected void onPick(BankInfo bank) {
	}

	@Override
	protected void onAdd() {
		startActivityForResult(new Intent(this, CardBindActivity.class), 0);
	}

	/** A card bound on CardBindActivity shows at once. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful bind asks the server again; a cancelled one leaves the list as it was.
		if (resultCode == RESULT_OK) {
			startAction(getResources().getString(R.string.msg_wait_to_query), true);
		}
	}
}
