/*
 * Collects a withdrawal request: it shows the account holder, the withdrawable amount and a payout
 * card, lets the user choose normal or quick withdrawal, and on "next" passes a filled payInfo to
 * CommonPayOrderActivity. The card comes from the "bank" extra when "edit" is set, otherwise from
 * the first entry of the JSON in "bankInfo". Tapping the card row opens RecvBankListActivity to
 * pick another card. Two check boxes act as one single choice that sets cashType and swaps the
 * amount shown. Both child screens are started with request code 0, so onActivityResult tells
 * their replies apart by result code.
 */
package com.vallanor.impay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.base.Constants;
import com.vallanor.impay.data.BankInfo;
import com.vallanor.impay.encoder.MoneyEncoder;
import com.vallanor.impay.protocol.BankQueryResponseMessage;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.utils.StringUtils;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.text.MessageFormat;

import org.json.simple.parser.ParseException;

public class BusinessToCashActivity extends BaseActivity{
	private String[] strArr = new String[] {"普通提现(免手续费)","快速提现"};
	private TextView tv_realName;	//账户真实姓名
	private TextView tv_btcAmount;
	private TextView tv_btc_notice;
	private EditText et_btcAmount;	//提款金额
	private TextView tv_bankName;
	private TextView tv_bankAccount;
    private ImageView iv_bank_icon;

	private CheckBox to_cash_common;
	private CheckBox to_cash_super;

	private Button btn_next;
	private ButtonOnClickListener listener_btn = null;

	/**
	 * Card the withdrawal pays out to; while null, "next" stops with msg_error_no_card.
	 */
	private BankInfo bank = null;

	/**
	 * Raw card-list JSON from the caller, set only when not editing and forwarded unchanged to the
	 * card picker.
	 */
	private String bankInfo;

	/**
	 * "0" for normal and "1" for quick withdrawal; written only by the check-box listeners.
	 */
	private String cashType = null;
	/**
	 * Both amounts are decoded by MoneyEncoder and wrapped in the text_param1 template once in
	 * onCreate, so switching type only swaps prebuilt strings.
	 */
	private String cashAmt;
	private String cashAvailableAmt;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK carries the chosen card in "bank" and refreshes the card row; 0x80 is passed
		// on to this screen's own caller before finishing; result 1 on request 0 falls back to the
		// card in the launching intent.
		if(resultCode == RESULT_OK){
			if(data != null){
				bank = (BankInfo) data.getSerializableExtra("bank");
				tv_bankName.setText(MessageFormat.format(getResources().getString(R.string.text_param1), bank.getBankName()));
				tv_bankAccount.setText(MessageFormat.format(getResources().getString(R.string.text_param1), bank.getAccountNo()));
				iv_bank_icon.setImageResource(getResources().getIdentifier("bank_" + bank.getBankId(), "drawable", getPackageName()));
			}
		}else if(resultCode == 0x80){
			setResult(0x80);
			finish();
		}else if(resultCode == 1 && requestCode == 0){
			bank = (BankInfo) getIntent().getSerializableExtra("bank");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.business_to_cash);
		initTitle(R.string.title_business_to_cash);
		initNetwork();

        initNotice(Constants.INTRO_CODE_WIDTHDRAW_NORMAL);
        showUserInstructionBtn(Constants.INTRO_CODE_WIDTHDRAW_ALL);

		listener_btn = new ButtonOnClickListener();

		tv_realName = (TextView) findViewById(R.id.tv_realName);
		tv_realName.setText(MessageFormat.format(getResources().getString(R.string.text_param1), getIntent().getStringExtra("realName")));

		tv_btcAmount = (TextView) findViewById(R.id.tv_cashAmount);
		// The "cashAmt" extra is the figure shown for normal withdrawal and "cashAvailableAmt" the
		// one shown for quick withdrawal.
		cashAmt = MessageFormat.format(getResources().getString(R.string.text_param1), MoneyEncoder.decodeFormat(getIntent().getStringExtra("cashAmt")));
		cashAvailableAmt = MessageFormat.format(getResources().getString(R.string.text_param1), MoneyEncoder.decodeFormat(getIntent().getStringExtra("cashAvailableAmt")));
		tv_btcAmount.setText(cashAmt);

		tv_bankName = (TextView) findViewById(R.id.tv_bankName);
		tv_bankName.setText(MessageFormat.format(getResources().getString(R.string.text_param1), ""));

		tv_bankAccount = (TextView) findViewById(R.id.tv_bankAccount);
		tv_bankAccount.setText(MessageFormat.format(getResources().getString(R.string.text_param1), ""));

		iv_bank_icon = (ImageView) findViewById(R.id.iv_bank_icon);

		to_cash_common = (CheckBox) findViewById(R.id.cb_to_cash_common);
		to_cash_super = (CheckBox) findViewById(R.id.cb_to_cash_super);

		et_btcAmount = (EditText) findViewById(R.id.et_amount);

		btn_next = (Button) findViewById(R.id.btn_next);
		btn_next.setOnClickListener(listener_btn);
		// The next button and the card row share one listener, which dispatches on view id.
		findViewById(R.id.ll_btc_item).setOnClickListener(listener_btn);

		//编辑时使用传入的银行信息，否则解析默认银行信息
		boolean isEdit = getIntent().getBooleanExtra("edit", false);
        LogUtil.printInfo("isEdit:" + isEdit);
        if (isEdit) {
        	bank = (BankInfo) getIntent().getSerializableExtra("bank");
        } else {
        	bankInfo = getIntent().getStringExtra("bankInfo");
        	BankQueryResponseMessage bankQueryResponse = new BankQueryResponseMessage();
        	try {
				bankQueryResponse.parseResponse(bankInfo);
			} catch (ParseException e) {
				e.printStackTrace();
			}
        	// With no cards bank stays null until one is chosen through ll_btc_item.
        	if(bankQueryResponse.getBankCount()==0){
        		Toast.makeText(this, R.string.msg_error_no_card, Toast.LENGTH_SHORT).show();
        	}else{
        		// The first card in the reply becomes the default payout card.
        		bank = bankQueryResponse.getBankInfoList().get(0);
        	}
        }

		if (bank != null) {
			// Once a card is known, the name view gets the bare name instead of the template text
			// set above.
			tv_realName.setText(getIntent().getStringExtra("realName"));
			tv_bankName.setText(bank.getBankName());
			tv_bankAccount.setText(StringUtils.disposeBankAccount(bank.getAccountNo()));
			// Same icon lookup as the bank list: bank_<id> first, and bank_000 when getIdentifier
			// returns 0.
			int id = getResources().getIdentifier("bank_" + bank.getBankId(), "drawable", getPackageName());
			if (id == 0) {
				id = getResources().getIdentifier("bank_" + "000", "drawable", getPackageName());
			}
			iv_bank_icon.setImageResource(id);
		}

        // The two listeners keep exactly one box checked. Unchecking common calls
        // super.setChecked(true), whose listener calls common.setChecked(false); common is already
        // false, so no further callback fires and the calls do not loop.
        to_cash_common.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                to_cash_super.setChecked(!isChecked);
                if (isChecked) {
                    initNotice(Constants.INTRO_CODE_WIDTHDRAW_NORMAL);
                    cashType = "0";
                    tv_btcAmount.setText(cashAmt);
                }
            }
        });

        to_cash_super.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                to_cash_common.setChecked(!isChecked);
                if (isChecked) {
                    // Only the quick branch forces tv_notice visible.
                    findViewById(R.id.tv_notice).setVisibility(View.VISIBLE);
                    initNotice(Constants.INTRO_CODE_WIDTHDRAW_QUICK);
                    cashType = "1";
                    tv_btcAmount.setText(cashAvailableAmt);
                }
            }
        });
		// When this changes the box's state, its listener runs and sets cashType to "0" and the
		// normal amount, so both hold values before any click.
		to_cash_common.setChecked(true);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
	}

	@Override
	protected void onDestroy() {
		clear();
		listener_btn = null;
		super.onDestroy();
	}

	class ButtonOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Checks run in order: amount empty, no card, amount over the limit, amount under 10.
			// Each failure shows a toast and stops.
			if(v.getId() == R.id.btn_next){
				String money = et_btcAmount.getText().toString();
				LogUtil.printInfo(BaseActivity.TAG, "money:" + money);
				if(et_btcAmount.getText().toString().length() == 0){
					Toast.makeText(
							BusinessToCashActivity.this,
							MessageFormat.format(
									getResources().getString(R.string.hint_sth_is_null),
									getResources().getString(R.string.hint_btc_amount)),
							Toast.LENGTH_SHORT).show();
				}else if(bank == null){
					Toast.makeText(BusinessToCashActivity.this, R.string.msg_error_no_card, Toast.LENGTH_SHORT).show();
				}else if(!StringUtils.checkTransAmount(et_btcAmount.getText().toString())){
					Toast.makeText(
							BusinessToCashActivity.this,
							getResources().getString(R.string.pay_amount_limit_over),
							Toast.LENGTH_SHORT).show();
				}else{
				    try {
				        // An amount such as "9.5" stops here. Text that Double cannot parse only
				        // prints the exception and goes on to encoding.
				        if (Double.parseDouble(money) < 10) {
				            Toast.makeText(BusinessToCashActivity.this, "提款金额至少10元", Toast.LENGTH_SHORT).show();
				            return;
				        }
				    } catch (Exception e) {
				        e.printStackTrace();
				    }

					// The field is rewritten in place with the encoded text, and that text is what
					// goes into payInfo. An amount that encodes to ￥0.00 is refused.
					et_btcAmount.setText(MoneyEncoder.EncodeFormat(et_btcAmount.getText().toString()));
					if(et_btcAmount.getText().toString().equals("￥0.00")){
						Toast.makeText(BusinessToCashActivity.this, getResources().getString(R.string.msg_error_not_support_btc), Toast.LENGTH_SHORT).show();
					}else{
						payInfo.setDoAction("RenneMexCash");
						payInfo.setProductType("手机号提款");
						payInfo.setCardIdx(bank.getCardIdx());
						payInfo.setCardId(bank.getAccountNo());
						payInfo.setTransactAmount(et_btcAmount.getText().toString());
						// The order description is the user's phone number.
						payInfo.setOrderDesc(payInfo.getPhoneNum());

						Intent intent = new Intent();
						intent.setClass(BusinessToCashActivity.this, CommonPayOrderActivity.class);
						intent.putExtra("payInfo", payInfo);
						intent.putExtra("cashType", cashType);
						// The raw "cashAmt" extra is forwarded, not the formatted display text.
						intent.putExtra("cashAmt", getIntent().getStringExtra("cashAmt"));
						startActivityForResult(intent, 0);
					}
				}
			}else if(v.getId() == R.id.ll_btc_item){
				Intent it = new Intent(BusinessToCashActivity.this,RecvBankListActivity.class);
				it.putExtra("realName", getIntent().getStringExtra("realName"));
				it.putExtra("cashAmt", getIntent().getStringExtra("cashAmt"));
				it.putExtra("bankInfo", bankInfo);
				// bindType "01" and the untouched bankInfo JSON go to the picker; its reply
				// returns through onActivityResult under request code 0.
				it.putExtra("bindType", "01");
				startActivityForResult(it, 0);
			}
		}
	}
}
