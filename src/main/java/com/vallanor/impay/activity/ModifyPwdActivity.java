/*
 * Runs the password-change screen. Its three password fields take input from a CustomKeyBoard
 * instead of the system keyboard, and the form is checked locally before the change request is
 * sent. Touch listeners hide the system IME and open the custom keyboard. One click listener
 * handles both the form buttons and the keyboard key ids, editing whichever password field has
 * focus. handleResult branches on the action last stored in payInfo. A code reply starts a 40-step
 * countdown: a one-shot thread per second posts to myMessageHandler. Any other reply shows a
 * success dialog. A code reply must have been handled before doModifyPassword will submit.
 */
package com.vallanor.impay.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.view.CustomKeyBoard;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.text.MessageFormat;

public class ModifyPwdActivity extends BaseActivity {
	/**
	 * Message id each waitThread posts to myMessageHandler to advance the validation-code
	 * countdown by one step.
	 */
	private static final int MSG_BUTTON_COUNT_DOWN = 262;
	private EditText et_original_pwd;
	private EditText et_new_pwd;
	private EditText et_confirm_pwd;
	private EditText et_validateCode;
	private Button btn_commit;
	private Button btn_getCode;
	private Button btn_character;
	private Button btn_number;
	private Button btn_symbol;
	private LinearLayout container;
	private LayoutInflater layoutInflater;
	private PopupWindow popup;
	private ViewFlipper viewFlipper;
	
	private ButtonOnClickListener btn_clickListener = null;
	/**
	 * Most recent one-shot tick thread; a new one replaces it on every countdown step.
	 */
	private Thread waitThread = null;
	/**
	 * Countdown steps elapsed; reset to 0 when a code reply arrives, and the countdown ends when
	 * it reaches 40.
	 */
	private int mCount = 0;
	/**
	 * True while the countdown runs; both the tick thread and the handler check it, so clearing it
	 * ends the chain of ticks.
	 */
	private boolean isRunningWait = false;
	/**
	 * Set when a code-request reply is handled and not reset anywhere here; doModifyPassword will
	 * not submit until it is true.
	 */
	private boolean haveGetValidate = false;
	/**
	 * Selected custom keyboard page: 0 numbers, 1 characters, 2 symbols; passed to
	 * CustomKeyBoard.switchView.
	 */
	private int keyboardIndex = 0;
	/**
	 * Shift state; upper-cases key labels only while the character page (index 1) is selected.
	 */
	private boolean isCapital = false;
	CustomKeyBoard customKeyBoard;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_password);
		initTitle(R.string.title_modify_password);
		initNetwork();
		// One keyboard instance is shared by all three password fields.
		customKeyBoard = new CustomKeyBoard(ModifyPwdActivity.this);
		 btn_clickListener = new ButtonOnClickListener();
		et_original_pwd = (EditText) findViewById(R.id.et_original_pwd);
		et_new_pwd = (EditText) findViewById(R.id.et_new_password);
		et_confirm_pwd = (EditText) findViewById(R.id.et_confirm_password);
		et_validateCode = (EditText) findViewById(R.id.et_validate_code);
		btn_commit = (Button) findViewById(R.id.btn_ok);
		btn_commit.setOnClickListener(btn_clickListener);
		btn_getCode = (Button) findViewById(R.id.btn_get_validate_code);
		btn_getCode.setOnClickListener(btn_clickListener);
		
		// Every touch event hides the system soft keyboard. Only ACTION_UP focuses the field and
		// opens the custom keyboard. Returning false for other actions lets the EditText handle
		// them normally, while ACTION_UP is consumed here.
		et_original_pwd.setOnTouchListener(new OnTouchListener() {		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean onTouch = false;
				//隐藏键盘
				View view = getWindow().peekDecorView();
				if(view != null && view.getWindowToken() != null) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setFocusableInTouchMode(true);
					v.setFocusable(true);
					v.requestFocus();
					
					// The input type is set to TYPE_NULL while the UP event is forwarded to the
					// EditText, so it can place the cursor without bringing up the system IME. The
					// saved type is restored afterwards.
					int inputback = ((EditText) v).getInputType();
					((EditText) v).setInputType(InputType.TYPE_NULL);
					
					popup = null;
					System.gc();
					// Shift is reset only when this field is touched; the other two fields keep
					// whatever state was last set.
					isCapital = false;
					customKeyBoard.showKeyboard(et_original_pwd);
					
					((EditText) v).onTouchEvent(event);
					((EditText) v).setInputType(inputback);
					// The caret is moved to the end so that following key presses append.
					String str = et_original_pwd.getText().toString();
					et_original_pwd.setSelection(str.length());
					onTouch = true;
				}
				return onTouch;
			}
		});
		
		// Same sequence as the original-password field, except that the shift state is left
		// unchanged.
		et_new_pwd.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean onTouch = false;
				//隐藏键盘
				View view = getWindow().peekDecorView();
				if(view != null && view.getWindowToken() != null) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setFocusableInTouchMode(true);
					v.setFocusable(true);
					v.requestFocus();
					
					int inputback = ((EditText) v).getInputType();
					((EditText) v).setInputType(InputType.TYPE_NULL);
					
					popup = null;
					System.gc();
					customKeyBoard.showKeyboard(et_new_pwd);
					
					((EditText) v).onTouchEvent(event);
					((EditText) v).setInputType(inputback);
					String str = et_new_pwd.getText().toString();
					et_new_pwd.setSelection(str.length());
					onTouch = true;
				}
				return onTouch;
			}
		});
		

		// Same sequence as the new-password field, applied to the confirmation field.
		et_confirm_pwd.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean onTouch = false;
				//隐藏键盘
				View view = getWindow().peekDecorView();
				if(view != null && view.getWindowToken() != null) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				if(event.getAction() == MotionEvent.ACTION_UP) {
					v.setFocusableInTouchMode(true);
					v.setFocusable(true);
					v.requestFocus();
					
					int inputback = ((EditText) v).getInputType();
					((EditText) v).setInputType(InputType.TYPE_NULL);
					
					popup = null;
					System.gc();
					customKeyBoard.showKeyboard(et_confirm_pwd);
					
					((EditText) v).onTouchEvent(event);
					((EditText) v).setInputType(inputback);
					String str = et_confirm_pwd.getText().toString();
					et_confirm_pwd.setSelection(str.length());
					onTouch = true;
				}
				return onTouch;
			}
		});
		
		// Losing focus makes the field non-focusable, so it can only regain focus through its
		// touch listener, which makes it focusable again on ACTION_UP. Gaining focus puts the
		// caret at the end.
		et_original_pwd.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText editText = (EditText) v;
				if (!hasFocus) {
					editText.setFocusable(false);
				}else{
					editText.setSelection(editText.getText().toString().length());
				}
			}
		});
		
		et_new_pwd.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText editText = (EditText) v;
				if (!hasFocus) {
					editText.setFocusable(false);
				}else{
					editText.setSelection(editText.getText().toString().length());
				}
			}
		});
		
		et_confirm_pwd.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText editText = (EditText) v;
				if (!hasFocus) {
					editText.setFocusable(false);
				}else{
					editText.setSelection(editText.getText().toString().length());
				}
			}
		});
	}
	
	// 圆角位图
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		// First draws a filled rounded rectangle the size of the source, then draws the source
		// with SRC_IN, so only source pixels inside that shape remain and the corners stay
		// transparent. roundPx is the corner radius in pixels. For example, a 100x100 bitmap with
		// roundPx 10 keeps everything except the areas outside 10-pixel arcs at each corner.
		final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);
		// Only this colour's full alpha matters; SRC_IN keeps the source's own colours.
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Clears the new bitmap to fully transparent, so pixels outside the rounded shape end up
		// transparent.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
	
	@Override
	protected void onDestroy() {
		isRunning = false;
		btn_clickListener = null;
		super.onDestroy();
	}

	/**
	 * Checks run in a fixed order, and the first failure shows a toast and stops. The order is:
	 * original empty, new empty, new shorter than 6 characters, confirmation empty, new equal to
	 * original, new differing from confirmation, code empty, code never requested. For example, a
	 * new password "abc" reports the length error even when the confirmation is empty.
	 */
	public void doModifyPassword(){
		if(et_original_pwd.getText().toString().length()==0){
			Toast.makeText(ModifyPwdActivity.this,
					MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),getResources().getString(R.string.hint_original_password)),
					Toast.LENGTH_SHORT).show();
		}else if(et_new_pwd.getText().toString().length()==0){
			Toast.makeText(ModifyPwdActivity.this, 
					MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),getResources().getString(R.string.hint_new_password)),
					Toast.LENGTH_SHORT).show();
		}else if(et_new_pwd.getText().toString().length() < 6){
			Toast.makeText(ModifyPwdActivity.this, 
					getResources().getString(R.string.hint_new_password_lengh_error),
					Toast.LENGTH_SHORT).show();
		}else if(et_confirm_pwd.getText().toString().length()==0){
			Toast.makeText(ModifyPwdActivity.this, 
					MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),getResources().getString(R.string.hint_confirm_password)),
					Toast.LENGTH_SHORT).show();
		}else if(et_new_pwd.getText().toString().equals(et_original_pwd.getText().toString())){
			Toast.makeText(ModifyPwdActivity.this, 
					R.string.hint_password_new_the_same,
					Toast.LENGTH_SHORT).show();
		}else if(!et_new_pwd.getText().toString().equals(et_confirm_pwd.getText().toString())){
			Toast.makeText(ModifyPwdActivity.this, 
					R.string.hint_password_not_match,
					Toast.LENGTH_SHORT).show();
		}else if(et_validateCode.getText().toString().length() == 0){
			Toast.makeText(ModifyPwdActivity.this, 
					MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),getResources().getString(R.string.hint_validate_code)),
					Toast.LENGTH_SHORT).show();
		}else{
			if(!haveGetValidate){
				Toast.makeText(ModifyPwdActivity.this, 
						getResources().getString(R.string.hint_get_validate_code_first),
						Toast.LENGTH_SHORT).show();
			}else{
				// The action name is what handleResult later tests to tell this reply apart from a
				// code-request reply.
				payInfo.setDoAction("UserUpdatePwd");
				payInfo.setPwd(et_original_pwd.getText().toString());
				payInfo.setNewPwd(et_new_pwd.getText().toString());
				AddHashMap("mobileNo", payInfo.getPhoneNum());
				AddHashMap("password", payInfo.getPwd());
				AddHashMap("newPassword", payInfo.getNewPwd());
				// The typed validation code is sent under the mobileMac key.
				AddHashMap("mobileMac", et_validateCode.getText().toString());
				startAction(getResources().getString(R.string.msg_wait_to_modify_pwd), false);
			}
		}
	}
	
	/**
	 * Each instance sleeps one second and then posts one tick, but only if the countdown is still
	 * running. If it is interrupted, it prints the trace and still posts. A new instance is
	 * created for every step, so ticks never overlap.
	 */
	class waitThread implements Runnable{

		@Override
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(isRunningWait){
				myMessageHandler.sendEmptyMessage(MSG_BUTTON_COUNT_DOWN);
			}
		}
	}
	
	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
		// Branches on the action set before the request. A GetMobileMac reply disables the code
		// button and starts the countdown at step 0. Every other action is treated as a completed
		// password change, and pressing OK on the dialog finishes the activity.
		if(payInfo.getDoAction().equals("GetMobileMac")){
			haveGetValidate = true;
			btn_getCode.setEnabled(false);
			mCount = 0;
			isRunningWait = true;
			waitThread = new Thread(new waitThread());
			waitThread.start();
		}else{
			new AlertDialog.Builder(ModifyPwdActivity.this)
			.setTitle(R.string.hint_info)
			.setIcon(R.drawable.icon_success)
			.setMessage(R.string.msg_success_modify_password)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).show();
		}
	}

	/**
	 * Created without a Looper argument during activity construction, so it is bound to the main
	 * thread and can update btn_getCode directly.
	 */
	Handler myMessageHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			 switch (msg.what) {
			case MSG_BUTTON_COUNT_DOWN:
				Thread.currentThread().interrupt();
				mCount++;
				String s = "";
				if(isRunningWait){
					// Shows 40 - mCount seconds remaining. For example, mCount 1 shows "39" and
					// mCount 35 gives 5, padded to "05". At mCount 40 the button is re-enabled and
					// reset.
					if(mCount < 40){
						s = Integer.toString(40-mCount);
						// Single-digit values get a leading zero so the label keeps two digits.
						if(s.length()==1){
							s = "0";
							s += Integer.toString(40-mCount);
						}
						btn_getCode.setText(getResources().getString(R.string.msg_please_waitfor)+
								s+
								getResources().getString(R.string.msg_second));
						btn_getCode.setBackgroundResource(R.drawable.corner_auth_code_bg_a);
						// The next tick is scheduled only after this step is drawn, which gives
						// the one-second chain.
						waitThread = new Thread(new waitThread());
						waitThread.start();
					}else{
						// Countdown finished: the button text and background are restored and the
						// flag is cleared, so stray ticks are ignored.
						btn_getCode.setEnabled(true);
						btn_getCode.setText(R.string.text_get_validate_code);
						btn_getCode.setBackgroundResource(R.drawable.corner_auth_code_bg);
						isRunningWait = false;
					}
				}
				break;
			default:
				break;
				}
			  super.handleMessage(msg);
			}
	};
	/**
	 * Dispatches clicks by view id and hides the system keyboard first. Any id not matched below
	 * is treated as a key on the custom keyboard.
	 */
	class ButtonOnClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
				//隐藏键盘
				View view = getWindow().peekDecorView();
				if(view != null && view.getWindowToken() != null) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				
				// Clicks on the password fields only move each caret to the end of its text.
				if(v.getId() == R.id.et_original_pwd || v.getId() ==  R.id.et_new_password || v.getId() == R.id.et_confirm_password){
					LogUtil.printInfo("click");
					String originalPwd = et_original_pwd.getText().toString();
					et_original_pwd.setSelection(originalPwd.length());
					String newPwd = et_new_pwd.getText().toString();
					et_new_pwd.setSelection(newPwd.length());
					String confirmPwd = et_confirm_pwd.getText().toString();
					et_confirm_pwd.setSelection(confirmPwd.length());
				}else if(v.getId() ==  R.id.btn_ok){
					doModifyPassword();
				}else if(v.getId() ==  R.id.btn_get_validate_code){
					// The code request is tagged GetMobileMac for handleResult. It passes
					// UserUpdatePwd as the app type and an empty order id.
					payInfo.setDoAction("GetMobileMac");
					AddHashMap("mobileNo", payInfo.getPhoneNum());
					AddHashMap("appType", "UserUpdatePwd");
					AddHashMap("orderId", "");
					payInfo.setSysType("UserUpdatePwd");
					startAction(getResources().getString(R.string.msg_wait_to_get_code), false);
				}else if(v.getId()==R.id.btn_finish){
					// Dismisses the popup if it is showing, then drops the reference.
					if(popup!=null && popup.isShowing()){
						popup.dismiss();
					}
					popup = null;
					System.gc();
				}else if(v.getId() == R.id.btn_number){
					// Each page tab resets the other two tabs' look. It switches page and
					// highlights itself only when that page is not already selected.
					btn_character.setBackgroundResource(R.drawable.key_btn_normal);
					btn_character.setTextColor(Color.BLACK);
					btn_symbol.setBackgroundResource(R.drawable.key_btn_normal);
					btn_symbol.setTextColor(Color.BLACK);
					if(keyboardIndex!=0){
						keyboardIndex = 0;
						customKeyBoard.switchView(keyboardIndex);
						v.setBackgroundResource(R.drawable.keyboard_number);
						((Button)v).setTextColor(Color.WHITE);
					}
				}else if(v.getId() == R.id.btn_character){
					btn_number.setBackgroundResource(R.drawable.key_btn_normal);
					btn_symbol.setBackgroundResource(R.drawable.key_btn_normal);
					btn_number.setTextColor(Color.BLACK);
					btn_symbol.setTextColor(Color.BLACK);
					if(keyboardIndex!=1){
						keyboardIndex = 1;
						customKeyBoard.switchView(keyboardIndex);
						v.setBackgroundResource(R.drawable.keyboard_character);
						((Button)v).setTextColor(Color.WHITE);
					}
				}else if(v.getId() == R.id.btn_symbol){
					btn_number.setBackgroundResource(R.drawable.key_btn_normal);
					btn_character.setBackgroundResource(R.drawable.key_btn_normal);
					btn_number.setTextColor(Color.BLACK);
					btn_character.setTextColor(Color.BLACK);
					if(keyboardIndex!=2){
						keyboardIndex = 2;
						customKeyBoard.switchView(keyboardIndex);
						v.setBackgroundResource(R.drawable.keyboard_symbol);
						((Button)v).setTextColor(Color.WHITE);
					}
				}else if(v.getId() == R.id.btn_clear){
					
					// Deletes the character before the caret in the focused field; if neither of
					// the first two fields has focus, the confirmation field is used. For example,
					// "abcd" with the caret at 4 becomes "abc" with the caret at 3. With the caret
					// at 0 nothing changes.
					if(et_original_pwd.isFocused()){
						int index = et_original_pwd.getSelectionEnd();
						StringBuffer str = new StringBuffer(et_original_pwd.getText().toString());
						if(index>0){
							str = str.delete(index-1, index);
							et_original_pwd.setText(str.toString());
							et_original_pwd.setSelection(index-1);
						}
					}else if(et_new_pwd.isFocused()){
						int index = et_new_pwd.getSelectionEnd();
						StringBuffer str = new StringBuffer(et_new_pwd.getText().toString());
						if(index>0){
							str = str.delete(index-1, index);
							et_new_pwd.setText(str.toString());
							et_new_pwd.setSelection(index-1);
						}
					}else{
						int index = et_confirm_pwd.getSelectionEnd();
						StringBuffer str = new StringBuffer(et_confirm_pwd.getText().toString());
						if(index>0){
							str = str.delete(index-1, index);
							et_confirm_pwd.setText(str.toString());
							et_confirm_pwd.setSelection(index-1);
						}
					}
				}else if(v.getId() == R.id.btn_shift){
					// Toggles shift and then shows page 1; keyboardIndex itself is not changed
					// here.
					if(isCapital){
						isCapital = false;
					}else{
						isCapital = true;
					}
					customKeyBoard.switchView(1);
				}else{
					String str = null;
					
					// On the character page the key label is used, upper-cased when shift is on.
					// On the number and symbol pages the spaces are stripped from the label.
					if(keyboardIndex != 0&& keyboardIndex != 2){
						if(isCapital){
							str = ((Button)v).getText().toString().toUpperCase();
						}else{
							str = ((Button)v).getText().toString();
						}
					}else
						str =((Button)(v)).getText().toString().replaceAll(" ", "");
					// Inserts the key text at the caret and advances the caret by one. For
					// example, "ab" with the caret at 1 and key "x" gives "axb" with the caret at
					// 2.
					if(et_original_pwd.isFocused()){
						int index = et_original_pwd.getSelectionEnd();
						StringBuffer temp = new StringBuffer(et_original_pwd.getText().toString());
						temp.insert(index, str);
						str = temp.toString();
						index++;
						et_original_pwd.setText(str);
						et_original_pwd.setSelection(index);
					}else if(et_new_pwd.isFocused()){
						int index = et_new_pwd.getSelectionEnd();
						StringBuffer temp = new StringBuffer(et_new_pwd.getText().toString());
						temp.insert(index, str);
						str = temp.toString();
						index++;
						et_new_pwd.setText(str);
						et_new_pwd.setSelection(index);
					}else{
						int index = et_confirm_pwd.getSelectionEnd();
						StringBuffer temp = new StringBuffer(et_confirm_pwd.getText().toString());
						temp.insert(index, str);
						str = temp.toString();
						index++;
						et_confirm_pwd.setText(str);
						et_confirm_pwd.setSelection(index);
					}
				}
		}
	}
}
