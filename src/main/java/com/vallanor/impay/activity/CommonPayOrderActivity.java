/*
 * Shows the withdrawal amount and the masked card number from the payInfo extra. On confirm it
 * sends the withdrawal with the mobile number, cash type, card index and amount. A reply that
 * reaches handleResult counts as success: it shows a toast, sets result 128 and closes the screen.
 */
package com.vallanor.impay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.encoder.MoneyEncoder;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.StringUtils;
import com.vallanor.impay.xml.EpaymentXMLData;

/**
 * Confirms a withdrawal from the account to a bank card: the "payInfo" extra's amount and card,
 * sent (RenneMexCash) with the "cashType" extra on confirm. Done, it closes the withdrawal
 * screens (result 128).
 */
public class CommonPayOrderActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_pay_order);
		initTitle(R.string.title_common_pay_order);
		// Replaces the inherited payInfo, so the request sent on confirm uses the amount and card
		// passed in.
		payInfo = (PayInfo) getIntent().getSerializableExtra("payInfo");
		initNetwork();
		((TextView) findViewById(R.id.tv_amount)).setText(payInfo.getTransactAmount());
		((TextView) findViewById(R.id.tv_bankcard_id)).setText(StringUtils.disposeBankAccount(payInfo.getCardId()));
		findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				payInfo.setDoAction("RenneMexCash");
				AddHashMap("mobileNo", mSettings.getString("BINDPHONENUM", ""));
				AddHashMap("cashType", getIntent().getStringExtra("cashType"));
				AddHashMap("cardIdx", payInfo.getCardIdx());
				// The amount is shown as received but sent through encodeToPost, the format used
				// for amounts in requests.
				AddHashMap("orderAmt", MoneyEncoder.encodeToPost(payInfo.getTransactAmount()));
				startAction(getResources().getString(R.string.msg_wait_to_order), false);
			}
		});
	}

	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
		Toast.makeText(this, R.string.msg_success_business_to_cash, Toast.LENGTH_SHORT).show();
		// Callers test for 128; MobileRechargeActivity, for one, finishes when it receives it.
		setResult(128);
		finish();
	}
}
