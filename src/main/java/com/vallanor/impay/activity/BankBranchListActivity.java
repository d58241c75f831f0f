package com.vallanor.impay.activity;

import android.content.Intent;
import android.os.Bundle;

import com.vallanor.impay.data.BankInfo;
import com.vallanor.impay.ui.juyinzhifu.R;

/**
 * The branches of the "bank" extra's bank in its city (GetBankBranchList); the branch tapped
 * goes back as the "result" extra, its id as the bank id.
 */
public class BankBranchListActivity extends RecvBankListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showList(R.layout.bank_branch_list, R.string.title_choose_bank_branch);
		// Needs a BankInfo "bank" extra with its bank id and city id; without it this throws.
		BankInfo bank = (BankInfo) getIntent().getSerializableExtra("bank");
		payInfo.setDoAction("GetBankBranchList");
		AddHashMap("bankId", bank.getBankId());
		AddHashMap("cityId", bank.getBankCityId());
		startAction(getResources().getString(R.string.msg_wait_to_query), true);
	}

	@Override
	protected void onPick(BankInfo branch) {
		// Reuses the starting intent, so the caller gets back its own "bank" extra beside the
		// result.
		Intent it = getIntent();
		it.putExtra("result", branch);
		setResult(RESULT_OK, it);
		finish();
	}
}
