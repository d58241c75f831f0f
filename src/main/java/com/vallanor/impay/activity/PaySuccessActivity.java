/*
 * Fills the slip layout once in onCreate and sends no request of its own, which is why
 * handleResult is empty.
 */
package com.vallanor.impay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.xml.EpaymentXMLData;

/**
 * Tells that the payment in the "payInfo" extra went through; its button closes the payment
 * screens (result 132).
 */
public class PaySuccessActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_slip);
		initTitle(R.string.msg_success_pay);
		PayInfo paid = (PayInfo) getIntent().getSerializableExtra("payInfo");
		// Without the extra, the three text views keep the layout's own text. With it, they show
		// the product type, the amount and the order ID.
		if (paid != null) {
			((TextView) findViewById(R.id.tv_merchant_name)).setText(paid.getProductType());
			((TextView) findViewById(R.id.tv_balance)).setText(paid.getTransactAmount());
			((TextView) findViewById(R.id.tv_date)).setText(paid.getOrderId());
		}
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The result is set before finish so the caller gets 132 instead of the default
				// cancelled result.
				setResult(132);
				finish();
			}
		});
	}

	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
	}
}
