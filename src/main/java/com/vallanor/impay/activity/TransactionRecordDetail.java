/*
 * Shows one transaction passed in the launching intent under "transaction" and lets the user
 * request a refund for it. onCreate fills the text views from the TransactionInfo and picks the
 * status icon and the refund button's visibility. A click on that button calls doReturnGoods,
 * which loads request fields into the inherited payInfo and parameter map and then starts the
 * inherited network action. When a response's application name contains "QuitGoods", handleResult
 * shows a success toast and closes the page.
 */
package com.vallanor.impay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.data.TransactionInfo;
import com.vallanor.impay.encoder.MoneyEncoder;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.utils.StringUtil;
import com.vallanor.impay.xml.EpaymentXMLData;

/**
 * 订单明细页面<br>
 * 显示订单各项信息
 *
 */
public class TransactionRecordDetail extends BaseActivity implements View.OnClickListener {

	private TextView tv_name, tv_method, tv_amount, tv_account, tv_rennemex_account, tv_date, tv_trans_status,
			tv_trans_type, tv_trans_payTag;
	ImageView iv_trans_status;
	Button btn_return_goods_action;

	TransactionInfo trans;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_record_detail);

		initTitle(R.string.title_transaction_detail);
		initNetwork();

		trans = (TransactionInfo) getIntent().getSerializableExtra("transaction");

		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_method = (TextView) findViewById(R.id.tv_payMethod);
		tv_amount = (TextView) findViewById(R.id.tv_amount);
		tv_account = (TextView) findViewById(R.id.tv_account);
		tv_trans_type = (TextView) findViewById(R.id.tv_trans_type);
		tv_rennemex_account = (TextView) findViewById(R.id.tv_rennemex_account);
		tv_trans_status = (TextView) findViewById(R.id.tv_trans_status);
		tv_date = (TextView) findViewById(R.id.tv_date);
		tv_trans_payTag = (TextView) findViewById(R.id.tv_payTag);

		btn_return_goods_action = (Button) findViewById(R.id.btn_return_goods_action);
		btn_return_goods_action.setOnClickListener(this);
		iv_trans_status = (ImageView) findViewById(R.id.iv_trans_status);
		if (trans != null) {
			LogUtil.printInfo(trans.toString());
			tv_name.setText(trans.getTransName());
			// A blank account shows "未知" as the method; otherwise the method view repeats the
			// transaction type, the same text that tv_trans_type gets.
			if (StringUtil.isBlank(trans.getTransAccount())) {
				tv_method.setText("未知");
			} else {
				tv_method.setText(trans.getTransType());
			}
			tv_amount.setText("-" + trans.getTotalAmount());
			tv_trans_type.setText(trans.getTransType());
			tv_account.setText(trans.getTransAccount());
			tv_rennemex_account.setText(trans.getTransNumber());
			tv_trans_status.setText(trans.getPayTag());
			tv_date.setText(trans.getTransDate() + " " + trans.getTransTime());
			tv_trans_payTag.setText(trans.getPayTag());
			// The refund button is visible only when the back status is exactly "0", which also
			// sets the success tick.
			if (trans.getBackStatus().equals("0")) {
				findViewById(R.id.btn_return_goods_action).setVisibility(View.VISIBLE);
				iv_trans_status.setImageResource(R.drawable.tick_success);
			} else {
				findViewById(R.id.btn_return_goods_action).setVisibility(View.INVISIBLE);
			}
			// These pay tag checks run after the back status check, so a failed or refunding tag
			// replaces the tick set above.
			if (trans.getPayTag().contains("交易失败"))
				iv_trans_status.setImageResource(R.drawable.tick_failed);
			else if (trans.getPayTag().contains("申请退款中")) {
				iv_trans_status.setImageResource(R.drawable.icon_return_goods);
			}
		}

	}
	
	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
		if (xmlData.getApplication().contains("QuitGoods")) {
			Toast.makeText(this, "退款成功", Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}

	/** 申请退款，根据订单信息设置payInfo数据并提交 */
	private void doReturnGoods(TransactionInfo transactionInfo) {
		payInfo.setDoAction("QuitGoods");
		AddHashMap("orderId", transactionInfo.getOrderId());
		// The request sends transAmount converted by MoneyEncoder, while the screen shows
		// totalAmount.
		AddHashMap("orderAmt", MoneyEncoder.encodeToIcc(transactionInfo.getTransAmount()));
		AddHashMap("productId", transactionInfo.getProductId());

		AddHashMap("merchantId", "0002000006");
		AddHashMap("bizType", "0");
		// The reference joins the date with dashes removed, the time with colons removed (for
		// example "12:30:45" becomes "123045") and the local log number.
		AddHashMap("sysFldTrnTxRefNo", transactionInfo.getTransDate().replaceAll("-", "")
				+ transactionInfo.getTransTime().replaceAll(":", "") + transactionInfo.getLocalLogNo());
		// An empty string is sent when no bound phone number is stored.
		AddHashMap("mobileNo", mSettings.getString("BINDPHONENUM", ""));
		// The request fields must all be set before this call starts the action.
		startAction(getResources().getString(R.string.msg_wait_to_query), true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return_goods_action:
			doReturnGoods(trans);
			break;
		}
	}
}
