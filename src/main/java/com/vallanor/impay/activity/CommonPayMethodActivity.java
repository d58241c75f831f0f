/*
 * Shows an order's name, amount and account and lets the user choose how to pay: bank card,
 * account balance, or a card picked from CommonPayCardListActivity. onCreate reads the PayInfo
 * passed in the intent and hides the non-bank options for some merchant and product combinations.
 * Pressing pay goes through confirmAccount, which asks for confirmation for one merchant only,
 * then to doPay. doPay either stages the order with submitOrder and sends it via startAction, or
 * opens the card list and submits from onActivityResult once a card comes back. handleResult
 * copies the server's order details into PayInfo and opens CommonPayConfirmActivity. Result codes
 * 128 and 129 coming back from child screens are passed up to this screen's caller.
 */
package com.vallanor.impay.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.data.CardInfo;
import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.encoder.MoneyEncoder;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.utils.StringUtil;
import com.vallanor.impay.utils.StringUtils;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.text.MessageFormat;

/**
 *
 * CommonPayMethodActivity
 * 选择付款方式界面
 */
public class CommonPayMethodActivity extends BaseActivity {


    private TextView tv_transName;// 交易名称
    private TextView tv_transAmount;// 交易金额
    private TextView tv_transDesc;// 交易描述
    private TextView tv_transAccount;// 交易账号
    /**
     * onCreate sets it to 1. The value 3 does not submit at once; it opens the card list first.
     */
    private int index = 0;// 支付方式1，银行卡支付，2账户支付，3预付卡支付
    private RadioButton rd_pay_bankcard;// 银行卡支付
    private RadioButton rd_pay_account;// 账户余额支付
    private RadioButton rd_pay_prepaycard;// 预付卡支付
    private Button btn_pay;// 支付按钮
    /**
     * Set from the card list result and cleared in onDestroy.
     */
    private CardInfo cardInfo = null;// 银行卡信息

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.printInfo("Constants.RESULT_BACK_LOTTERY");
        // The back key returns 130 to the caller before finishing, so the caller can tell a
        // back-out from the other result codes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(130);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// RESULT_OK only comes with a chosen card from the card list. The order is submitted from
    	// here instead of from doPay.
    	if (resultCode == RESULT_OK) {

    		if(null != data){
    	        cardInfo = (CardInfo)data.getSerializableExtra("cardInfo");

                if(null != cardInfo){

                    // The comparison is against the same string the card list gives its
                    // merged-account row, which is the only way that row is told apart.
                    if (cardInfo.getCardAliasName().equals(getResources().getString(R.string.text_union_account))) {
                        payInfo.setDoAction("RequestOrder");
                        // Merged-account payment uses card type "01" and pay tool "03" with a
                        // literal card id. A specific card sends its index and id with pay tool
                        // "04".
                        payInfo.setCardType("01");
                        payInfo.setPayTool("03");
                        payInfo.setCardId("合并账户");
                        submitOrder("03");
                    } else {

                        payInfo.setDoAction("RequestOrder");
                        payInfo.setCardIdx(cardInfo.getCardIdx());
                        payInfo.setCardId(cardInfo.getCardId());
                        payInfo.setPayTool("04");
                        submitOrder("04");
                    }
                    // submitOrder only stages the request parameters. startAction actually sends
                    // the RequestOrder call.
                    startAction(getResources().getString(R.string.msg_wait_to_load), false);
                }

			}
    	} else if (resultCode == 128) {
	            // 128 from any child screen closes this screen and propagates upward.
	            setResult(128);
	            finish();
	        } else if (resultCode == 129){
	        	LogUtil.printInfo("RESULT_SUCCESS");
	        	//返回支付成功状态
	        	Intent it = this.getIntent();
	        	it.putExtra("result", "success");
	        	setResult(129, it);
	        	finish();
	        }
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_pay_method);
        initTitle(R.string.title_order);
        // The order to pay arrives from the caller as a serialized PayInfo under "payInfo".
        payInfo = (PayInfo) getIntent().getSerializableExtra("payInfo");

        initNetwork();

        tv_transName = (TextView) findViewById(R.id.tv_transName);
        tv_transDesc = (TextView) findViewById(R.id.tv_transDesc);

        tv_transAccount = (TextView) findViewById(R.id.tv_account);
        // The account line depends on the merchant id. It shows the order description as-is, a
        // formatted bank account, or the stored real name plus bound phone number.
        if (payInfo.getMerchantId().equals("0001000006")
                || payInfo.getMerchantId().equals("0002000002")) {
            tv_transAccount.setText(payInfo.getOrderDesc());
        } else if (payInfo.getMerchantId().equals(
                "0002000001")) {//交易账户
            tv_transAccount.setText(StringUtils.disposeBankAccount(payInfo
                    .getOrderDesc()));
        } else {
            tv_transAccount.setText(mSettings.getString("realName", "") + "("
                    + mSettings.getString("BINDPHONENUM", "") + ")");
        }
        tv_transAmount = (TextView) findViewById(R.id.tv_amount);

        rd_pay_bankcard = (RadioButton) findViewById(R.id.rd_bank_card);
        rd_pay_bankcard.setOnClickListener(listener_v);

        rd_pay_account = (RadioButton) findViewById(R.id.rd_account);
        rd_pay_account.setOnClickListener(listener_v);

        rd_pay_prepaycard = (RadioButton) findViewById(R.id.rd_prepay_card);
        rd_pay_prepaycard.setOnClickListener(listener_v);

        btn_pay = (Button) findViewById(R.id.btn_pay);
        btn_pay.setOnClickListener(listener_v);

        // Bank card is the default payment mode whatever the user does next.
        index = 1;
        if (payInfo != null) {
            if (payInfo.getMerchantId().equals("0001000001")) {
                tv_transDesc.setText(payInfo.getOrderDesc() + payInfo.getProductType());
            } else {
                tv_transDesc.setText(payInfo.getProductType());
            }
            tv_transAmount.setText(payInfo.getTransactAmount());
            // 根据所录入的信息判断本户信息是否支持其他付款方式
            if (payInfo.getMerchantId().equals("0002000001")) {
                if (payInfo.getCardType().equals("online") && payInfo.getCardType().equals("online")) {
                    rd_pay_account.setVisibility(View.INVISIBLE);
                    rd_pay_prepaycard.setVisibility(View.INVISIBLE);
                    index = 1;
                }
            } else if (payInfo.getMerchantId().equals("0002000003") || payInfo.getMerchantId().equals("0004000009")) {
                LogUtil.printInfo("======MERCHANT_TYPE_TRANSFER====");
                rd_pay_account.setVisibility(View.INVISIBLE);
                rd_pay_prepaycard.setVisibility(View.INVISIBLE);
                index = 1;
            } else if (!payInfo.getMerchantId().equals("0002000004") && !payInfo.getProductId().equals("0000040007") && !payInfo.getProductId().equals("0000040008")
                    && !payInfo.getProductId().equals("0000040009") && !payInfo.getProductId().equals("0000040010") && !payInfo.getProductId().equals("0000040011")
                    && !payInfo.getProductId().equals("0000040012") && !payInfo.getProductId().equals("0000040013") && !payInfo.getProductId().equals("0000040014")
                    && !payInfo.getProductId().equals("0000040015")
                    && (payInfo.getMerchantId().equals("0004000001") || (payInfo.getMerchantId().equals("0002000002") && payInfo.getProductId().equals("0000000001")))) {
                rd_pay_account.setVisibility(View.INVISIBLE);
                rd_pay_prepaycard.setVisibility(View.INVISIBLE);
                index = 1;
            }
        }
    }

    @Override
    protected void onDestroy() {
        clear();
        if (cardInfo != null) {
            cardInfo.clear();
        }
        cardInfo = null;
        super.onDestroy();
    }

    @Override
    protected void onHandleClick(View v) {
        // Radio clicks only record the mode in index. Nothing is sent until the pay button is
        // pressed.
        if (v.getId() == R.id.rd_bank_card) {// 银行卡
            index = 1;
        } else if (v.getId() == R.id.rd_account) {// 本户账户
            index = 2;
        } else if (v.getId() == R.id.rd_prepay_card) {// 预付卡支付
            index = 3;
        } else if (v.getId() == R.id.btn_pay) {// 付款
            confirmAccount();
        }
        super.onHandleClick(v);
    }

    /**
     * 判断要跳转的界面
     */
    private void doPay() {
        // Modes 1 and 2 stage the order and send it at once, with pay tools "01" and "02". Mode 2
        // also sets card type "00".
        if (index == 1) {// 银行卡支付
            payInfo.setDoAction("RequestOrder");
            submitOrder("01");// 银行卡支付

            startAction(getResources().getString(R.string.msg_wait_to_load), false);
        } else if (index == 2) {// 本户账户支付

            payInfo.setDoAction("RequestOrder");
            payInfo.setCardType("00");
            submitOrder("02");// 账户支付

            startAction(getResources().getString(R.string.msg_wait_to_load), false);
        } else {// 预付卡支付

            // Any index other than 1 or 2 opens the card list. The order is then sent from
            // onActivityResult with pay tool "03" or "04".
            Intent it = new Intent(this, CommonPayCardListActivity.class);
            startActivityForResult(it, 0);
        }
    }

    /**
     * 付款确认框
     */
    private void confirmAccount() {
        // The confirmation text fills in the amount and order description from PayInfo.
        String message = MessageFormat.format(
                getString(R.string.hint_confirm_account),
                payInfo.getTransactAmount(), payInfo.getOrderDesc());
        // Only this merchant gets a confirmation dialog. Cancel does nothing, and OK calls doPay.
        // Every other merchant pays immediately.
        if (payInfo.getMerchantId().equals("0002000002")) {
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setIcon(R.drawable.icon).setMessage(message)
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        @SuppressLint("InlinedApi")
                        public void onClick(DialogInterface dialog, int whichButton) {
                            doPay();
                        }
                    }).show();
        } else {
            doPay();
        }
    }


    /**
     * 提交定单信息
     */
    private void submitOrder(String payTool) {
        // The pay tool is stored in PayInfo and also staged as a request parameter, so both carry
        // the same value.
        payInfo.setPayTool(payTool);
        AddHashMap("mobileNo", payInfo.getPhoneNum());
        AddHashMap("merchantId", payInfo.getMerchantId());
        AddHashMap("productId", payInfo.getProductId());
        // The amount is converted by MoneyEncoder into the form the server expects, not sent as
        // displayed.
        AddHashMap("orderAmt",
                MoneyEncoder.encodeToPost(payInfo.getTransactAmount()));
        // A blank description or remark is staged as an empty string, so both keys are always
        // present in the request.
        if (StringUtil.isBlank(payInfo.getOrderDesc())) {
            AddHashMap("orderDesc", "");
        } else {
            AddHashMap("orderDesc", payInfo.getOrderDesc());
        }
        AddHashMap("payTool", payTool);// 支付工具
        if (StringUtil.isBlank(payInfo.getOrderRemark())) {
            AddHashMap("orderRemark", "");
        } else {
            AddHashMap("orderRemark", payInfo.getOrderRemark());
        }

    }

    @Override
    protected void handleResult(EpaymentXMLData xmlData) {

        // Only a RequestOrder reply is acted on. A RenneMexAcctEnquiry reply is accepted and
        // ignored.
        if ("RequestOrder".equals(payInfo.getDoAction())) {
            // Order id, real amount, merchant name and remark hash from the reply are stored in
            // PayInfo so the confirm screen gets them.
            payInfo.setOrderId(xmlData.getOrderId());
            payInfo.setRealAmt(xmlData.getRealAmt());
            payInfo.setMerchantName(xmlData.getRealName());
            payInfo.setOrderRemarkHash(xmlData.getOrderRemarkHash());
            // For one product type the order description is replaced with the new order id.
            if ("即付宝刷卡器".equals(payInfo.getProductType())) {
                payInfo.setOrderDesc(xmlData.getOrderId());
            }
            isRunning = false;
            LogUtil.printError(payInfo.getOrderDesc());
            // The confirm screen is started for result, so its outcome comes back through
            // onActivityResult.
            Intent it = new Intent(this, CommonPayConfirmActivity.class);
            it.putExtra("payInfo", payInfo);
            startActivityForResult(it, 0);
        } else if ("RenneMexAcctEnquiry".equals(payInfo.getDoAction())) {
        }
    }

}
