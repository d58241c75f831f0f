/*
 * Binds a card to the user's phone number in two requests, then returns the refreshed card list to
 * the caller. The button handler checks that card number and password are filled, sets payInfo to
 * UserCardBind and starts the request. Its reply arrives in handleResult, which then sends
 * GetUserCardList. When that second reply arrives, a success dialog is shown and its OK button
 * returns the list string as the "cardInfo" extra with RESULT_OK. handleResult picks its branch
 * from payInfo's current action, so the action must be set before each startAction.
 */
package com.vallanor.impay.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.text.MessageFormat;

public class CardBindActivity extends BaseActivity{

	/**
	 * Holds the latest reply handed to handleResult.
	 */
	private EpaymentXMLData mEXMLData = null;

	private EditText mEtCardId;
	private EditText mEtCardPwd;
	private Button mBtnBind;
	private ButtonOnClickListener listener_btn;


	@Override
	protected void onDestroy() {
		clear();
		listener_btn = null;
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_bind);

		listener_btn = new ButtonOnClickListener();
		initTitle(R.string.title_card_bind);
		initNetwork();

		mEtCardId = (EditText) findViewById(R.id.et_cardid);
		mEtCardPwd = (EditText) findViewById(R.id.et_cardpwd);
		mBtnBind = (Button) findViewById(R.id.btn_ok);
		mBtnBind.setOnClickListener(listener_btn);
	}

	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
		mEXMLData = xmlData;
		// The bind reply carries action UserCardBind and takes the else branch, which sends the
		// list query.
		if(payInfo.getDoAction().equals("GetUserCardList")){
			// The reply is emptied once this returns, so the card list is kept for the dialog.
			final String cardInfo = xmlData.getCardInfoList();
			new AlertDialog.Builder(this)
			.setTitle(R.string.hint_info)
			.setIcon(R.drawable.icon_success)
			.setMessage(R.string.msg_success_card_bind)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = getIntent();
					Bundle bundle = new Bundle();
					bundle.putString("cardInfo", cardInfo);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				}
			}).show();
			// isRunning is cleared once the dialog is up, since no further request is started from
			// here.
			isRunning = false;
		}else{
			isRunning = false;
			payInfo.setDoAction("GetUserCardList");
			// The list query uses the same phone number the bind request sent.
			AddHashMap("mobileNo", payInfo.getPhoneNum());
			startAction(getResources().getString(R.string.msg_wait_to_query_cardinfo), false);
		}
	}

	class ButtonOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The soft keyboard is hidden on every click, before any validation, when the window
			// has a token.
			View rootView = getWindow().peekDecorView();
			if (null != rootView && null != rootView.getWindowToken()) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
			}

			if(v.getId() == R.id.btn_get_validate_code){
				payInfo.setDoAction("GetMobileMac");

				payInfo.setSysType("UserCardBind");
				payInfo.setOrderId("");
			}else if(v.getId() == R.id.btn_ok){
				if(mEtCardId.getText().toString().length() == 0){
					Toast.makeText(
							CardBindActivity.this,
							MessageFormat.format(
									getResources().getString(R.string.hint_sth_is_null),
									getResources().getString(R.string.hint_card_id)),
							Toast.LENGTH_SHORT).show();
				}else if(mEtCardPwd.getText().toString().length() == 0){
					Toast.makeText(
							CardBindActivity.this,
							MessageFormat.format(
									getResources().getString(R.string.hint_sth_is_null),
									getResources().getString(R.string.hint_card_id)),
							Toast.LENGTH_SHORT).show();
				}else{
					payInfo.setDoAction("UserCardBind");

					// The typed number and password are stored in payInfo and also sent as the
					// request parameters mobileNo, cardNo and cardPassword.
					payInfo.setCardId(mEtCardId.getText().toString());
					payInfo.setCardPwd(mEtCardPwd.getText().toString());

					AddHashMap("mobileNo", payInfo.getPhoneNum());
					AddHashMap("cardNo", mEtCardId.getText().toString());
					AddHashMap("cardPassword", payInfo.getCardPwd());

					startAction(getResources().getString(R.string.msg_wait_to_card_bind), false);
				}
			}
		}
	}
}
