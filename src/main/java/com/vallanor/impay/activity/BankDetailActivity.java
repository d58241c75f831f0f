/*
 * Collects a bank card for binding or for a transfer: the account number typed twice, the head
 * bank, the province, the city, the branch and the real name. The province and city pickers use a
 * city list that onCreate parses once from a raw resource. The shared totalList holds either the
 * distinct provinces or the chosen province's cities, depending on which picker ran last. The head
 * bank and the branch are picked in other screens and come back through onActivityResult, and a
 * long enough matching account number starts a card lookup that can fill in the head bank. Server
 * replies reach handleResult, which branches on the action name last stored in payInfo. Saving
 * either sends a bind request (bindType "01") or hands the filled BankInfo to the transfer screen
 * (bindType "02").
 */
package com.vallanor.impay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.impay.base.AlwaysMarqueeTextView;
import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.data.BankInfo;
import com.vallanor.impay.data.CityInfo;
import com.vallanor.impay.protocol.BankQueryResponseMessage;
import com.vallanor.impay.protocol.CityResponse;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.utils.StringUtil;
import com.vallanor.impay.utils.StringUtils;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.json.simple.parser.ParseException;

public class BankDetailActivity extends BaseActivity {

	private LinearLayout linearLayout2;

	private TextView tv_bankName;
	private EditText et_bankAccount;
	private EditText et_bankAccountConfirm;

	private TextView tv_bankProvince;
	private TextView tv_bankCity;
	private AlwaysMarqueeTextView tv_bank;
	private Button btn_bank_province;
	private Button btn_bank_city;
	private Button btn_bank_distribute;
	private Button btn_save;

	private String bankId;// 银行支行代号
	private String bindType;

	private EditText et_realName;

	/**
	 * Holds the decoded text of the raw city resource and serves only as the parse input for
	 * cityResponse.
	 */
	private String cityStr = "";

	private ButtonOnClickListener listener_btn = null;

	private Button btn_bank_name;

	/**
	 * Gathers the choices as they are made (head bank name and id, province and city ids) and is
	 * the object sent to the branch list, transfer and cash screens.
	 */
	private BankInfo bankInfo = null;
	/**
	 * Rebuilt by each picker: after the province picker it holds one entry per province, and after
	 * the city picker it holds that province's cities, in list order.
	 */
	ArrayList<CityInfo> totalList = new ArrayList<CityInfo>();

	/**
	 * The dialog callbacks read these fields by the picked index, so each array must match the
	 * items its dialog was shown with.
	 */
	String cityArr[] = null;
	String bankArr[] = null;
	String provinceArr[] = null;

	/**
	 * Position of the last picked city within totalList, read again when the branch list is
	 * opened.
	 */
	private int curIndex = 0;

	CityResponse cityResponse = new CityResponse();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Result code 128 from any child screen is passed on to this screen's caller, and this
		// screen closes as well.
		if (resultCode == 128)
		{
			setResult(128);
			finish();
		} else
		{
			// Cancelled results, or results with no data, leave all fields unchanged.
			if (resultCode == RESULT_OK && data != null)
			{
				// 987: bank head list; anything else: bank branch list
				if (requestCode == 987)
				{
					// Fills the head bank name and id; a branch picked under another bank is
					// dropped.
					BankInfo bank = (BankInfo) data.getSerializableExtra("result");
					tv_bank.setText("");
					bankId = "";
					tv_bankName.setText(bank.getBankName());
					bankInfo.setBankName(bank.getBankName());
					bankInfo.setBankId(bank.getBankId());
				} else
				{
					// Only its id is copied into bankId, and bankId is the value the save and bind
					// paths read.
					distribute = (BankInfo) data.getSerializableExtra("result");
					tv_bank.setText(distribute.getBankName());
					bankId = distribute.getBankId();
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	BankInfo distribute = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bank_detail_info);

		// The resource is read one byte at a time, and the buffer grows past its initial 8192
		// capacity as needed. If a read fails, the bytes read so far are still decoded and parsed
		// below.
		InputStream is = this.getResources().openRawResource(R.raw.bank_cities);
		ByteArrayBuffer bb = new ByteArrayBuffer(8192);
		int current;
		try
		{
			while ((current = is.read()) != -1)
			{
				bb.append(current);
			}
			is.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		cityStr = EncodingUtils.getString(bb.toByteArray(), "UTF8");

		try
		{
			// A parse failure is only logged; the pickers check getList() for null before using
			// it.
			cityResponse.parseResponse(cityStr);
		} catch (ParseException e)
		{
			e.printStackTrace();
		}

		bindType = this.getIntent().getStringExtra("bindType");

		// Only "02" gets the transfer title, and any other value, null included, gets the
		// receive-account title.
		if (bindType != null && bindType.equals("02"))
		{
			this.initTitle(R.string.title_transfer_account);
		} else
		{
			this.initTitle(R.string.title_recv_account_info);
		}

		initNetwork();
		bankInfo = new BankInfo();

		listener_btn = new ButtonOnClickListener();

		payInfo.setCardType(bindType);

		linearLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);
		tv_bankName = (TextView) findViewById(R.id.tv_bank_name);
		et_bankAccount = (EditText) findViewById(R.id.et_passenger_name);
		et_bankAccountConfirm = (EditText) findViewById(R.id.et_bank_account_confirm);

		et_realName = (EditText) findViewById(R.id.et_real_name);

		// Turning off long click on both account fields hides the copy and paste menu, so the
		// confirmation has to be typed by hand.
		et_bankAccount.setLongClickable(false);
		et_bankAccountConfirm.setLongClickable(false);

		tv_bankProvince = (TextView) findViewById(R.id.tv_bank_province);
		btn_bank_province = (Button) findViewById(R.id.btn_bank_province);
		tv_bankCity = (TextView) findViewById(R.id.tv_bank_city);
		btn_bank_city = (Button) findViewById(R.id.btn_bank_city);
		tv_bank = (AlwaysMarqueeTextView) findViewById(R.id.tv_bank);
		btn_bank_distribute = (Button) findViewById(R.id.btn_bank);

		btn_save = (Button) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(listener_btn);

		btn_bank_name = (Button) findViewById(R.id.btn_bank_name);
		btn_bank_name.setOnClickListener(listener_btn);
		tv_bankName.setOnClickListener(listener_btn);
		tv_bankProvince.setOnClickListener(listener_btn);
		btn_bank_province.setOnClickListener(listener_btn);
		tv_bankCity.setOnClickListener(listener_btn);
		btn_bank_city.setOnClickListener(listener_btn);
		tv_bank.setOnClickListener(listener_btn);
		btn_bank_distribute.setOnClickListener(listener_btn);

		// Only for bindType "01", a saved real name is filled in and the field is locked; a blank
		// saved name leaves the field editable.
		if ("01".equals(bindType))
		{
			String realName = mSettings.getString("realName", "");
			if (!StringUtil.isBlank(realName))
			{
				et_realName.setText(realName);
				et_realName.setEnabled(false);
			}

		}

		listenBankAccount();
	}

	@Override
	protected void onDestroy()
	{
		this.clear();

		super.onDestroy();
	}

	private void listenBankAccount()
	{

		et_bankAccount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Runs on every change. Each edit that leaves both fields equal and longer than 11
				// characters starts a new lookup. For example, typing a 16-digit number into the
				// confirm field after the account field holds it fires a lookup on the last
				// keystroke.
				if(et_bankAccount.getText().toString().length() > 11 &&
						et_bankAccountConfirm.getText().toString().equals(et_bankAccount.getText().toString())){
					// The action name is set before startAction so that the reply is handled by
					// the CardAutoDiscern branch of handleResult.
					payInfo.setDoAction("CardAutoDiscern");
					//插卡获取卡信息接口
					AddHashMap("mobileNo", mSettings.getString(
							"BINDPHONENUM", ""));
					AddHashMap("cardNo",et_bankAccount.getText().toString() );
					startAction(getResources().getString(R.string.msg_wait_to_query_cardinfo),
							true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

		et_bankAccountConfirm.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Same rule as the account field, so whichever field is completed last starts the
				// lookup.
				if(et_bankAccountConfirm.getText().toString().length() > 11 &&
						et_bankAccountConfirm.getText().toString().equals(et_bankAccount.getText().toString())){
					payInfo.setDoAction("CardAutoDiscern");
					//插卡获取卡信息接口
					AddHashMap("mobileNo", mSettings.getString(
							"BINDPHONENUM", ""));
					AddHashMap("cardNo",et_bankAccountConfirm.getText().toString() );
					startAction(getResources().getString(R.string.msg_wait_to_query_cardinfo),
							true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

	}

	@Override
	protected void handleResult(final EpaymentXMLData xmlData)
	{

		// payInfo holds a single action name, so a later request replaces it and the reply is
		// handled under whichever name was set last.
		if ("CardAutoDiscern".equals(payInfo.getDoAction()))
		{
			BankQueryResponseMessage bankQueryResponse = new BankQueryResponseMessage();
			try
			{
				// A parse failure is only logged, and the result code is still read below.
				bankQueryResponse.parseBody2(xmlData.getJSONData());
			} catch (org.json.simple.parser.ParseException e)
			{
				e.printStackTrace();
			}

			// Only "0000" fills the bank name and head bank id; any other code leaves the current
			// bank choice as it is.
			if (bankQueryResponse.getResultCode().equals("0000"))
			{
				BankInfo bank =  bankQueryResponse.getBankInfo();
				tv_bankName.setText(bank.getBankName());
				bankInfo.setBankName(bank.getBankName());
				bankInfo.setBankId(bank.getBankId());
			}
		} else if ("GetBankCardList".equals(payInfo.getDoAction()))
		{
			// The card list is returned to the caller on the intent that launched this screen,
			// with RESULT_OK.
			Intent it = this.getIntent();
			it.putExtra("bankInfo", xmlData.getCardInfoList());
			setResult(RESULT_OK, it);
			finish();

			isRunning = false;
		} else if ("BankCardBind".equals(payInfo.getDoAction()))
		{
			// Builds the full card record from the screen. On this path bankId holds the head bank
			// id, because the save path copied it there before sending the bind request.
			bankInfo.setCardIdx(xmlData.getCardIdx());
			bankInfo.setAccountNo(et_bankAccount.getText().toString());
			bankInfo.setBankName(tv_bankName.getText().toString());
			bankInfo.setBankProvince(tv_bankProvince.getText().toString());
			bankInfo.setBankCity(tv_bankCity.getText().toString());
			bankInfo.setBankDistributionName(tv_bank.getText().toString());
			bankInfo.setBankBranchId(bankId);
			bankInfo.setRealName(et_realName.getText().toString());

			// The amounts are passed through from the intent that opened this screen. This screen
			// then finishes, so Back does not return to the form.
			Intent it = new Intent(BankDetailActivity.this, BusinessToCashActivity.class);
			it.putExtra("realName", bankInfo.getRealName());
			it.putExtra("cashAmt", this.getIntent().getStringExtra("cashAmt"));
			it.putExtra("cashAvailableAmt", this.getIntent().getStringExtra("cashAvailableAmt"));
			it.putExtra("bank", bankInfo);
			it.putExtra("edit", true);

			startActivity(it);
			finish();
		}
	}

	/**
	 * One listener serves every button and label. Each label and its button do the same thing,
	 * chosen by view id.
	 */
	class ButtonOnClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.btn_save)
			{

				// The checks run in order, and the first one that fails shows a toast and stops
				// the save. The account must be at least 12 characters, both entries must match,
				// and the bank name and real name must be present.
				if (et_bankAccount.getText().toString().length() == 0)
				{
					Toast.makeText(
							BankDetailActivity.this,
							MessageFormat.format(getResources()
									.getString(R.string.hint_sth_is_null), getResources()
									.getString(R.string.hint_recv_bank_account)),
							Toast.LENGTH_SHORT).show();
				} else if (et_bankAccount.getText().toString().length() < 12)
				{
					Toast.makeText(BankDetailActivity.this, getResources().getString(R.string.msg_error_card_number_not_match),
							Toast.LENGTH_SHORT).show();
				} else if (et_bankAccountConfirm.getText().toString().length() == 0)
				{
					Toast.makeText(
							BankDetailActivity.this,
							MessageFormat
									.format(getResources().getString(
											R.string.hint_sth_is_null), getResources()
											.getString(
													R.string.hint_recv_bank_account_confirm)),
							Toast.LENGTH_SHORT).show();
				} else if (!et_bankAccountConfirm.getText().toString().equals(et_bankAccount.getText().toString()))
				{
					Toast.makeText(BankDetailActivity.this, getResources().getString(R.string.msg_error_recv_bank_account_not_match),
							Toast.LENGTH_SHORT).show();
				} else if (tv_bankName.getText().toString().length() == 0)
				{
					Toast.makeText(
							BankDetailActivity.this,
							MessageFormat.format(getResources()
									.getString(R.string.hint_sth_is_null), getResources()
									.getString(R.string.hint_bank_name)), Toast.LENGTH_SHORT)
							.show();
				}
				else if (et_realName.getText().toString().length() == 0)
				{
					Toast.makeText(
							BankDetailActivity.this,
							MessageFormat.format(getResources()
									.getString(R.string.hint_sth_is_null), getResources()
									.getString(R.string.hint_real_name)), Toast.LENGTH_SHORT)
							.show();
				} else if (!StringUtils.checkChineseName(et_realName.getText().toString().replace("•", "·")))
				{
					// The name is checked with "•" replaced by "·", so either dot is accepted.
					Toast.makeText(BankDetailActivity.this, getResources().getString(R.string.check_chinese_not_match),
							Toast.LENGTH_SHORT).show();
				} else if (!(et_realName.getText().toString().replace("•", "·").contains("·")) && ((et_realName.getText().toString().length() < 2) || (et_realName.getText().toString().length() > 6)))
				{
					// Names without a dot must be 2 to 6 characters; for example, a 7-character
					// name without a dot ends here. The replacement swaps one character for one,
					// so the length is the same before and after it.
					Toast.makeText(
							BankDetailActivity.this,
							MessageFormat.format(getResources()
									.getString(R.string.hint_sth_is_null), getResources()
									.getString(R.string.hint_real_name)), Toast.LENGTH_SHORT)
							.show();
				} // 带点的名字 2-15
				else if ((et_realName.getText().toString().replace("•", "·").contains("·")) && ((et_realName.getText().toString().length() < 2) || (et_realName.getText().toString().length() > 15)))
				{
					// Names with a dot may be 2 to 15 characters, so a 16-character dotted name is
					// rejected here.
					Toast.makeText(
							BankDetailActivity.this,
							MessageFormat.format(getResources()
									.getString(R.string.hint_sth_is_null), getResources()
									.getString(R.string.hint_real_name)), Toast.LENGTH_SHORT)
							.show();
				} else
				{
					// A blank bindType, or any value other than "01" or "02", makes a passing save
					// do nothing.
					if (!StringUtils.isBlank(bindType))
					{
						if (bindType.equals("01"))
						{
							// bankId is replaced with the head bank id, so the bind request
							// carries the head bank and not a picked branch.
							bankId = bankInfo.getBankId();
							payInfo.setDoAction("BankCardBind");

							// The phone number comes from payInfo here, while the card lookup
							// reads BINDPHONENUM from the settings.
							AddHashMap("mobileNo", payInfo.getPhoneNum());

							try
							{
								AddHashMap("bankId", bankId);
								AddHashMap("bindType", "01");
								AddHashMap("accountNo", et_bankAccount.getText().toString());
							} catch (Exception e)
							{
								e.printStackTrace();
							}

							// The reply is handled by the BankCardBind branch of handleResult.
							startAction(getResources().getString(R.string.msg_wait_to_load),
									false);
						} else if (bindType.equals("02"))
						{
							// No request is sent: bankInfo is filled from the form, the real
							// name's dot is changed to "·", and the transfer screen opens with
							// request code 0. A 128 result from that screen closes this one
							// through onActivityResult.
							bankInfo.setBankBranchId(bankId);
							bankInfo.setAccountNo(et_bankAccount.getText().toString());
							bankInfo.setBankName(tv_bankName.getText().toString());
							bankInfo.setBankProvince(tv_bankProvince.getText().toString());
							bankInfo.setBankCity(tv_bankCity.getText().toString());
							bankInfo.setBankDistributionName(tv_bank.getText().toString());
							bankInfo.setRealName(et_realName.getText().toString().replace("•", "·"));

							Intent it = new Intent(BankDetailActivity.this, TransferAmountActivity.class);
							it.putExtra("bank", bankInfo);
							startActivityForResult(it, 0);
						}
					}
				}
			} else if (v.getId() == R.id.btn_bank_name || v.getId() == R.id.tv_bank_name)
			{
				// Province, city and branch are cleared as soon as the head-bank list opens,
				// before any result comes back, because they belong to the old bank.
				Intent it = new Intent(BankDetailActivity.this, BankHeadListActivity.class);
				startActivityForResult(it, 987);
				tv_bankProvince.setText("");
				tv_bankCity.setText("");
				tv_bank.setText("");
			} else if (v.getId() == R.id.tv_bank_province || v.getId() == R.id.btn_bank_province)
			{
				// The province list is built fresh from the parsed cities on every click.
				ArrayList<CityInfo> cityList = cityResponse.getList();

				totalList.clear();

				// keep one entry per distinct province
				if (cityList != null)
				{
					// The inner loop ends with j equal to the size only when no kept entry has the
					// same province name. For example, entries (A,x), (A,y), (B,z) leave totalList
					// as (A,x), (B,z) and the dialog shows A and B.
					for (int i = 0; i < cityList.size(); i++)
					{
						if (totalList.size() == 0)
						{
							totalList.add(cityList.get(i));
						} else
						{

							int j = 0;
							for (j = 0; j < totalList.size(); j++)
							{
								if (cityList.get(i).getProvinceName().equals(totalList.get(j).getProvinceName()))
								{
									break;
								}
							}

							if (j == totalList.size())
							{
								LogUtil.printInfo("add");
								totalList.add(cityList.get(i));
							}
						}
					}
				}

				// With no cities parsed, no dialog appears, but the city and branch below are
				// still cleared.
				if (totalList.size() > 0)
				{
					provinceArr = new String[totalList.size()];
					for (int i = 0; i < totalList.size(); i++)
					{
						provinceArr[i] = totalList.get(i).getProvinceName();
					}

					new AlertDialog.Builder(BankDetailActivity.this)
							.setTitle(R.string.msg_please_choose)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setItems(provinceArr, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which)
								{
									tv_bankProvince.setText(provinceArr[which]);

									dialog.dismiss();
								}
							}).show();
				}
				// City and branch are cleared when the picker opens, even if the dialog is then
				// dismissed without a choice.
				tv_bankCity.setText("");

				tv_bank.setText("");
			} else if (v.getId() == R.id.tv_bank_city || v.getId() == R.id.btn_bank_city)
			{
				// The city picker needs a province first.
				if (tv_bankProvince.getText().toString().length() == 0)
				{
					Toast.makeText(
							BankDetailActivity.this,
							MessageFormat.format(getResources()
									.getString(R.string.hint_sth_is_null), getResources()
									.getString(R.string.text_bank_province)), Toast.LENGTH_SHORT)
							.show();
				} else
				{
					ArrayList<CityInfo> cityList = cityResponse.getList();

					totalList.clear();

					if (cityList != null)
					{
						for (int i = 0; i < cityList.size(); i++)
						{
							LogUtil.printInfo(cityList.get(i).getCityName());
							// Cities are matched by comparing the province name with the shown
							// province text.
							if (cityList.get(i).getProvinceName().equals(tv_bankProvince.getText().toString()))
							{
								LogUtil.printInfo("add");
								totalList.add(cityList.get(i));
							}
						}
					}

					if (totalList.size() > 0)
					{
						cityArr = new String[totalList.size()];
						for (int i = 0; i < totalList.size(); i++)
						{
							cityArr[i] = totalList.get(i).getCityName();
						}

						new AlertDialog.Builder(BankDetailActivity.this)
								.setTitle(R.string.msg_please_choose)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setItems(cityArr,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which)
											{
												tv_bankCity.setText(cityArr[which]);

												// Remembered for the branch click, which reads
												// totalList again at this index.
												curIndex = which;

												// The province and city codes come from the picked
												// entry of the filtered list.
												bankInfo.setBankProvinceId(totalList.get(
														which).getProvinceCode());
												bankInfo.setBankCityId(totalList.get(which)
														.getCityCode());

												dialog.dismiss();
											}
										}).show();
					}

					// The branch is cleared whenever the city picker opens.
					tv_bank.setText("");
				}
			} else if (v.getId() == R.id.tv_bank || v.getId() == R.id.btn_bank)
			{
				// The branch list needs the bank name, province and city, checked in that order.
				if (tv_bankName.getText().toString().length() == 0)
				{
					Toast.makeText(
							BankDetailActivity.this,
							MessageFormat.format(
									getResources().getString(R.string.hint_sth_is_null),
									getResources().getString(R.string.hint_bank_name)),
							Toast.LENGTH_SHORT).show();
				} else if (tv_bankProvince.getText().toString().length() == 0)
				{
					Toast.makeText(
							BankDetailActivity.this,
							MessageFormat.format(getResources()
									.getString(R.string.hint_sth_is_null), getResources()
									.getString(R.string.text_bank_province)), Toast.LENGTH_SHORT)
							.show();
				} else if (tv_bankCity.getText().toString().length() == 0)
				{
					Toast.makeText(
							BankDetailActivity.this,
							MessageFormat.format(
									getResources().getString(R.string.hint_sth_is_null),
									getResources().getString(R.string.text_bank_city)),
							Toast.LENGTH_SHORT).show();
				} else
				{
					// At this point totalList holds the cities of the shown province, because
					// opening the province picker clears the city text, and this path needs a
					// city.
					bankInfo.setBankProvinceId(totalList.get(curIndex).getProvinceCode());
					bankInfo.setBankCityId(totalList.get(curIndex).getCityCode());

					Intent it = new Intent(BankDetailActivity.this, BankBranchListActivity.class);
					it.putExtra("bank", bankInfo);
					// Request code 0 sends the reply to the branch case of onActivityResult.
					startActivityForResult(it, 0);
				}
			}
		}

	}

}
