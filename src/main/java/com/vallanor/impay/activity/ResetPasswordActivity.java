/*
 * Lets the user set a new password after a password-recovery step, using a popup on-screen
 * keyboard instead of the system one. onCreate reads the phone, identity, realName and mobileMac
 * extras, wires both password fields and redraws three strength bars whenever the new password
 * changes. Touching either field opens the popup through showKeyboard, and ButtonOnClickListener
 * handles every key, tab, clear, shift, close and OK press, editing whichever field has focus. The
 * popup, container, keyboardIndex and isCapital fields are shared by showKeyboard, switchView and
 * the listener, and switchView needs the container that showKeyboard assigns. OK validates both
 * fields and sends a "RetrievePassword" request, and handleResult confirms success, stores the
 * phone number and finishes with result code 128.
 */
package com.vallanor.impay.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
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
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.utils.StringUtils;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.net.URLEncoder;
import java.text.MessageFormat;

public class ResetPasswordActivity extends BaseActivity {

	/**
	 * Strength levels returned by verifyPassword and compared in the strength TextWatcher.
	 */
	public static int	PASSWORD_WEAK	= 0;	// 弱
	public static int	PASSWORD_MIDDLE	= 1;	// 中
	public static int	PASSWORD_STRONG	= 2;	// 强

	private EditText etNewPwd;
	private EditText etConfirmPwd;
	private Button btnOK;
	private String phone = "";	// 手机号
	private String identity = "";	// 身份证号
	private String realName = "";
	private String mobileMac = "";
	private TextView tvWeak;
	private TextView tvMiddle;
	private TextView tvStrong;

	// 键盘
	private PopupWindow popup;
	// 按钮单击事件
	private ButtonOnClickListener btn_clickListener;
	/**
	 * Tab buttons of the popup, kept as fields so a tab press can reset the other two tabs' look.
	 */
	private Button btn_number;
	private Button btn_character;
	private Button btn_symbol;
	private ViewFlipper viewFlipper;
	private LayoutInflater layoutInflater;
	/**
	 * Holder inside the popup that shows the current key layout; assigned in showKeyboard and
	 * emptied and refilled by switchView.
	 */
	private LinearLayout container;
	// 键盘布局索引
	private int keyboardIndex = 0;
	// 是否大写字母
	private boolean isCapital = false;

	/**
	 * Sets up the screen; the intent extras read here are sent unchanged as request parameters
	 * when OK passes validation.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reset_password);

		btn_clickListener = new ButtonOnClickListener();

		initTitle(R.string.text_find_password);
		initNetwork();

		phone = getIntent().getStringExtra("phone");
		identity = getIntent().getStringExtra("identity");
		realName = getIntent().getStringExtra("realName");
		mobileMac = getIntent().getStringExtra("mobileMac");

		tvWeak = (TextView) findViewById(R.id.tv_weak);
		tvMiddle = (TextView) findViewById(R.id.tv_middle);
		// Only the weak bar keeps its layout colour at start, matching the level an empty password
		// gets.
		tvMiddle.setBackgroundColor(getResources().getColor(R.color.PASSWORD_DISABLE));
		tvStrong = (TextView) findViewById(R.id.tv_strong);
		tvStrong.setBackgroundColor(getResources().getColor(R.color.PASSWORD_DISABLE));

		etNewPwd = (EditText) findViewById(R.id.et_new_password);
		etConfirmPwd = (EditText) findViewById(R.id.et_confirm_password);
		btnOK = (Button) findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(btn_clickListener);
		etNewPwd.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// Recomputes strength from the whole new-password text after every edit and lights
			// exactly one bar, e.g. "abc123" gives MIDDLE, so only the middle bar is coloured.
			public void afterTextChanged(Editable s) {
				int type = verifyPassword();
				LogUtil.printInfo(Integer.toString(type));
				if (type == PASSWORD_WEAK) {
					tvWeak.setBackgroundColor(getResources().getColor(R.color.PASSWORD_WEAK));
					tvMiddle.setBackgroundColor(getResources().getColor(R.color.PASSWORD_DISABLE));
					tvStrong.setBackgroundColor(getResources().getColor(R.color.PASSWORD_DISABLE));
				} else if (type == PASSWORD_MIDDLE) {
					tvWeak.setBackgroundColor(getResources().getColor(R.color.PASSWORD_DISABLE));
					tvMiddle.setBackgroundColor(getResources().getColor(R.color.PASSWORD_MIDDLE));
					tvStrong.setBackgroundColor(getResources().getColor(R.color.PASSWORD_DISABLE));
				} else {
					tvWeak.setBackgroundColor(getResources().getColor(R.color.PASSWORD_DISABLE));
					tvMiddle.setBackgroundColor(getResources().getColor(R.color.PASSWORD_DISABLE));
					tvStrong.setBackgroundColor(getResources().getColor(R.color.PASSWORD_STRONG));
				}
			}
		});

		// 打开软键盘时，禁用系统软键盘
		etNewPwd.setOnTouchListener(new OnTouchListener() {

			// Only ACTION_UP opens the keyboard and consumes the event; returning false for other
			// actions leaves them to the field's normal handling.
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// The original input type is saved so it can be restored after the touch is
					// forwarded with TYPE_NULL set.
					int inType = ((EditText) v).getInputType();
					((EditText) v).setInputType(InputType.TYPE_NULL);
					popup = null;
					System.gc();
					showKeyboard();
					((EditText) v).onTouchEvent(event);
					((EditText) v).setInputType(inType);
					// Puts the cursor at the end of the text, so typed keys append unless the
					// cursor is moved.
					int position = etNewPwd.getText().toString().length();
					etNewPwd.setSelection(position);
					return true;
				}
				return false;
			}
		});

		etConfirmPwd.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					int inType = ((EditText) v).getInputType();
					((EditText) v).setInputType(InputType.TYPE_NULL);
					popup = null;
					System.gc();
					showKeyboard();
					((EditText) v).onTouchEvent(event);
					((EditText) v).setInputType(inType);
					int position = etConfirmPwd.getText().toString().length();
					etConfirmPwd.setSelection(position);
					return true;
				}
				return false;
			}
		});

		etNewPwd.setOnFocusChangeListener(new OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				EditText et = (EditText) v;
			}
		});
		etConfirmPwd.setOnFocusChangeListener(new OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				EditText et = (EditText) v;
			}
		});
	}

	/**
	 * 切换界面
	 * 
	 * @param aIndex
	 *            要切换显示的键盘布局索引
	 */
	void switchView(int aIndex) {
		// Replaces the key layout in container by index: 0 digits, 1 letters (capital or lower
		// layout chosen by isCapital), any other value symbols; every layout's clear key goes to
		// the shared listener.
		container.removeAllViews();// 删除所有的view

		if (aIndex == 0)// 数字键盘
		{
			View keyboardsView = getLayoutInflater().inflate(R.layout.keyboard_digitals, null);
			OrderEncoder oe = new OrderEncoder();
			// Button btn_digital(i+1) shows and is tagged with ds[i], so the order
			// OrderEncoder.reOrder returns decides which digit sits on which key; ds needs at
			// least ten entries.
			int[] ds = oe.reOrder();
			Button btnClear = (Button) keyboardsView.findViewById(R.id.btn_clear);
			btnClear.setOnClickListener(btn_clickListener);
			for (int i = 0; i < 10; i++) {
				// Key ids are looked up by name, so the layout must define btn_digital1 to
				// btn_digital10, or findViewById returns null for a missing one.
				String btnStr = MessageFormat.format("btn_digital{0}", Integer.toString(i + 1));
				int id = this.getResources().getIdentifier(btnStr, "id", this.getPackageName());
				Button btnDigital = (Button) keyboardsView.findViewById(id);
				btnDigital.setText(Integer.toString(ds[i]));
				btnDigital.setTag(ds[i]);
				btnDigital.setOnClickListener(btn_clickListener);
			}
			container.addView(keyboardsView);
		}
		else if (aIndex == 1)// 字母键盘
		{
			View keyboardsView;
			if (isCapital)// 大写状态，装入大写键盘
			{
				keyboardsView = getLayoutInflater().inflate(R.layout.keyboard_character_capital, null);
			}
			else
			{
				keyboardsView = getLayoutInflater().inflate(R.layout.keyboard_character, null);
			}
			Button btnClear = (Button) keyboardsView.findViewById(R.id.btn_clear);
			btnClear.setOnClickListener(btn_clickListener);
			Button btnShift = (Button) keyboardsView.findViewById(R.id.btn_shift);
			btnShift.setOnClickListener(btn_clickListener);
			for (int i = 0; i < 26; i++) {
				String btnStr = MessageFormat.format("btn_character{0}", Integer.toString(i + 1));
				int id = this.getResources().getIdentifier(btnStr, "id", this.getPackageName());
				Button btnCharacter = (Button) keyboardsView.findViewById(id);
				// Tags run from 65 on btn_character1 to 90 on btn_character26, the ASCII codes of
				// 'A' to 'Z'.
				btnCharacter.setTag(65 + i);
				btnCharacter.setOnClickListener(btn_clickListener);
			}
			container.addView(keyboardsView);
		}
		else
		// 符号键盘
		{
			View keyboardsView = getLayoutInflater().inflate(R.layout.keyboard_symbol, null);
			Button btnClear = (Button) keyboardsView.findViewById(R.id.btn_clear);
			btnClear.setOnClickListener(btn_clickListener);
			for (int i = 0; i < 10; i++) {
				String btnStr = MessageFormat.format("btn_symbol{0}", Integer.toString(i + 1));
				int id = this.getResources().getIdentifier(btnStr, "id", this.getPackageName());
				Button btnSymbol = (Button) keyboardsView.findViewById(id);
				// Symbol keys are tagged with their position 0 to 9; the typed text comes from the
				// button label, not the tag.
				btnSymbol.setTag(i);
				btnSymbol.setOnClickListener(btn_clickListener);
			}
			container.addView(keyboardsView);
		}
	}

	/**
	 * Runs when the request started by OK comes back; only the dialog's OK button saves state and
	 * closes the screen.
	 */
	@Override
	protected void handleResult(EpaymentXMLData aData) {
		new AlertDialog.Builder(this).setTitle(R.string.hint_info).setIcon(R.drawable.icon_success)
				.setMessage(R.string.msg_success_find_password).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Stores the phone number under BINDPHONENUM in the private SETTINGINFOS
						// preferences before returning result code 128 to the caller.
						SharedPreferences mSettings = getSharedPreferences("SETTINGINFOS", MODE_PRIVATE);
						mSettings.edit().putString("BINDPHONENUM", phone).commit();

						setResult(128);
						finish();
					}
				}).show();
	}

	// 验证密码难度(0弱1中2强)
	private int verifyPassword() {
		String password = etNewPwd.getText().toString();

		if (StringUtils.isBlank(password)) {
			return PASSWORD_WEAK;
		}

		char pwdChar[] = password.toCharArray();

		int typeCount = 0;
		int typeDigital = 0;
		int typeCharacter = 0;
		int typeCapitalCharacter = 0;
		int other = 0;
		// Counts characters per ASCII range: 48-57 digits, 65-90 capitals, 97-122 small letters,
		// all else other.
		for (int i = 0; i < password.length(); i++) {
			int ci = pwdChar[i];
			if (ci >= 48 && ci <= 57)
				typeDigital++;
			else if (ci >= 65 && ci <= 90)
				typeCapitalCharacter++;
			else if (ci >= 97 && ci <= 122)
				typeCharacter++;
			else
				other++;
		}

		if (typeDigital > 0)
			typeCount++;
		if (typeCapitalCharacter > 0)
			typeCount++;
		if (typeCharacter > 0)
			typeCount++;
		if (other > 0)
			typeCount++;

		// The level comes from how many of the four classes appear, not from length: "abcdef" is
		// WEAK, "Abc123" MIDDLE, "Abc12!" STRONG.
		if (typeCount <= 1)
			return PASSWORD_WEAK;
		else if (typeCount == 2)
			return PASSWORD_MIDDLE;
		else
			return PASSWORD_STRONG;
	}

	/**
	 * 显示键盘
	 * */
	void showKeyboard() {
		// Dismisses a popup that is still showing before a new one is built.
		if (popup != null && popup.isShowing())
		{
			popup.dismiss();
		}

		// Reset to 0 because the popup always opens on the digit layout, so the tab handlers
		// compare against the right index.
		keyboardIndex = 0;// 界面索引：在切换时有用
		layoutInflater = getLayoutInflater();

		View popView = layoutInflater.inflate(R.layout.popwindow_keyboard, null);
		// The popup is focusable and full width but only as tall as its content, and is shown at
		// the bottom of linearLayout1.
		popup = new PopupWindow(popView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);

		viewFlipper = (ViewFlipper) popView.findViewById(R.id.viewFlipper1);
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.drawable.animation_in_from_bottom));
		viewFlipper.setFlipInterval(600000);

		popup.setFocusable(true);
		popup.setWidth(LayoutParams.FILL_PARENT);
		popup.setHeight(LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(new BitmapDrawable());
		// 让键盘显示在布局的底部
		popup.showAtLocation((View) findViewById(R.id.linearLayout1), Gravity.BOTTOM, 0, 0);
		viewFlipper.startFlipping();

		Button btnPre = (Button) popView.findViewById(R.id.btn_pre);
		btnPre.setOnClickListener(btn_clickListener);
		Button btnNext = (Button) popView.findViewById(R.id.btn_next);
		btnNext.setOnClickListener(btn_clickListener);
		Button btnFinish = (Button) popView.findViewById(R.id.btn_finish);
		btnFinish.setOnClickListener(btn_clickListener);

		btn_number = (Button) popView.findViewById(R.id.btn_number);
		btn_number.setOnClickListener(btn_clickListener);
		btn_character = (Button) popView.findViewById(R.id.btn_character);
		btn_character.setOnClickListener(btn_clickListener);
		btn_symbol = (Button) popView.findViewById(R.id.btn_symbol);
		btn_symbol.setOnClickListener(btn_clickListener);

		Button btnOK = (Button) popView.findViewById(R.id.btn_keyboard_ok);
		btnOK.setOnClickListener(btn_clickListener);

		// 数字键盘
		View keyboardsView = getLayoutInflater().inflate(R.layout.keyboard_digitals, null);
		// Builds the same digit layout as switchView(0); it cannot call switchView here because
		// container is only assigned after this.
		OrderEncoder oe = new OrderEncoder();
		int[] ds = oe.reOrder();
		Button btnClear = (Button) keyboardsView.findViewById(R.id.btn_clear);
		btnClear.setOnClickListener(btn_clickListener);
		for (int i = 0; i < 10; i++) {
			String btnStr = MessageFormat.format("btn_digital{0}", Integer.toString(i + 1));
			int id = this.getResources().getIdentifier(btnStr, "id", this.getPackageName());
			Button btnDigital = (Button) keyboardsView.findViewById(id);
			btnDigital.setText(Integer.toString(ds[i]));
			btnDigital.setTag(ds[i]);
			btnDigital.setOnClickListener(btn_clickListener);
		}

		// From here on switchView can swap layouts in this container.
		container = (LinearLayout) popView.findViewById(R.id.llkeyboard);
		container.addView(keyboardsView);
	}

	/**
	 * One instance handles every button of the screen and the popup, branching on the view id; any
	 * id not matched below is treated as a character key.
	 */
	class ButtonOnClickListener implements OnClickListener {

		public void onClick(View v) {
			// Hides the system input method first whenever the decor view has a window token.
			View view = ResetPasswordActivity.this.getWindow().peekDecorView();

			if (view != null && view.getWindowToken() != null) {
				InputMethodManager imm = (InputMethodManager) ResetPasswordActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}

			// Checks run in order, each showing one toast and stopping: new empty, new shorter
			// than six characters, confirm empty, the two differing.
			if (v.getId() == R.id.btn_ok || v.getId() == R.id.btn_keyboard_ok)// ok
			{
				if (etNewPwd.getText().toString().length() == 0) {
					Toast.makeText(
							ResetPasswordActivity.this,
							MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),
									getResources().getString(R.string.hint_new_password)), Toast.LENGTH_SHORT).show();
				}
				else if (etNewPwd.getText().toString().length() < 6) {
					Toast.makeText(ResetPasswordActivity.this,
							getResources().getString(R.string.msg_error_password_length_less_than_six),
							Toast.LENGTH_SHORT).show();
				}
				else if (etConfirmPwd.getText().toString().length() == 0) {
					Toast.makeText(
							ResetPasswordActivity.this,
							MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),
									getResources().getString(R.string.hint_confirm_password)), Toast.LENGTH_SHORT)
							.show();
				}
				else if (etNewPwd.getText().toString().equals(etConfirmPwd.getText().toString()) == false) {
					Toast.makeText(ResetPasswordActivity.this, R.string.hint_password_not_match, Toast.LENGTH_SHORT)
							.show();
				}
				else {
					// Fills the inherited payInfo and request map, then startAction sends the
					// request with the wait message; handleResult runs on its reply.
					try {
						payInfo.setDoAction("RetrievePassword");
						payInfo.setNewPwd(etNewPwd.getText().toString());
						AddHashMap("mobileNo", phone);
						// realName is URL-encoded as UTF-8, while the other values are added as
						// they stand.
						AddHashMap("realName", URLEncoder.encode(realName, "UTF-8"));
						AddHashMap("certType", "01");
						AddHashMap("certPid", identity);
						AddHashMap("newPassword", payInfo.getNewPwd());
						AddHashMap("mobileMac", mobileMac);
						startAction(getResources().getString(R.string.msg_wait_to_find_password), false);
					} catch (Exception e) {
					}
				}
			}
			else if (v.getId() == R.id.btn_finish) {
				// Closes the popup; the fields keep their text.
				if (popup != null && popup.isShowing()) {
					popup.dismiss();
				}
				popup = null;
				System.gc();
			}
			else if (v.getId() == R.id.btn_number) {
				// The other two tabs are reset on every press, but the layout switches and this
				// tab is highlighted only when the index changes.
				btn_character.setBackgroundDrawable(null);
				btn_character.setTextColor(Color.BLACK);
				btn_symbol.setBackgroundDrawable(null);
				btn_symbol.setTextColor(Color.BLACK);

				if (keyboardIndex != 0) {
					keyboardIndex = 0;
					switchView(keyboardIndex);

					v.setBackgroundResource(R.drawable.change);
					((Button) v).setTextColor(Color.WHITE);
				}
			}
			else if (v.getId() == R.id.btn_character) {
				btn_number.setBackgroundDrawable(null);
				btn_symbol.setBackgroundDrawable(null);
				btn_number.setTextColor(Color.BLACK);
				btn_symbol.setTextColor(Color.BLACK);

				if (keyboardIndex != 1) {
					keyboardIndex = 1;
					switchView(keyboardIndex);

					v.setBackgroundResource(R.drawable.change);
					((Button) v).setTextColor(Color.WHITE);
				}
			}
			else if (v.getId() == R.id.btn_symbol) {
				btn_number.setBackgroundDrawable(null);
				btn_character.setBackgroundDrawable(null);
				btn_number.setTextColor(Color.BLACK);
				btn_character.setTextColor(Color.BLACK);

				if (keyboardIndex != 2) {
					keyboardIndex = 2;
					switchView(keyboardIndex);

					v.setBackgroundResource(R.drawable.change);
					((Button) v).setTextColor(Color.WHITE);
				}
			}
			else if (v.getId() == R.id.btn_clear) {
				// Clears the whole focused field, or the confirm field whenever the new-password
				// field lacks focus.
				if (etNewPwd.isFocused()) {
					etNewPwd.setText("");
				}
				else {
					etConfirmPwd.setText("");
				}
			}
			else if (v.getId() == R.id.btn_shift) {
				// Toggles case and reloads the letter layout; keyboardIndex stays 1, so no tab
				// state changes.
				if (isCapital)
					isCapital = false;
				else
					isCapital = true;

				switchView(1);
			}
			else {
				String s;
				// Spaces are removed from digit and symbol labels; letter labels are uppercased
				// only while isCapital is set.
				if (keyboardIndex == 0 || keyboardIndex == 2)// 数字、符号键盘
				{
					s = ((Button) v).getText().toString().replaceAll(" ", "");
				}
				else
				{
					if (isCapital)
						s = ((Button) v).getText().toString().toUpperCase();
					else
						s = ((Button) v).getText().toString();
				}

				if (etNewPwd.isFocused())// 新密码
				{
					// Inserts the key text at the cursor of the focused field, e.g. "ab|c" plus
					// "1" gives "ab1c".
					int index = etNewPwd.getSelectionEnd();
					StringBuffer sbNew = new StringBuffer(etNewPwd.getText().toString());
					s = sbNew.insert(index, s).toString();

					// The cursor is moved one place past the insertion point, e.g. from 2 to 3 in
					// "ab1c".
					index = index + 1;

					etNewPwd.setText(s);
					etNewPwd.setSelection(index);
				}
				else
				{
					int index = etConfirmPwd.getSelectionEnd();
					StringBuffer sbNew = new StringBuffer(etConfirmPwd.getText().toString());
					s = sbNew.insert(index, s).toString();

					index = index + 1;

					etConfirmPwd.setText(s);
					etConfirmPwd.setSelection(index);
				}
			}
		}
	}
}
