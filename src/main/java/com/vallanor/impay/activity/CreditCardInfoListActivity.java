/*
 * Reuses RecvBankListActivity's list and asks it for bind-type "03" cards; a tapped card is turned
 * into a CreditCardInfo for repayment.
 */
package com.vallanor.impay.activity;

import android.content.Intent;
import android.os.Bundle;

import com.vallanor.impay.data.BankInfo;
import com.vallanor.impay.data.CreditCardInfo;
import com.vallanor.impay.ui.juyinzhifu.R;

/**
 * The credit cards the user repays (GetBankCardList2, bind type "03"); a card tapped opens its
 * repayment.
 */
public class CreditCardInfoListActivity extends RecvBankListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showList(R.layout.credit_card_list, R.string.title_credit_card_list);
		askCards("03");
	}

	@Override
	protected void onPick(BankInfo bank) {
		// The account number becomes the card id and the flag becomes the pay method; the last day
		// is empty because the list does not supply one.
		CreditCardInfo card = new CreditCardInfo();
		card.setCardId(bank.getAccountNo());
		card.setRealName(bank.getRealName());
		card.setLastDay("");
		card.setPayMethod(bank.getFlag());
		Intent it = new Intent(this, CreditCardRepayActivity.class);
		it.putExtra("creditcard", card);
		startActivity(it);
		// Finished so that going back from repayment skips this list.
		finish();
	}
}
