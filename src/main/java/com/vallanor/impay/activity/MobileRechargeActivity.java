/*
 * Recharges a phone number taken from a partner request or from the two entry fields, with an
 * amount chosen from a fixed list. It then fills payInfo and starts the payment method screen for
 * a result. When payment comes back with 129 or 128 it closes with that result. For a partner
 * request it first broadcasts a signed result.
 */
package com.vallanor.impay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.data.PartnerInfo;
import com.vallanor.impay.encoder.MoneyEncoder;
import com.vallanor.impay.sdk.SDKParamsUtils;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.xml.EpaymentXMLData;

/**
 * Tops up a phone number, the one another app asked for ("partnerInfo" extra) or one typed in:
 * the number twice, an amount, then the order goes to CommonPayMethodActivity to be paid.
 */
public class MobileRechargeActivity extends BaseActivity {
	/**
	 * The choices offered in the amount dialog; the chosen one is shown through EncodeFormat.
	 */
	private static final String[] AMOUNTS = {"30", "50", "100"};
	private EditText etNumber;
	private EditText etNumberCheck;
	private TextView tvMoney;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_recharge);
		initTitle(R.string.title_mobile_recharge);
		initNetwork();
		etNumber = (EditText) findViewById(R.id.et_number);
		etNumberCheck = (EditText) findViewById(R.id.et_number_check);
		tvMoney = (TextView) findViewById(R.id.tvmr_money);
		PartnerInfo partnerInfo = (PartnerInfo) getIntent().getSerializableExtra("partnerInfo");
		// A partner number fills both fields, so the match check passes unless the user edits one
		// of them.
		if (partnerInfo != null && partnerInfo.getUser_phone_number() != null) {
			etNumber.setText(partnerInfo.getUser_phone_number());
			etNumberCheck.setText(partnerInfo.getUser_phone_number());
		}
		findViewById(R.id.btn_drop).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(MobileRechargeActivity.this).setTitle(R.string.msg_please_choose)
						.setItems(AMOUNTS, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								tvMoney.setText(MoneyEncoder.EncodeFormat(AMOUNTS[which]));
							}
						}).show();
			}
		});
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				next();
			}
		});
	}

	private void next() {
		String number = etNumber.getText().toString();
		// Only the length and the first character are checked: a ten-character entry such as
		// "1234567890" fails, and so does any eleven-character entry that does not start with "1".
		if (number.length() != 11 || !number.startsWith("1")) {
			Toast.makeText(this, R.string.hint_phone_number_error, Toast.LENGTH_SHORT).show();
		} else if (!number.equals(etNumberCheck.getText().toString())) {
			Toast.makeText(this, R.string.hint_phone_number_error, Toast.LENGTH_SHORT).show();
		} else if (tvMoney.getText().length() == 0) {
			Toast.makeText(this, R.string.msg_please_choose, Toast.LENGTH_SHORT).show();
		} else {
			payInfo.setProductType(getString(R.string.title_mobile_recharge));
			// Fixed merchant and product ids for a phone recharge; the number itself travels as
			// the order description.
			payInfo.setMerchantId("0001000001");
			payInfo.setProductId("0000000001");
			payInfo.setOrderDesc(number);
			payInfo.setTransactAmount(tvMoney.getText().toString());
			Intent it = new Intent(this, CommonPayMethodActivity.class);
			it.putExtra("payInfo", payInfo);
			// Started for a result so that onActivityResult can close this screen when payment
			// ends.
			startActivityForResult(it, 0);
		}
	}

	/**
	 * The payment screens answer 129 when the top-up is paid; this screen closes with them. A top-up
	 * that another app asked for is answered as CommonPayMethodSDKActivity answers its caller.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Read again from the launching intent; it is null for a recharge started inside the app,
		// which then sends no broadcast.
		PartnerInfo partnerInfo = (PartnerInfo) getIntent().getSerializableExtra("partnerInfo");
		if (resultCode == 129 && partnerInfo != null) {
			Intent it = new Intent("jfsdk_result");
			it.putExtra("result", new SDKParamsUtils().getSDKResult("0000", "成功",
					MoneyEncoder.encodeForSwiper(MoneyEncoder.encodeToPost(payInfo.getTransactAmount())), partnerInfo.getSdk_sign_key()));
			sendBroadcast(it);
		}
		// Any other result, such as RESULT_CANCELED after a back press, keeps this screen open so
		// the user can try again.
		if (resultCode == 129 || resultCode == 128) {
			setResult(resultCode, data);
			finish();
		}
	}

	/**
	 * This screen sends no request of its own, so there is no reply to handle.
	 */
	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
	}
}
