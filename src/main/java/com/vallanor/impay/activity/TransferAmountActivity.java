/*
 * Collects a transfer recipient's name, bank card, bank, province, city and branch, then hands an
 * order built from them to the payment-method screen. Province and city choices come from a JSON
 * city list bundled as a raw resource and parsed once in onCreate. Bank, branch and saved-card
 * choices come back from child screens through onActivityResult, keyed by request codes 999, 998
 * and 997. Server calls go through the base class's startAction, and the action name stored in
 * payInfo tells handleResult which reply it is handling. The shared bankInfo object gathers ids
 * from each step and is filled from the form fields when Next passes validation.
 */
package com.vallanor.impay.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.impay.base.AlwaysMarqueeTextView;
import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.base.Constants;
import com.vallanor.impay.data.BankInfo;
import com.vallanor.impay.data.CityInfo;
import com.vallanor.impay.encoder.MoneyEncoder;
import com.vallanor.impay.protocol.BankQueryResponseMessage;
import com.vallanor.impay.protocol.CityResponse;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.utils.StringUtils;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.json.simple.parser.ParseException;

public class TransferAmountActivity extends BaseActivity {
	private EditText et_realName;
	private TextView tv_bankName;
	private EditText et_bankAccount;
	private EditText et_bankAccountConfirm;
	private TextView tv_bankProvince;
	private TextView tv_bankCity;
	private AlwaysMarqueeTextView tv_bank;
	private EditText et_btcAmount;
	private Button btn_next;
	private CheckBox rdbtn_fast;
	private CheckBox rdbtn_common;
	private TextView tv_fast;
	private TextView tv_common;
	private RelativeLayout relativeLayout3;
	private RelativeLayout relativeLayout31;
	private RelativeLayout relativeLayout32;
	private RelativeLayout relativeLayout33;
	private ImageView iv_card_history;
	/**
	 * Raw text of the bundled city list, kept after it has been parsed into cityResponse.
	 */
	private String cityStr=""; 
	private String bindType;
	private ButtonOnClickListener listener_btn=null;
	private BankInfo bankInfo = null;
	/**
	 * Scratch list reused by the province and city dialogs; after a city dialog is built, its
	 * indices line up with cityArr, and that dialog's click handler reads it by the tapped index.
	 */
	ArrayList<CityInfo> totalList=new ArrayList<CityInfo>();
	String cityArr[]=null;
	String bankArr[]=null;
	String provinceArr[]=null;
	/**
	 * Parsed once in onCreate from the raw bank_cities resource, then read by the province, city
	 * and branch handlers.
	 */
	CityResponse cityResponse=new CityResponse();
	/**
	 * Branch id from the last 998 result.
	 */
	private String bankId;
	/**
	 * Branch picked in BankBranchListActivity; only a 998 result sets it, and the BankCardBind
	 * reply reads its id.
	 */
	BankInfo distribute=null;
	/**
	 * Saved card chosen in RecvBankListActivity (request 997), copied into the form by setCardUi.
	 */
	BankInfo history_card=null;

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		// Request codes match the launches below: 999 is the bank picker, 998 the branch picker
		// and 997 the saved-card list.
		if (resultCode == RESULT_OK) {
			if (requestCode == 999) {
				BankInfo bank = (BankInfo) data
						.getSerializableExtra("result");
				tv_bankName.setText(bank.getBankName());
				bankInfo.setBankName(bank.getBankName());
				bankInfo.setBankId(bank.getBankId());
			} else if (requestCode == 998) {
				distribute = (BankInfo) data
						.getSerializableExtra("result");
				tv_bank.setText(distribute.getBankName());
				bankId=distribute.getBankId();
			} else if(requestCode==997){
				history_card = (BankInfo) data.getSerializableExtra("bank");
				setCardUi();
			}
		} else if (resultCode == 128) {
			this.setResult(128);
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.transfer_amount);		
		this.initTitle(R.string.title_transfer_amount);  
		this.initNetwork();
		// The stream is read one byte at a time into a ByteArrayBuffer that grows past its 8 KB
		// starting capacity, so a larger file still loads whole before UTF-8 decoding.
		InputStream is=getResources().openRawResource(R.raw.bank_cities);
		ByteArrayBuffer bb=new ByteArrayBuffer(1024*8);
		int current=0;
		try {
			while((current=is.read())!=-1){
				bb.append(current);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		cityStr=EncodingUtils.getString(bb.toByteArray(),"UTF8") ;
		try {
			// On a parse error only the stack trace is printed, and the activity carries on with
			// whatever cityResponse holds.
			cityResponse.parseResponse(cityStr);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		// Created here so the pickers and watchers can store ids into it before Next copies the
		// form fields in.
		bankInfo = new BankInfo();
		payInfo.setCardType(bindType);
		listener_btn = new ButtonOnClickListener();
		et_realName = (EditText) this.findViewById(R.id.et_realName);
		tv_bankName = (TextView) this.findViewById(R.id.et_card_bank);
		et_bankAccount = (EditText) this.findViewById(R.id.et_card_number);
		et_bankAccountConfirm = (EditText) this.findViewById(R.id.et_card_number_confirm);
		
		// With long-press disabled, the account fields offer no paste menu, so the confirmation
		// has to be typed.
		et_bankAccountConfirm.setLongClickable(false);
		et_bankAccount.setLongClickable(false);
		
		tv_bankProvince = (TextView) this.findViewById(R.id.tv_card_province);
		tv_bankCity = (TextView) this.findViewById(R.id.tv_card_city);
		tv_bank = (AlwaysMarqueeTextView) this.findViewById(R.id.tv_card_distribute);
		et_btcAmount = (EditText) this.findViewById(R.id.et_amount);
		btn_next = (Button) this.findViewById(R.id.btn_next);
		btn_next.setOnClickListener(listener_btn);
			rdbtn_fast = (CheckBox) this.findViewById(R.id.rdbtn_fast);
		// Common transfer is the default; the fast/common pair acts as radio buttons through the
		// listener's rdbtn_* cases.
		rdbtn_fast.setChecked(false);
		rdbtn_fast.setOnClickListener(listener_btn);
		rdbtn_common = (CheckBox) this.findViewById(R.id.rdbtn_common);
		rdbtn_common.setChecked(true);
		rdbtn_common.setOnClickListener(listener_btn);
		// The pay-method row is hidden, so the checkbox default stays in place.
		this.findViewById(R.id.rl_pay_method).setVisibility(View.GONE);
		this.findViewById(R.id.relativeLayout3).setOnClickListener(listener_btn);
		this.findViewById(R.id.relativeLayout31).setOnClickListener(listener_btn);
		this.findViewById(R.id.relativeLayout32).setOnClickListener(listener_btn);
		this.findViewById(R.id.relativeLayout33).setOnClickListener(listener_btn);
		this.findViewById(R.id.iv_card_history).setOnClickListener(listener_btn);
		 
		// The watchers are attached after the views exist; setCardUi later fills both account
		// fields and so also triggers them.
		listenBankAccount();
		showUserInstructionBtn(Constants.INTRO_CODE_TRANSFER);
	}
	
	/**
	 * Copies a saved card into every form field and into bankInfo. Setting both account fields
	 * fires the watchers from listenBankAccount, which can start a CardAutoDiscern lookup for that
	 * same number.
	 */
	private void setCardUi() {
		if (history_card != null) {
			et_realName.setText(history_card.getRealName());
			tv_bankName.setText(history_card.getBankName());
			et_bankAccount.setText(history_card.getAccountNo());
			et_bankAccountConfirm.setText(history_card.getAccountNo());
			tv_bankProvince.setText(history_card.getBankProvince());
			tv_bankCity.setText(history_card.getBankCity());
			tv_bank.setText(history_card.getBankDistributionName());
			bankInfo.setBankId(history_card.getBankId());
			bankInfo.setBankBranchId(history_card.getBankBranchId());

			// Both ids are blanked; the branch handler re-derives the city id from the displayed
			// province and city before it opens the branch list.
			bankInfo.setBankBranchId("");// 不需要了
			bankInfo.setBankCityId("");

		}

	}
	
	@Override
	protected void onDestroy() {
		clear();
		this.listener_btn=null;
		super.onDestroy();
	}


	/**
	 * Both account fields follow the same rule: once the edited field is longer than 11 characters
	 * and equals the other field, a CardAutoDiscern query runs with the bound phone number and the
	 * card number. Example: a 16-digit number typed into both fields fires on the keystroke that
	 * makes them equal, and any later edit that keeps them equal and above 11 characters queries
	 * again.
	 */
	private void listenBankAccount() {
		et_bankAccount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Twelve characters is the same minimum the Next handler enforces, so lookups
				// start only for numbers that Next would accept by length.
				if (et_bankAccount.getText().toString().length() > 11&& et_bankAccountConfirm.getText().toString().equals(et_bankAccount.getText().toString())) {
					payInfo.setDoAction("CardAutoDiscern");
					AddHashMap("mobileNo", mSettings.getString("BINDPHONENUM", ""));
					AddHashMap("cardNo", et_bankAccount.getText().toString());
					// The reply arrives in handleResult, where a result code of "0000" fills in
					// the bank name and id.
					startAction(getResources().getString(R.string.msg_wait_to_query_cardinfo), true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		et_bankAccountConfirm.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Mirror of the first watcher, so the lookup fires whichever field is typed last.
				if (et_bankAccountConfirm.getText().toString().length() > 11&& et_bankAccountConfirm.getText().toString().equals(et_bankAccount.getText().toString())) {
					payInfo.setDoAction("CardAutoDiscern");
					AddHashMap("mobileNo", mSettings.getString("BINDPHONENUM", ""));
					AddHashMap("cardNo", et_bankAccountConfirm.getText().toString());
					startAction(getResources().getString(R.string.msg_wait_to_query_cardinfo), true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Dispatches a server reply by the action name stored in payInfo before startAction was
	 * called. Any action other than the three named ones, including GetBankCardList2 from the
	 * saved-card icon, falls through to the last branch and is parsed as a bank list.
	 */
	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
		if("CardAutoDiscern".equals(payInfo.getDoAction())){
		BankQueryResponseMessage bankQueryResponse=new BankQueryResponseMessage();
			try {
				// A parse failure is only logged, so the result-code check below runs on whatever
				// the message object holds.
				bankQueryResponse.parseBody2(xmlData.getJSONData());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (bankQueryResponse.getResultCode().equals("0000")) {

				BankInfo bank = bankQueryResponse.getBankInfo();
				tv_bankName.setText(bank.getBankName());
				bankInfo.setBankName(bank.getBankName());
				bankInfo.setBankId(bank.getBankId());
			}
		}else if("GetBankCardList".equals(payInfo.getDoAction())){
			// The card list goes back to the caller on this screen's own launch intent, and the
			// screen closes.
			Intent it = this.getIntent();
			it.putExtra("bankInfo", xmlData.getCardInfoList());
			setResult(RESULT_OK,it);
			finish();
			isRunning=false;
		}else if("BankCardBind".equals(payInfo.getDoAction())){

			// The bound card's index comes from the reply and the rest from the form; the branch
			// id needs distribute, which only a 998 result sets.
			bankInfo.setCardIdx(xmlData.getCardIdx());
			bankInfo.setAccountNo(et_bankAccount.getText().toString());
			bankInfo.setBankName(tv_bankName.getText().toString());
			bankInfo.setBankProvince(tv_bankProvince.getText().toString());
			bankInfo.setBankCity(tv_bankCity.getText().toString());
			bankInfo.setBankDistributionName(tv_bank.getText().toString());
			bankInfo.setBankBranchId(distribute.getBankId());
			bankInfo.setRealName(et_realName.getText().toString());
			// The caller's realName and cashAmt extras are forwarded unchanged, along with the
			// filled bankInfo.
			Intent it = new Intent(TransferAmountActivity.this,BusinessToCashActivity.class);
			it.putExtra("realName", this.getIntent().getStringExtra("realName"));
			it.putExtra("cashAmt", this.getIntent().getStringExtra("cashAmt"));
			it.putExtra("bank", bankInfo);
			startActivityForResult(it, 0);
		}else{
			BankQueryResponseMessage bankListResponse = new BankQueryResponseMessage();
			try {
				bankListResponse.parseResponse(xmlData.getJSONData());
			} catch (ParseException e) {
				e.printStackTrace();
				//网络回来的是错误信息，不做跳转
				return;
			}
			// Zero cards gives a toast and the screen stays; otherwise RecvBankListActivity
			// receives the raw JSON, and its pick comes back as request 997.
			if (bankListResponse.getBankCount() == 0)
				Toast.makeText(this, R.string.msg_error_no_card, Toast.LENGTH_SHORT).show();
			else {
				Intent it = new Intent(TransferAmountActivity.this,RecvBankListActivity.class);
				it.putExtra("bankInfo", xmlData.getJSONData());
				it.putExtra("bindType", payInfo.getCardType());
				startActivityForResult(it, 997);
			}
		}
		
		
	}
	/**
	 * Single click handler for every clickable view. The Next validation and the pickers form one
	 * else-if chain keyed on view id, while the first and last checks are separate ifs.
	 */
	class ButtonOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.tv_bankName||v.getId()==R.id.tv_bankAccount){
				payInfo.setDoAction("GetBankCardList");
				payInfo.setCardType("02");
				payInfo.setCardIdx("00");
				payInfo.setCardNum("20");
				startAction(getResources().getString(R.string.msg_wait_to_query), false);
			}
			if(v.getId()==R.id.btn_next){
				// Validation stops at the first failure with a toast, in field order: account,
				// confirmation, bank name, real name, amount.
				if(bankInfo==null){
					Toast.makeText(TransferAmountActivity.this, R.string.hint_please_choose_bank_info_first, Toast.LENGTH_SHORT).show();
					return;
				}
				if(et_bankAccount.getText().toString().length()==0){
					Toast.makeText(TransferAmountActivity.this, MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),getResources().getString( R.string.hint_recv_bank_account)), Toast.LENGTH_SHORT).show();
					return;
				}
				// Lengths 1 to 11 are rejected here; empty input was already caught above with a
				// different message.
				if(et_bankAccount.getText().toString().length()<12){
					Toast.makeText(TransferAmountActivity.this, getResources().getString(R.string.msg_error_card_number_not_match), Toast.LENGTH_SHORT).show();
					return;
				}
				if(et_bankAccountConfirm.getText().toString().length()==0){
					Toast.makeText(TransferAmountActivity.this, MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),getResources().getString( R.string.hint_recv_bank_account_confirm)), Toast.LENGTH_SHORT).show();
					return;
				}
				if(!et_bankAccountConfirm.getText().toString().equals(et_bankAccount.getText().toString())){
					Toast.makeText(TransferAmountActivity.this, getResources().getString(R.string.msg_error_recv_bank_account_not_match), Toast.LENGTH_SHORT).show();
					return;
				}
				if(tv_bankName.getText().toString().length()==0){
					Toast.makeText(TransferAmountActivity.this, MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),getResources().getString( R.string.hint_bank_name)), Toast.LENGTH_SHORT).show();
					return;
				}
				if(et_realName.getText().toString().length()==0){
					Toast.makeText(TransferAmountActivity.this, MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),getResources().getString( R.string.hint_real_name)), Toast.LENGTH_SHORT).show();
					return;
				}								
				// The bullet "•" is normalised to the middle dot "·" before the check, and the
				// same replacement is applied when the name is stored.
				if(!StringUtils.checkChineseName(et_realName.getText().toString().replace("•", "·"))){
					Toast.makeText(TransferAmountActivity.this, getResources().getString(R.string.check_chinese_not_match), Toast.LENGTH_SHORT).show();
					return;
				}
				// Names without a middle dot must be 2 to 6 characters, while names with one may
				// run up to 15; for example, a 9-character dotted name passes and a 9-character
				// plain name is rejected.
				if(!et_realName.getText().toString().contains("·")&&(et_realName.getText().toString().length()<2||et_realName.getText().toString().length()>6)){
					Toast.makeText(TransferAmountActivity.this, MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),getResources().getString( R.string.hint_real_name)), Toast.LENGTH_SHORT).show();
					return;
				}
				if(et_realName.getText().toString().contains("·")&&(et_realName.getText().toString().length()<2||et_realName.getText().toString().length()>15)){
					Toast.makeText(TransferAmountActivity.this, MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),getResources().getString( R.string.hint_real_name)), Toast.LENGTH_SHORT).show();
					return;
				}
				if(et_btcAmount.getText().toString().length()==0){
					Toast.makeText(TransferAmountActivity.this, MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),getResources().getString( R.string.hint_transfer_amount)), Toast.LENGTH_SHORT).show();
					return;
				}
				if (!StringUtils.checkTransAmount(et_btcAmount.getText().toString())) {
					Toast.makeText(TransferAmountActivity.this, getResources().getString(R.string.pay_amount_limit_over), Toast.LENGTH_SHORT).show();
					return;
				}
				// The amount field is rewritten in MoneyEncoder's format before it is read back as
				// the transaction amount, so the user sees the value that is sent.
				et_btcAmount.setText(MoneyEncoder.EncodeFormat(et_btcAmount.getText().toString()));
				// The branch id is set to the bank id here, so the order remark carries the bank
				// id twice.
				bankInfo.setBankBranchId(bankInfo.getBankId());
				LogUtil.printInfo("="+bankInfo.getBankId());
				bankInfo.setAccountNo(et_bankAccount.getText().toString());
				LogUtil.printInfo("="+et_bankAccount.getText().toString());
				bankInfo.setBankName(tv_bankName.getText().toString());
				LogUtil.printInfo("="+tv_bankName.getText().toString());
				bankInfo.setBankProvince(tv_bankProvince.getText().toString());
				LogUtil.printInfo("="+tv_bankProvince.getText().toString());
				bankInfo.setBankCity(tv_bankCity.getText().toString());
				LogUtil.printInfo("="+tv_bankCity.getText().toString());
				bankInfo.setBankDistributionName(tv_bank.getText().toString());
				LogUtil.printInfo("="+tv_bank.getText().toString());
				bankInfo.setRealName(et_realName.getText().toString().replace("•", "·"));
				LogUtil.printInfo("="+et_realName.getText().toString().replace("•", "·"));
				payInfo.setDoAction("SubmitOrder");		
				
				payInfo.setProductType("转账还款");
				payInfo.setTransactAmount(et_btcAmount.getText().toString());
				LogUtil.printInfo("="+et_btcAmount.getText().toString());
				payInfo.setMerchantId("0004000009");
				payInfo.setProductId("0000000000");
				payInfo.setOrderDesc(bankInfo.getAccountNo());
				LogUtil.printInfo("="+bankInfo.getAccountNo());
				// The remark layout is name, an empty field, bank id, branch id, then "|"; for
				// example, name N with bank id B gives "N,,B,B|".
				payInfo.setOrderRemark(bankInfo.getRealName()+ ",," + bankInfo.getBankId() + ","+ bankInfo.getBankBranchId() + "|");
				LogUtil.printInfo(bankInfo.getRealName()+ ",," + bankInfo.getBankId() + ","+ bankInfo.getBankBranchId() + "|");

				Intent intent = new Intent();
				intent.setClass(TransferAmountActivity.this,CommonPayMethodActivity.class);
				intent.putExtra("payInfo", payInfo);
				// payInfo goes to CommonPayMethodActivity with request code 0; a 128 result from
				// there closes this screen through onActivityResult.
				startActivityForResult(intent, 0);
			}else if(v.getId()==R.id.rdbtn_fast){
				rdbtn_fast.setChecked(true);
				rdbtn_common.setChecked(false);
			}else if(v.getId()==R.id.rdbtn_common){
				rdbtn_fast.setChecked(false);
				rdbtn_common.setChecked(true);
			}else if(v.getId()==R.id.relativeLayout3){	
				// Choosing a new bank clears province, city and branch at once;
				// startActivityForResult returns immediately, so the clearing happens while the
				// picker is opening.
				Intent it = new Intent(TransferAmountActivity.this,BankHeadListActivity.class);
		   		startActivityForResult(it,999);	
		   		tv_bankProvince.setText("");
		 		tv_bankCity.setText("");
		 		tv_bank.setText("");
			}else if(v.getId()==R.id.relativeLayout31){
				// collect one entry per province from the bundled city list
				ArrayList<CityInfo> cityList = cityResponse.getList();
				totalList.clear();
				if(cityList!=null){
					for(int ii=0;ii<cityList.size();ii++){
						if(totalList.size()==0){
							totalList.add(cityList.get(ii));
						}else {
							// The inner loop ends with i equal to the kept count only when no kept
							// entry has this province name; for example, entries (A,a1), (A,a2),
							// (B,b1) keep provinces A then B.
							int i;
							for(i=0;i<totalList.size();i++){
								if(cityList.get(ii).getProvinceName().equals(totalList.get(i).getProvinceName())){
									
									break;
								}
							}
							if(i==totalList.size()){
								LogUtil.printInfo("add");
								totalList.add(cityList.get(ii));
							}
						}
					}
				}
				// With an empty or missing city list no dialog opens, but city and branch are
				// still cleared below.
				if (totalList.size() > 0) {
					provinceArr = new String[totalList.size()];
					for (int i = 0; i < totalList.size(); i++)
						provinceArr[i] = totalList.get(i).getProvinceName();
					new AlertDialog.Builder(TransferAmountActivity.this).setTitle(R.string.msg_please_choose).setIcon(android.R.drawable.ic_dialog_info).setItems(provinceArr, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							tv_bankProvince.setText(provinceArr[which]);
							dialog.dismiss();
						}
					}).show();
				}
				// City and branch are cleared when the dialog opens, not when a province is
				// picked, because show() does not wait for a choice.
				tv_bankCity.setText("");
	 			tv_bank.setText("");
			}else if(v.getId()==R.id.relativeLayout32){
				// A city list needs a province first, and the filter matches the displayed
				// province name exactly.
				if(tv_bankProvince.getText().toString().length()==0){
					Toast.makeText(TransferAmountActivity.this, MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),getResources().getString( R.string.text_bank_province)), Toast.LENGTH_SHORT).show();
					return;
				}
				ArrayList<CityInfo> cityList = cityResponse.getList();
				totalList.clear();
				if(cityList!=null){
					for(int ii=0;ii<cityList.size();ii++){
						LogUtil.printInfo(cityList.get(ii).getCityName());
						if(cityList.get(ii).getProvinceName().equals(tv_bankProvince.getText().toString())){
							LogUtil.printInfo("add");
							totalList.add(cityList.get(ii));
						}
					}
				}
				if (totalList.size() > 0) {
					cityArr = new String[totalList.size()];
					for (int i = 0; i < totalList.size(); i++)
						cityArr[i] = totalList.get(i).getCityName();
					new AlertDialog.Builder(TransferAmountActivity.this).setTitle(R.string.msg_please_choose).setIcon(android.R.drawable.ic_dialog_info).setItems(cityArr, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							tv_bankCity.setText(cityArr[which]);
							// The codes are taken from totalList at the tapped index, which relies
							// on totalList still matching cityArr when the item is tapped.
							bankInfo.setBankProvinceId(totalList.get(which).getProvinceCode());
							bankInfo.setBankCityId(totalList.get(which).getCityCode());
							dialog.dismiss();
						}
					}).show();
				}
				tv_bank.setText("");
			}else if(v.getId()==R.id.relativeLayout33){
				// Branch lookup needs the bank, province and city all shown.
				if(tv_bankName.getText().toString().length()==0){
					Toast.makeText(TransferAmountActivity.this, MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),getResources().getString( R.string.hint_bank_name)), Toast.LENGTH_SHORT).show();
					return;
				}
				if(tv_bankProvince.getText().toString().length()==0){
					Toast.makeText(TransferAmountActivity.this, MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),getResources().getString( R.string.text_bank_province)), Toast.LENGTH_SHORT).show();
					return;
				}
				if(tv_bankCity.getText().toString().length()==0){
					Toast.makeText(TransferAmountActivity.this, MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),getResources().getString( R.string.text_bank_city)), Toast.LENGTH_SHORT).show();
					return;
				}
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				// The codes come from the shown province and city, whether picked or filled from
				// a saved card.
				for (CityInfo city : cityResponse.getList()) {
					// Every matching entry overwrites the ids, so with duplicates the last one
					// wins; with no match the ids keep their earlier values.
					if (city.getProvinceName().equals(tv_bankProvince.getText().toString()) && city.getCityName().equals(tv_bankCity.getText().toString())) {
						bankInfo.setBankProvinceId(city.getProvinceCode());
						bankInfo.setBankCityId(city.getCityCode());
					}
				}
				// The branch list receives bankInfo with the province and city codes, and its pick
				// comes back as request 998.
				Intent it = new Intent(TransferAmountActivity.this,BankBranchListActivity.class);
				it.putExtra("bank", bankInfo);
				startActivityForResult(it, 998);
			}
			// This is a separate if, so it is checked after the else-if chain; handleResult's
			// final branch handles the reply as a bank list.
			if(v.getId()==R.id.iv_card_history){
				payInfo.setDoAction("GetBankCardList2");
				payInfo.setCardType("02");
				payInfo.setCardIdx("00");
				payInfo.setCardNum("20");// 这里默认了一共20 张卡
				// Unlike the tv_bankName block above, these paging values are also sent as request
				// parameters, along with the bound phone number.
				AddHashMap("mobileNo", mSettings.getString("BINDPHONENUM", ""));
				AddHashMap("bindType", "02");
				AddHashMap("cardIdx", "00");
				AddHashMap("cardNum", "20");
				startAction(getResources().getString(R.string.msg_wait_to_query), true);
			}
		}
		
	}

}
