/*
 * Lets the user choose how to pay an order described by a PartnerInfo, taken from the
 * "partnerInfo" intent extra or parsed from a "requestUrl" extra. The pay button loads order
 * fields and a pay tool code into request parameters through AddHashMap and submitOrder, sets
 * payInfo's doAction and calls startAction. handleResult later branches on that same doAction. A
 * RequestOrderSDK reply opens CommonPayConfirmSDKActivity, and option 3 opens
 * CommonPayCardListActivity. onActivityResult turns what those screens return into this screen's
 * result codes 128 or 130 and then finishes.
 */
package com.vallanor.impay.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.impay.activity.CommonPayCardListActivity;
import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.data.CardInfo;
import com.vallanor.impay.data.PartnerInfo;
import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.encoder.MoneyEncoder;
import com.vallanor.impay.protocol.EnquiryOrder2ResponseMessage;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.utils.StringUtil;
import com.vallanor.impay.xml.EpaymentXMLData;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.parser.ParseException;

public class CommonPayMethodSDKActivity extends BaseActivity{
	TextView tv_balance;
	private RelativeLayout rlMethod1,rlMethod2,rlMethod3,rlAccount;
	private ImageView imgView1,imgView2,imgView3;
	private TextView  tv_transDesc,tv_transAccount,tv_transAmount;
	private Button btn_pay;
	private View v1,v2;
	private RadioButton rd_pay_bankcard,rd_pay_account,rd_pay_prepaycard;
	/**
	 * Selected payment option: 1 bank card, 2 account, 3 prepaid card, chosen from a card list.
	 * onCreate starts it at 1 and onHandleClick changes it.
	 */
	private int index = 0;
	private CardInfo cardInfo = null;
	private PartnerInfo partnerInfo =null;
	/**
	 * Filled by onError. onKeyDown only substitutes the cancel code and message while both are
	 * still blank, so an earlier error is kept.
	 */
	private String errorCode = "";
	private String errorMsg = "";
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key always finishes with result 130, and the event still goes on to
		// super.onKeyDown.
		if(keyCode == KeyEvent.KEYCODE_BACK){ 
			if(StringUtils.isBlank(errorCode)&&StringUtils.isBlank(errorMsg)){
				errorCode = CommonPayResultCodeSDK.RESULTCODE_CANCEL;
				errorMsg = getResources().getString(R.string.msg_error_order_cancel);
			}
			setResult(130); // a web page that started this screen (Safepay) hears failed()
			this.finish();
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	@Override   
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK with a chosen card starts a new order. 128 is passed on unchanged. 129 becomes
		// 128, with result=success added to this screen's own intent. 131 is rebroadcast as
		// jfsdk_result and mapped by its JSON status. Any other code leaves the result unset and
		// the screen open.
		if (resultCode == RESULT_OK) {
			if (data != null) {
				// startAction is called once while doAction is EnquiryOrder2, and again further
				// down after doAction becomes RequestOrder. When cardInfo is null, only the
				// enquiry runs.
				payInfo.setDoAction("EnquiryOrder2");
				startAction(getResources().getString(R.string.msg_wait_to_query), false);
				cardInfo = (CardInfo) data.getSerializableExtra("cardInfo");

				if (cardInfo != null) {
					// A card whose alias equals the text_union_account string is paid with tool 03
					// and card type 01. Any other card sends its index and id with tool 04.
					if (cardInfo.getCardAliasName().equals(
							getResources().getString(
									R.string.text_union_account))) {
						payInfo.setDoAction("RequestOrder");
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
					startAction(getResources().getString(R.string.msg_wait_to_load), false);
				}
			}
		}else if(resultCode == 128){
			setResult(128);
			this.finish();
		}else if(resultCode == 129){
			LogUtil.printInfo("RESULT_SUCCESS");
			Intent it = getIntent();
			it.putExtra("result", "success");
			
			setResult(128,it);
			this.finish();
		}else if(resultCode == 131 && data != null){
			Intent it = new Intent("jfsdk_result");
			it.putExtra("result", data.getStringExtra("result"));
			sendBroadcast(it);
			// A web page that started this screen (Safepay) hears success() for a paid order, else failed().
			try {
				if ("0000".equals(new JSONObject(data.getStringExtra("result")).getString("status"))) {
					setResult(128, it);
				} else {
					setResult(130);
				}
			} catch (JSONException e) {
				// If the result is not valid JSON, this branch sets no result code, although the
				// broadcast has already gone out and the screen still finishes.
				e.printStackTrace();
			}
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_pay_method);

		initTitle(R.string.title_order);


		// payInfo is the inherited object that submitOrder, setPayInfo and handleResult fill or
		// read, so it must be set here before any click.
		payInfo = (PayInfo) getIntent().getSerializableExtra("payInfo");
		initNetwork();
		tv_balance = (TextView) findViewById(R.id.tv_balance);
		tv_transDesc = (TextView) findViewById(R.id.tv_transDesc);
		tv_transAccount = (TextView) findViewById(R.id.tv_account);
		tv_transAmount = (TextView) findViewById(R.id.tv_amount);

		rd_pay_bankcard = (RadioButton) findViewById(R.id.rd_bank_card);
		rd_pay_bankcard.setOnClickListener(listener_v);
		rd_pay_account = (RadioButton) findViewById(R.id.rd_account);
		rd_pay_account.setOnClickListener(listener_v);
		rd_pay_prepaycard = (RadioButton) findViewById(R.id.rd_prepay_card);
		rd_pay_prepaycard.setOnClickListener(listener_v);
		
		btn_pay = (Button) findViewById(R.id.btn_pay);
		btn_pay.setOnClickListener(listener_v);
		
		index = 1;
		LogUtil.printInfo("CommonPayMethodSDKActivity onCreate");
		partnerInfo = (PartnerInfo) getIntent().getSerializableExtra(
				"partnerInfo");
		if(partnerInfo == null){ // an order from a web page's Safepay plug-in
			partnerInfo = new SDKParamsUtils().parseUrl(getIntent().getStringExtra("requestUrl"));
		}
		if(partnerInfo != null){
			tv_transAccount.setText(partnerInfo.getUser_phone_number());
			tv_transAmount.setText(MoneyEncoder.decodeFormat(MoneyEncoder.encodeToPost(partnerInfo.getAmount())));
			if(partnerInfo.getSdk_method().equals("pay"))
					tv_transDesc.setText("第三方支付");
		}
	}
	
	/**
	 * Copies order fields into payInfo from a clone of partnerInfo, while orderRemark and the
	 * PartnerInfo reference come from the original; partnerInfo must be non-null.
	 */
	private void setPayInfo(){
		PartnerInfo partner = (PartnerInfo) partnerInfo.clone();
		payInfo.setMerchantId(partner.getMerchant_id());
		payInfo.setTransactAmount(partner.getAmount());
		payInfo.setOrderId(partner.getOrder_id());
		payInfo.setFromSDK(true);
		payInfo.setPhoneNum(partner.getUser_phone_number());
		payInfo.setPartnerId(partner.getPartner_id());
		payInfo.setProductId(partner.getProduct_id());
		payInfo.setOrderRemark(partnerInfo.getOrderRemark());
		payInfo.setPartnerInfo(partnerInfo);
		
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
	
	/**
	 * Radio clicks only record the option, and the pay button acts on it. Options 1 and 2 add the
	 * same order parameters and differ only in the pay tool passed to submitOrder, 01 or 02.
	 * Option 3 waits for a card choice, which onActivityResult handles under RESULT_OK.
	 */
	@Override
	protected void onHandleClick(View v) {
		super.onHandleClick(v);
		if (v.getId() == R.id.rd_bank_card) {
			index = 1;
		} else if (v.getId() == R.id.rd_account) {
			index = 2;
		} else if (v.getId() == R.id.rd_prepay_card) {
			index = 3;
		} else if (v.getId() == R.id.btn_pay) {
			if (index == 1) {// 快捷支付
				payInfo.setDoAction("RequestOrderSDK");
				
				AddHashMap("partnerId", partnerInfo.getPartner_id());
				AddHashMap("orderAmt", partnerInfo.getAmount());
				AddHashMap("merchantId", partnerInfo.getMerchant_id());
				AddHashMap("feeCode", partnerInfo.getFeeCode());
				AddHashMap("orderDesc", partnerInfo.getOrder_id());
				AddHashMap("mobileNo", partnerInfo.getUser_phone_number());
				AddHashMap("orderRemark",partnerInfo.getOrderRemark());
				setPayInfo();
				// submitOrder runs before startAction, so payTool and orderRemark are already
				// among the parameters when the request starts.
				submitOrder("01");
				
				startAction(getResources().getString(R.string.msg_wait_to_load), false);
				
			} else if (index == 2) {
				
				payInfo.setDoAction("RequestOrderSDK");
				AddHashMap("partnerId", partnerInfo.getPartner_id());
				AddHashMap("orderAmt", partnerInfo.getAmount());
				AddHashMap("merchantId", partnerInfo.getMerchant_id());
				AddHashMap("feeCode", partnerInfo.getFeeCode());
				AddHashMap("orderDesc", partnerInfo.getOrder_id());
				AddHashMap("mobileNo", partnerInfo.getUser_phone_number());
				AddHashMap("orderRemark",partnerInfo.getOrderRemark());
				setPayInfo();
				submitOrder("02");

				startAction(getResources().getString(R.string.msg_wait_to_load), false);
				
			} else {
				Intent it = new Intent(this, CommonPayCardListActivity.class);
				startActivityForResult(it, 0);

			}
		}

	}
	
	/**
	 * Only records the pay tool on payInfo and adds the payTool and orderRemark parameters, with a
	 * blank remark sent as an empty string. Callers start the request themselves.
	 */
	private void submitOrder(String payTool) {

		payInfo.setPayTool(payTool);
		AddHashMap("payTool", payTool);
		
		if(StringUtil.isBlank(payInfo.getOrderRemark()))
			AddHashMap("orderRemark","");
		else
			AddHashMap("orderRemark",payInfo.getOrderRemark());
	}

	@Override
	public void onError(EpaymentXMLData mEXMLData, String errorCode, String errorMsg) {
		super.onError(mEXMLData, errorCode, errorMsg);
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
		
	}
	
	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
		
		// A MerchantQuerySDK reply fills in a missing fee code and shows the real name and amount,
		// then chains straight into an EnquiryOrder2 request.
		if ("MerchantQuerySDK".equals(payInfo.getDoAction())) {
			if(StringUtils.isBlank(partnerInfo.getFeeCode())){
				partnerInfo.setFeeCode(xmlData.getFeeCode());
			}
			
			tv_transDesc.setText(xmlData.getRealName());
			tv_transAmount.setText(MoneyEncoder.decodeFormat(MoneyEncoder.encodeToPost(partnerInfo.getAmount())));
			String payTools = xmlData.getPayMode();

			if (payTools.indexOf("01") != -1) {

			}
			if (payTools.indexOf("02") != -1) {
			
			}
			if (payTools.indexOf("03") == -1) {
		
			} else if (payTools.indexOf("04") != -1) {
		
			}
			payInfo.setDoAction("EnquiryOrder2");
			startAction(getResources().getString(R.string.msg_wait_to_query),false);
		}
		else if ("EnquiryOrder2".equals(payInfo.getDoAction())) {
			// The enquiry reply updates partnerInfo only when it carries an order status. Fee
			// code, order id and amount are each copied only when present, and a parse failure is
			// printed and otherwise ignored.
			EnquiryOrder2ResponseMessage enquiryOrderRsp = new EnquiryOrder2ResponseMessage();
			try {
				enquiryOrderRsp.parseResponse(xmlData.getJSONData());
				if(!StringUtil.isBlank(enquiryOrderRsp.getOrderStatus()) ){					
					if(enquiryOrderRsp.getFeeCode()!=null)
						partnerInfo.setFeeCode(enquiryOrderRsp.getFeeCode());					
					
						if (enquiryOrderRsp.getOrderId() != null)
							partnerInfo.setOrder_id(enquiryOrderRsp.getOrderId());
						if (enquiryOrderRsp.getOrderAmt() != null)
							partnerInfo.setAmount(enquiryOrderRsp.getOrderAmt());
						
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}else if ("RequestOrderSDK".equals(payInfo.getDoAction())) {
			// The confirm screen gets the order id and real amount from the reply and the merchant
			// name from whatever tv_transDesc shows; its result comes back through
			// onActivityResult.
			payInfo.setOrderId(xmlData.getOrderId());
			payInfo.setRealAmt(xmlData.getRealAmt());
			payInfo.setMerchantName(tv_transDesc.getText().toString());
			if("即付宝刷卡器".equals(payInfo.getProductType())){
				payInfo.setOrderDesc(xmlData.getOrderId());
			}
			payInfo.setProductId(xmlData.getProductid());
			isRunning = false;
			LogUtil.printError(payInfo.getOrderDesc());
			Intent it = new Intent(this, CommonPayConfirmSDKActivity.class);
			it.putExtra("payInfo", payInfo);
			startActivityForResult(it, 0);
		} 
		//查询账户余额
		else if ("RenneMexAcctEnquiry".equals(payInfo.getDoAction())) {
			tv_balance.setText(MoneyEncoder.decodeFormat(xmlData.getBalanceValue()));
			String balance = xmlData.getBalanceValue();
			String amount = MoneyEncoder.encodeToPost(tv_transAmount.getText().toString());
			// The two values are compared as strings with compareTo. When the account option is
			// selected and the balance is lower, the selection falls back to option 1 and a toast
			// is shown.
			boolean balanceTooLow = balance.compareTo(amount)<0;
			if(balanceTooLow && index == 2){
				v2 = findViewById(R.id.View02);
				imgView1.setVisibility(View.VISIBLE);
				imgView2.setVisibility(View.GONE);
				index = 1;
				Toast.makeText(CommonPayMethodSDKActivity.this, getResources().getString(R.string.msg_error_not_enough_balance),Toast.LENGTH_SHORT).show();
			}
			
		}
	}
}
