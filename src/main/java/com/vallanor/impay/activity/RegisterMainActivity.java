/*
 * Runs a phone-number registration screen: the user enters a mobile number, requests a
 * verification code, types a password twice on an in-app popup keyboard, accepts the protocol and
 * submits. A single ButtonOnClickListener handles both the form buttons and every popup key,
 * choosing its branch by view id. Both requests are built through payInfo and AddHashMap and sent
 * with startAction. handleResult branches on the doAction stored in payInfo: a code request starts
 * a 40-tick countdown on the code button, and a registration shows a success dialog. showKeyboard
 * builds the popup, switchView swaps its key layout and clearViews tears it down, and all three
 * share popup, container, keyboardIndex and isCapital.
 */
package com.vallanor.impay.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.encoder.OrderEncoder;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.StringUtil;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.text.MessageFormat;

public class RegisterMainActivity extends BaseActivity {
	/**
	 * et_recom_num is bound to the et_contact_name view and holds an optional referrer number,
	 * which must be exactly 11 characters when it is not empty.
	 */
	private EditText et_phoneNumber, et_password,et_password_confirm,et_recom_num;
	private EditText et_validateCode;
	private Button btn_getCode, btn_commit;
	private ButtonOnClickListener btn_clickListener = null;
	/**
	 * Holds the most recent one-shot tick thread; every countdown tick replaces it with a new one.
	 */
	private Thread waitThread = null;
	/**
	 * Reset to 0 when a code-request result is handled; the code button shows 40 minus this value.
	 */
	private int mCount = 0;// 计数器
	private boolean isVisible = false;
	/**
	 * Toggled by btn_agree; commit is refused while it is false.
	 */
	private boolean isAgree = false;
	/**
	 * isRunningWait gates every countdown step. haveGetValidate becomes true once a code-request
	 * result is handled and false after a registration result, and commit requires it to be true.
	 */
	private boolean isRunningWait = false, haveGetValidate = false;
	private Button btn_agree;
	private TextView tv_agree, tv_protocol;
	private PopupWindow popup;
	private LinearLayout container;
	private ViewFlipper viewFlipper;
	private LayoutInflater layoutInflater;
	/**
	 * Selects the popup layout: 0 for digits, 1 for letters, 2 for symbols. It also decides
	 * whether isCapital and space stripping apply to typed text.
	 */
	private int keyboardIndex = 0;
	private Button btn_number, btn_character,btn_symbol;
	private boolean isCapital = false;
	/**
	 * Set true by a touch on the confirm field; set false on focus loss of either password field
	 * and by the OK or finish key.
	 */
	private boolean isShowing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_main);
		initTitle(0);
		initNetwork();
		btn_clickListener = new ButtonOnClickListener();
        
		et_phoneNumber = (EditText) findViewById(R.id.et_phoneNumber);
		et_recom_num = (EditText) findViewById(R.id.et_contact_name);
		et_password = (EditText) findViewById(R.id.et_password);
		// With no key listener and no focus, the system keyboard cannot edit this field, so text
		// only arrives through the popup key branch of the click handler.
		et_password.setKeyListener(null);
		et_password.setFocusable(false);
		et_password_confirm = (EditText) findViewById(R.id.et_password_confirm);
		et_password_confirm.setKeyListener(null);
		et_password_confirm.setFocusable(false);
		et_validateCode = (EditText) findViewById(R.id.et_validate_code);
		btn_getCode = (Button) findViewById(R.id.btn_get_validate_code);
		btn_commit = (Button) findViewById(R.id.btn_commit);
		btn_agree = (Button) findViewById(R.id.btn_agree);
		tv_protocol = (TextView) findViewById(R.id.tv_protocol);
		btn_getCode.setOnClickListener(btn_clickListener);
		btn_commit.setOnClickListener(btn_clickListener);
		btn_agree.setOnClickListener(btn_clickListener);
		tv_protocol.setOnClickListener(btn_clickListener);
		// The phone and password fields are prefilled from the intent extras "phone" and
		// "password", but only when StringUtil.isBlank rejects them.
		if(!StringUtil.isBlank(getIntent().getStringExtra("phone"))){
			et_phoneNumber.setText(getIntent().getStringExtra("phone"));
		}
		if(!StringUtil.isBlank(getIntent().getStringExtra("password"))){
			et_password.setText(getIntent().getStringExtra("password"));
		}
		// The system IME is hidden on every touch. The listener returns false for every event
		// except ACTION_UP, so those events fall through to the EditText's own handling. ACTION_UP
		// is consumed here after the field is focused and the popup is opened.
		et_password.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View view = getWindow().peekDecorView();
	    		if (view != null && view.getWindowToken() != null)
	    		{
	    		    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    		    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    		}
	    		// Together with hideSoftInputFromWindow above, this keeps the system keyboard from
	    		// appearing over the popup keyboard.
	    		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    		
				boolean flag = false;
				if(event.getAction() == MotionEvent.ACTION_UP){
					v.setFocusableInTouchMode(true);
					v.setFocusable(true);
					v.requestFocus();
					if(popup == null||!popup.isShowing()||!isShowing){
						// Any leftover popup is dismissed first, so showKeyboard builds a fresh
						// one that starts on digits in lowercase.
						clearViews();
						isCapital = false;
						showKeyboard();
						// The input type is switched to TYPE_NULL while the event is forwarded.
						// The tap still places the cursor without raising the system keyboard, and
						// the original type is restored afterwards.
						int inputback = ((EditText) v).getInputType();
						((EditText) v).setInputType(InputType.TYPE_NULL);
						// call native handler
						((EditText) v).onTouchEvent(event);
						((EditText) v).setInputType(inputback);
					}
					flag = true;
				}
				return flag;
			}
		});
		// On losing focus the field becomes unfocusable again and the popup is torn down. On
		// gaining focus the cursor moves to the end, so the next key press appends rather than
		// inserts.
		et_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText text = (EditText)v;
				if (!hasFocus) {
						et_password.setFocusable(false);
    					Log.i("keyboard", "hide");
						clearViews();
						isShowing = false;
						System.gc();
				}
				else
				{
					text.setSelection(text.getText().toString().length());
				}
			}
		});
		// Mirrors the password field's listener, except that focus is requested only when the
		// popup is opened, and isShowing is set true here.
		et_password_confirm.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View view = getWindow().peekDecorView();
	    		if (view != null && view.getWindowToken() != null)
	    		{
	    		    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    		    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    		}
	    		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    		
				boolean flag = false;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if(popup == null||!popup.isShowing()||!isShowing){
						v.setFocusableInTouchMode(true);
						v.setFocusable(true);
						v.requestFocus();
						clearViews();
						isCapital = false;
						isShowing = true;
						showKeyboard();
						int inputback = ((EditText) v).getInputType();
						((EditText) v).setInputType(InputType.TYPE_NULL);
						// call native handler
						((EditText) v).onTouchEvent(event);
						((EditText) v).setInputType(inputback);
					}
					
					flag = true;
				}
				return flag;
			}
		});
		// Same focus handling as the password field: teardown on loss, cursor to the end on gain.
		et_password_confirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText text = (EditText)v;
				if (!hasFocus) {
					et_password_confirm.setFocusable(false);
					Log.i("keyboard", "hide");
					clearViews();
					isShowing = false;
					System.gc();
				}
				else
				{
					text.setSelection(et_password_confirm.getText().toString().length());
				}
			}
		});
	}

	/**
	 * The fallback else treats any id not matched above as a character key and reads the clicked
	 * Button's text, so only Buttons should reach it.
	 */
	class ButtonOnClickListener implements View.OnClickListener {
		
		public void onClick(View v) {
			// Runs before every branch, so each click also hides the system keyboard.
			View view = getWindow().peekDecorView();
    		if (view != null && view.getWindowToken() != null)
    		{
    		    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    		    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    		}
    		if(v.getId() == R.id.et_password || v.getId() == R.id.et_password_confirm)
    		{ }
			else if (v.getId() == R.id.btn_get_validate_code) {
				// The phone is checked in this order: empty, shorter than 11 characters, first
				// character not "1". For example, "21234567890" passes the length check but fails
				// the prefix check. Numbers longer than 11 characters are accepted.
				if (et_phoneNumber.getText().toString().length() == 0) {
					Toast.makeText(
							RegisterMainActivity.this,
							MessageFormat.format(getResources().getString(
									R.string.hint_sth_is_null), getResources()
									.getString(R.string.hint_phone_number)),
							Toast.LENGTH_SHORT)
							.show();
				} else {
					if (et_phoneNumber.getText().toString().length() < 11) {
						Toast.makeText(
								RegisterMainActivity.this,
								getResources().getString(
										R.string.hint_phone_number_length_error),
								Toast.LENGTH_SHORT).show();
					} else if (!"1".equals(et_phoneNumber.getText().toString()
							.substring(0, 1))) {
						Toast.makeText(RegisterMainActivity.this,
								getResources().getString(R.string.hint_phone_number_error), Toast.LENGTH_SHORT).show();
					}else {
						// The number is stored synchronously under BINDPHONENUM in the private
						// SETTINGINFOS preferences before the request is sent.
						mSettings = getSharedPreferences("SETTINGINFOS", MODE_PRIVATE);
						mSettings.edit().putString("BINDPHONENUM",et_phoneNumber.getText().toString()).commit();
						// The "GetMobileMac" action is what makes handleResult start the countdown
						// instead of showing the success dialog.
						payInfo.setDoAction("GetMobileMac");
						payInfo.setPhoneNum(et_phoneNumber.getText().toString());
						payInfo.setPwd(et_password.getText().toString());
						AddHashMap("mobileNo", et_phoneNumber.getText()
								.toString());
						AddHashMap("appType", "UserRegister");
						payInfo.setSysType("UserRegister");
						AddHashMap("orderId", "");
						
						startAction(getResources().getString(
								R.string.msg_wait_to_get_code), false);
					}
				}
			} else if (v.getId() == R.id.btn_agree) {
				// Each press flips the agreement flag and swaps the icon to match.
				if (!isAgree) {
					isAgree = true;
					btn_agree.setBackgroundResource(R.drawable.icon_auth_success);
				} else {
					isAgree = false;
					btn_agree
							.setBackgroundResource(R.drawable.icon_auth_success_a);
				}
			} else if (v.getId() == R.id.btn_commit) {
				// Commit checks run in a fixed order, and the first failure shows a toast and
				// stops: phone empty, phone length, phone prefix, password empty, password under 6
				// characters, referrer length, confirmation empty, mismatch, code empty, protocol
				// not agreed, no code requested.
				if (et_phoneNumber.getText().toString().length() == 0) {
					Toast.makeText(
							RegisterMainActivity.this,
							MessageFormat.format(getResources().getString(
									R.string.hint_sth_is_null), getResources()
									.getString(R.string.hint_phone_number)),
							Toast.LENGTH_SHORT).show();
				} else if (et_phoneNumber.getText().toString().length() < 11) {
					Toast.makeText(RegisterMainActivity.this, getResources()
							.getString(R.string.hint_phone_number_length_error), Toast.LENGTH_SHORT).show();
				} else if (!"1".equals(et_phoneNumber.getText().toString().substring(0, 1))) {
					Toast.makeText(RegisterMainActivity.this, getResources()
							.getString(R.string.hint_phone_number_error), Toast.LENGTH_SHORT).show();
				}else if (et_password.getText().toString().length() == 0) {
					Toast.makeText(
							RegisterMainActivity.this,
							MessageFormat.format(getResources().getString(
									R.string.hint_sth_is_null), getResources()
									.getString(R.string.hint_password_register)),
							Toast.LENGTH_SHORT).show();
				} else if (et_password.getText().toString().length() < 6) {
					Toast.makeText(RegisterMainActivity.this, getResources().getString(R.string.msg_error_password_length_less_than_six), Toast.LENGTH_SHORT).show();
				} else if (!et_recom_num.getText().toString().equals("")&&et_recom_num.getText().toString().length()!=11){
					Toast.makeText(RegisterMainActivity.this, getResources().getString(R.string.hint_recommend_number_length_error), Toast.LENGTH_SHORT).show();
				}else if (et_password_confirm.getText().toString().length() == 0) {
					Toast.makeText(
							RegisterMainActivity.this,
							MessageFormat.format(getResources().getString(
									R.string.hint_sth_is_null), getResources()
									.getString(R.string.hint_password_confirm)),
							Toast.LENGTH_SHORT).show();
				} else if (!et_password.getText().toString().equals(et_password_confirm.getText().toString())) {
					Toast.makeText(RegisterMainActivity.this, getResources().getString(R.string.msg_error_password_not_match), Toast.LENGTH_SHORT).show();
				}
				else if (et_validateCode.getText().toString().length() == 0) {
					Toast.makeText(
							RegisterMainActivity.this,
							MessageFormat.format(getResources().getString(
									R.string.hint_sth_is_null), getResources()
									.getString(R.string.hint_validate_code)),
							Toast.LENGTH_SHORT).show();
				} else if (!isAgree) {
					Toast.makeText(RegisterMainActivity.this,
							R.string.msg_error_agree_protocol_first,
							Toast.LENGTH_SHORT).show();
				}
				else if (!haveGetValidate) {
					Toast.makeText(RegisterMainActivity.this,
							getResources().getString(R.string.hint_get_validate_code_first), Toast.LENGTH_SHORT).show();
				}else {
					// The "UserRegister" action sends handleResult to the success-dialog branch.
					payInfo.setDoAction("UserRegister");
					AddHashMap("mobileNo", et_phoneNumber.getText().toString());
					// The password is taken again at commit, as the user may have changed it
					// after asking for the code.
					payInfo.setPwd(et_password.getText().toString());
					AddHashMap("password", payInfo.getPwd());
					// The phone number is sent both as mobileNo and as userName; the typed code
					// goes as mobileMac.
					AddHashMap("userName", et_phoneNumber.getText().toString());
					AddHashMap("referrerMobileNo", et_recom_num.getText().toString());
					AddHashMap("mobileMac", et_validateCode.getText()
							.toString());
					startAction(
							getResources().getString(
									R.string.msg_wait_to_register), false);
				}
			} else if (v.getId() == R.id.tv_protocol) {
				// The title is passed as an int resource id under the "title" extra, not as text.
				Intent it = new Intent(RegisterMainActivity.this,
						RegisterProtocolActivity.class);
				it.putExtra("title", R.string.title_protocol);
				startActivity(it);
			}else if(v.getId()==R.id.btn_pre || v.getId()==R.id.btn_next)
			{
				// Previous and next move between the two password fields.
				(v.getId()==R.id.btn_pre ? et_password : et_password_confirm).requestFocus();
			}else if(v.getId()==R.id.btn_keyboard_ok || v.getId()==R.id.btn_finish)
			{
				// The popup is dismissed and set to null, so the next touch on a password field
				// builds a new one.
				isShowing = false;
				if (popup != null && popup.isShowing()) {
					popup.dismiss();
				}
				popup = null;
				System.gc();
			}
			else if(v.getId()==R.id.btn_number)
			{
				// The other two tabs are always un-highlighted, but only a change of index
				// rebuilds the keys and highlights this tab. The same pattern is used for the
				// letter and symbol tabs.
				btn_character.setBackgroundDrawable(null);
				btn_character.setTextColor(Color.BLACK);
				btn_symbol.setBackgroundDrawable(null);
				btn_symbol.setTextColor(Color.BLACK);
				if(keyboardIndex!=0)
				{
					keyboardIndex = 0;
					switchView(keyboardIndex);
					v.setBackgroundResource(R.drawable.change);
					((Button)v).setTextColor(Color.WHITE);
				}
			}
			
			else if(v.getId()==R.id.btn_character)
			{
				btn_number.setBackgroundDrawable(	null);
				btn_symbol.setBackgroundDrawable(null);
				btn_number.setTextColor(Color.BLACK);
				btn_symbol.setTextColor(Color.BLACK);
				if(keyboardIndex!=1)
				{
					keyboardIndex = 1;
					switchView(keyboardIndex);
					v.setBackgroundResource(R.drawable.change);
					((Button)v).setTextColor(Color.WHITE);
				}
			}
			else if(v.getId()==R.id.btn_symbol)
			{
				btn_number.setBackgroundDrawable(	null);
				btn_character.setBackgroundDrawable(null);
				btn_number.setTextColor(Color.BLACK);
				btn_character.setTextColor(Color.BLACK);
				if(keyboardIndex!=2)
				{
					keyboardIndex = 2;
					switchView(keyboardIndex);
					v.setBackgroundResource(R.drawable.change);
					((Button)v).setTextColor(Color.WHITE);
				}
			}
			else if(v.getId() == R.id.btn_clear)
			{
				// Clears the focused password field; if the password field is not focused, the
				// confirmation field is cleared.
				if(et_password.isFocused())
					et_password.setText("");
				else
					et_password_confirm.setText("");
			}
			else if(v.getId()==R.id.btn_shift)
			{
				// Shift flips case and rebuilds the letter layout. Shift is only wired in
				// switchView's letter branch, where keyboardIndex is already 1.
				if(isCapital)
					isCapital = false;
				else
					isCapital = true;
				switchView(1);
				
			}
			else {
				// Letter keys use their text, uppercased when isCapital is set, so "a" becomes
				// "A". Digit and symbol keys have all spaces removed.
				String inputString = "";
				if(keyboardIndex!=0&&keyboardIndex != 2 )
				{
					if(isCapital)
					inputString = ((Button) v).getText().toString().toUpperCase();
					else
						inputString = ((Button) v).getText().toString();
				}
				else
				{
					inputString = ((Button) v).getText().toString().replaceAll(" ", "");
				}
				// Text is inserted at the selection end, and the cursor is set one position
				// further. For example, "abc" with the cursor at 1 and key "x" becomes "axbc" with
				// the cursor at 2. When the password field lacks focus, the confirmation field
				// receives the key.
				if (et_password.isFocused()) {
					int index = et_password.getSelectionEnd();
					StringBuffer stemp = new StringBuffer(et_password.getText()
							.toString());
					inputString = stemp.insert(index, inputString).toString();
					index++;
					et_password.setText(inputString);
					et_password.setSelection(index);
				} else {
					int index = et_password_confirm.getSelectionEnd();
					StringBuffer stemp = new StringBuffer(et_password_confirm
							.getText().toString());
					inputString = stemp.insert(index, inputString).toString();
					index++;
					et_password_confirm.setText(inputString);
					et_password_confirm.setSelection(index);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		clear();
		// Clearing this flag stops the countdown, because both the tick runnable and the handler
		// check it before going on.
		isRunningWait = false;
		btn_clickListener = null;
		super.onDestroy();
	}

	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
		if (payInfo.getDoAction().equals("GetMobileMac")) {
			// Marks the code as requested, disables the button and resets the counter, then starts
			// the first one-second tick.
			haveGetValidate = true;
			btn_getCode.setEnabled(false);
			mCount = 0;
			isRunningWait = true;
			waitThread = new Thread(new waitThread());
			waitThread.start();
		}
		else {
			// On OK, the launching intent is returned with RESULT_OK and isLogin set to false, and
			// the screen finishes.
			new AlertDialog.Builder(this).setTitle(R.string.hint_info)
					.setIcon(R.drawable.icon_success)
					.setMessage(R.string.msg_success_wallet_register)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent it = getIntent();
							it.putExtra("isLogin", false);
							setResult(RESULT_OK, it);
							finish();
						}
					}).show();
			// Cleared so that a further commit needs a new code request first.
			haveGetValidate = false;
		}
	}

	/**
	 * Each run sleeps about one second and then, if the countdown is still active, posts message
	 * 262. The handler starts the next thread, so the countdown advances one tick per thread.
	 */
	class waitThread implements Runnable {

		public void run() {
			try {
				Thread.sleep(1000);// 通过线程的休眠1s，来简单实现1s更新一次
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (isRunningWait) {
				// Posting to the handler moves the button update onto the thread that owns the
				// handler's looper instead of this worker thread.
				myMessageHandler.sendEmptyMessage(262);
			}
		}
	}

	/**
	 * Each 262 message advances mCount. Below 40 it shows the remaining seconds and schedules
	 * another tick; at 40 it restores the button and stops.
	 */
	Handler myMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 262:
				Thread.currentThread().interrupt();
				mCount++;
				if (isRunningWait) {
					if (mCount < 40) {
						// Remaining seconds are zero-padded to two digits: mCount 35 gives "05",
						// and mCount 1 gives "39". The label is msg_please_waitfor, then the
						// count, then msg_second.
						String countStr = Integer.toString(40 - mCount);
						if (countStr.length() == 1) {
							countStr = "0";
							countStr += Integer.toString(40 - mCount);
						}
						btn_getCode.setText(getResources().getString(
								R.string.msg_please_waitfor)
								+ countStr
								+ getResources().getString(
										R.string.msg_second));
						btn_getCode
								.setBackgroundResource(R.drawable.corner_auth_code_bg_a);
						waitThread = new Thread(new waitThread());
						waitThread.start();
					}
					 else {
						// After the 40th tick the button is enabled again with its original text
						// and background.
						btn_getCode.setEnabled(true);
						btn_getCode.setText(R.string.text_get_validate_code);
						btn_getCode
								.setBackgroundResource(R.drawable.corner_auth_code_bg);
						isRunningWait = false;
					}
				}
				
				break;

			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Builds the popup only when none is showing, always starting on the digit layout. Its control
	 * buttons are wired to the shared listener, and the first digit keys are placed into the
	 * llkeyboard container.
	 */
	void showKeyboard()
	{
		
		if (popup == null||!popup.isShowing()) {
			keyboardIndex = 0;
			layoutInflater = getLayoutInflater();
			View popView = layoutInflater.inflate(R.layout.popwindow_keyboard, null);
			// The popup is created focusable at FILL_PARENT size. It is then set to full width and
			// content height and shown against the bottom of relativeLayout1.
			popup = new PopupWindow(popView, ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT, true);
			viewFlipper = (ViewFlipper)popView.findViewById(R.id.viewFlipper1);
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.drawable.animation_in_from_bottom));
			// The flip interval is 600000 ms, that is ten minutes between flips.
			viewFlipper.setFlipInterval(600000);
			popup.setFocusable(true);
			popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popup.setBackgroundDrawable(new BitmapDrawable());
			popup.showAtLocation((View) findViewById(R.id.relativeLayout1), Gravity.BOTTOM,
					0, 0);
			viewFlipper.startFlipping();
			Button btn_pre = (Button)popView.findViewById(R.id.btn_pre);
			btn_pre.setOnClickListener(btn_clickListener);
			Button btn_item_next = (Button)popView.findViewById(R.id.btn_next);
			btn_item_next.setOnClickListener(btn_clickListener);
			Button btn_finish = (Button)popView.findViewById(R.id.btn_finish);
			btn_finish.setOnClickListener(btn_clickListener);
			btn_number = (Button)popView.findViewById(R.id.btn_number);
			btn_number.setOnClickListener(btn_clickListener);
			btn_character = (Button)popView.findViewById(R.id.btn_character);
			btn_character.setOnClickListener(btn_clickListener);
			btn_symbol = (Button)popView.findViewById(R.id.btn_symbol);
			btn_symbol.setOnClickListener(btn_clickListener);
			View btn_ok = popView.findViewById(R.id.btn_keyboard_ok);
			btn_ok.setOnClickListener(btn_clickListener);
			View keyboardsView = getLayoutInflater().inflate(R.layout.keyboard_digitals,null);
			// The digit labels come from reOrder(), whose array must hold at least 10 entries.
			// Entry i sets both the text and the tag of btn_digital(i+1).
			OrderEncoder encoder = new OrderEncoder();
			int[] digital = encoder.reOrder();
			Button btn_clear = (Button)keyboardsView.findViewById(R.id.btn_clear);
			btn_clear.setOnClickListener(btn_clickListener);
			for (int i = 0; i < 10; i++) {
				// Key ids are looked up by name at run time: i=0 gives "btn_digital1" and i=9
				// gives "btn_digital10".
				String btnStr = MessageFormat.format("btn_digital{0}",
						Integer.toString(i + 1));
				int id = getResources().getIdentifier(btnStr, "id",
						getPackageName());
				Button btn_digital = (Button)keyboardsView.findViewById(id);
				btn_digital.setText(Integer.toString(digital[i]));
				btn_digital.setTag(digital[i]);
				btn_digital.setOnClickListener(btn_clickListener);
			}
			
			// switchView later empties this container and adds the replacement layout.
			container = (LinearLayout) popView.findViewById(R.id.llkeyboard);
			container.addView(keyboardsView);
		}
	}
	/**
	 * Empties the container and inflates one layout: 0 rebuilds the digits with a fresh reOrder()
	 * array, 1 shows lower or upper case letters per isCapital, and any other value shows symbols.
	 * The container must be non-null, so this only works between showKeyboard and clearViews.
	 */
	void switchView(int index)
	{
		container.removeAllViews();
		if(index==0){
			View keyboardsView = getLayoutInflater().inflate(R.layout.keyboard_digitals,null);
			OrderEncoder encoder = new OrderEncoder();
			int[] digital = encoder.reOrder();
			Button btn_clear = (Button)keyboardsView.findViewById(R.id.btn_clear);
			btn_clear.setOnClickListener(btn_clickListener);
			for (int i = 0; i < 10; i++) {
				String btnStr = MessageFormat.format("btn_digital{0}",
						Integer.toString(i + 1));
				int id = getResources().getIdentifier(btnStr, "id",
						getPackageName());
				Button btn_digital = (Button)keyboardsView.findViewById(id);
				btn_digital.setText(Integer.toString(digital[i]));
				btn_digital.setTag(digital[i]);
				btn_digital.setOnClickListener(btn_clickListener);
			}
			container.addView(keyboardsView);
		}
		else if(index==1)
		{
			View keyboardsView;
			if(isCapital)
				keyboardsView = getLayoutInflater().inflate(
					R.layout.keyboard_character_capital, null);
			else			
				keyboardsView = getLayoutInflater().inflate(
					R.layout.keyboard_character, null);
			Button btn_clear = (Button)keyboardsView.findViewById(R.id.btn_clear);
			btn_clear.setOnClickListener(btn_clickListener);
			Button btn_shift = (Button)keyboardsView.findViewById(R.id.btn_shift);
			btn_shift.setOnClickListener(btn_clickListener);
			for (int i = 0; i < 26; i++) {
				String btnStr = MessageFormat.format("btn_character{0}",
						Integer.toString(i + 1));
				int id = getResources().getIdentifier(btnStr, "id", getPackageName());
				Button btn_character = (Button)keyboardsView.findViewById(id);
				// The 26 letter keys get the tags 65 through 90: i=0 gives 65 and i=25 gives 90.
				btn_character.setTag(i+65);
				btn_character.setOnClickListener(btn_clickListener);
			}
			container.addView(keyboardsView);
		}
		else
		{
			View keyboardsView = getLayoutInflater().inflate(
					R.layout.keyboard_symbol, null);
			Button btn_clear = (Button)keyboardsView.findViewById(R.id.btn_clear);
			btn_clear.setOnClickListener(btn_clickListener);
			for (int i = 0; i < 10; i++) {
				String btnStr = MessageFormat.format("btn_symbol{0}",
						Integer.toString(i+1));
				int id = getResources().getIdentifier(btnStr, "id", getPackageName());
				Button btn_symbol = (Button)keyboardsView.findViewById(id);
				// The ten symbol keys get the tags 0 through 9 in id order.
				btn_symbol.setTag(i);
				btn_symbol.setOnClickListener(btn_clickListener);
			}
			container.addView(keyboardsView);
		}
	}
	/**
	 * Empties the key container, drops the references to the container, flipper and two tab
	 * buttons, and dismisses the popup. After this, switchView cannot run until showKeyboard
	 * rebuilds the container.
	 */
	private void clearViews()
	{
		if (container!=null) {
			container.removeAllViews();
		}
		container = null;
		btn_character = null;
		btn_symbol = null;
		viewFlipper = null;
		if(popup!=null && popup.isShowing())
			popup.dismiss();
		popup = null;
		System.gc();
	}
}
