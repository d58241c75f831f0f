/*
 * Runs the login screen. It lists, in a Gallery, the phone numbers that have stored head images,
 * and it fills the phone field from saved settings. It drives a custom on-screen keyboard for the
 * password field in place of the system input method. doLogin checks both fields, stores the bound
 * number and starts a "UserLogin" request through BaseActivity. handleResult then records the
 * account fields, remembers the number, returns RESULT_OK with an isLogin extra, and starts a
 * "GetPublicNotice" request whose reply is merged with the notices stored for that phone number.
 */
package com.vallanor.impay.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.data.NoticeInfo;
import com.vallanor.impay.protocol.NoticeResponse;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.utils.StringUtil;
import com.vallanor.impay.utils.StringUtils;
import com.vallanor.impay.utils.ToolsUtil;
import com.vallanor.impay.view.CustomKeyBoard;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	private Gallery gallery_head;
	private ImageView iv_sd_no_pic;
	private Button btn_history, btn_remember, btn_login;
	private LinearLayout container;
	public EditText et_phoneNumber, et_password;
	private TextView tv_find_password,tv_register;
	GalleryAdapter galleryAdapter;
	/**
	 * Phone numbers that have a stored head image, as returned by ToolsUtil.getFileNumByPath;
	 * gallery positions index into this array. It stays null if that call threw on creation, and
	 * it is reloaded after a head is deleted.
	 */
	private String[] numberList;
	CustomKeyBoard customKeyBoard;
	/**
	 * Rebuilt by loadUserList from member1 to member5; the history dialog's click handler reads it
	 * by index, so its order matches the dialog items.
	 */
	private ArrayList<String> usrList = new ArrayList<String>();
	private ButtonOnClickListener listener_btn = null;
	/**
	 * Starts true; the first time a history entry other than the first is chosen, the password is
	 * cleared and this becomes false, so later choices leave the password alone.
	 */
	private boolean isRemember = true;
	/**
	 * The isLogin setting as it stood when the screen was created, captured before onCreate resets
	 * it; handleResult uses it to decide quit_funtion.
	 */
	private boolean isAlReadyLogin = false;
	/**
	 * The bound phone number at creation time, compared in handleResult with the number that
	 * actually logs in.
	 */
	private String olderPhoneNumber = "";

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// When the hardware keyboard is reported hidden, the custom password keyboard is hidden as
		// well.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			LogUtil.printError("onConfigurationChanged show");
			customKeyBoard.hideKeyboard();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		initTitle(0);
		initNetwork();
		listener_btn = new ButtonOnClickListener();

		// isLogin is read and then cleared to false, so it becomes true again only when
		// handleResult receives a reply.
		isAlReadyLogin = mSettings.getBoolean("isLogin", false);
		olderPhoneNumber = mSettings.getString("BINDPHONENUM", "");
		mSettings.edit().putBoolean("isLogin", false).commit();
		try {
			// If this throws, numberList stays null; the adapter is then not attached and the
			// no-picture image is shown further down.
			numberList = ToolsUtil.getFileNumByPath();
			for (int i = 0; i < numberList.length; i++) {
				LogUtil.printError("numberList====>" + numberList[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		gallery_head = (Gallery) findViewById(R.id.gallery_head);

		galleryAdapter = new GalleryAdapter();
		if (numberList != null) {

			gallery_head.setAdapter(galleryAdapter);

		}

		et_phoneNumber = (EditText) findViewById(R.id.et_phonenum);
		et_password = (EditText) findViewById(R.id.et_pwd);
		customKeyBoard = new CustomKeyBoard(this);

		iv_sd_no_pic = (ImageView) findViewById(R.id.iv_sd_no_pic);

		tv_find_password = (TextView) findViewById(R.id.tv_find_password);
		tv_find_password.setOnClickListener(listener_btn);

		btn_remember = (Button) findViewById(R.id.btn_remember);
		btn_remember.setOnClickListener(listener_btn);

		tv_register = (TextView) findViewById(R.id.tv_register);
		tv_register.setOnClickListener(listener_btn);
		
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(listener_btn);

		btn_history = (Button) findViewById(R.id.btn_history_account);
		btn_history.setOnClickListener(listener_btn);

		// The phone field starts with the bound number; the selection block at the end of onCreate
		// may overwrite it with a gallery number.
		et_phoneNumber.setText(mSettings.getString("BINDPHONENUM", ""));
		et_phoneNumber.setSelection(et_phoneNumber.getText().length());
		et_password.setText("");

		// The field starts non-focusable so that the first touch goes through the touch listener
		// below, which enables focus and opens the custom keyboard.
		et_password.setFocusable(false);
		et_password.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("NewApi")
			public boolean onTouch(View v, MotionEvent event) {
				boolean flag = false;

				// The system soft keyboard is hidden on every touch event, not only on release.
				View decorView = LoginActivity.this.getWindow().peekDecorView();
				if (decorView != null && decorView.getWindowToken() != null) {
					InputMethodManager imm = (InputMethodManager) LoginActivity.this
							.getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
				}

				LoginActivity.this.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				// Only ACTION_UP is handled; for other actions flag stays false and the EditText
				// handles the event itself.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					((EditText) v).setFocusableInTouchMode(true);
					((EditText) v).setFocusable(true);
					((EditText) v).requestFocus();

					// If the custom keyboard popup is already up, the release is consumed without
					// reopening it.
					if (customKeyBoard.popup != null
							&& customKeyBoard.popup.isShowing()
							&& customKeyBoard.isShowing) {
						flag = true;
					} else {
						LogUtil.printInfo("onTouch");
						clearViews();
						customKeyBoard.isCapital = false;
						customKeyBoard.isShowing = true;

						// Suppress the system keyboard while the custom one is shown
						int inputback = ((EditText) v).getInputType();
						((EditText) v).setInputType(InputType.TYPE_NULL);
						customKeyBoard.showKeyboard(et_password);
						((EditText) v).onTouchEvent(event);
						((EditText) v).setInputType(inputback);

						// The cursor is then moved to the end of the password text.
						String str = et_password.getText().toString();
						et_password.setSelection(str.length());
						flag = true;
					}
				}

				return flag;
			}
		});

		et_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				EditText edittext = (EditText) v;

				if (!hasFocus) {
					LogUtil.printInfo("失去焦点");
					// Turning focusability off again makes the next touch go back through the
					// touch listener, which reopens the keyboard; clearViews closes the current
					// popup.
					et_password.setFocusable(false);
					clearViews();
					customKeyBoard.isShowing = false;

				} else {
					LogUtil.printInfo("得到焦点" + hasFocus);
				}
			}
		});
		gallery_head.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// A selected head puts its number in the phone field, hides the system keyboard
				// and opens the custom keyboard on the password field; setSelectItem redraws the
				// gallery so that head is drawn larger.
				et_phoneNumber.setText(numberList[position]);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						et_phoneNumber.getWindowToken(), 0);
				getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				customKeyBoard.showKeyboard(et_password);
				galleryAdapter.setSelectItem(position);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		// 长按删除某一个用户的头像
		gallery_head.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// numberList[position] is read when OK is pressed, not when the dialog opens.
				// Returning false lets the long press also reach the gallery.
				new AlertDialog.Builder(LoginActivity.this).setTitle(
						R.string.hint_info).setIcon(R.drawable.icon)
						.setMessage("确认删除该头像")
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										deleteHeadPortraits(numberList[position]);

									}
								})
						.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener () {
							public void onClick(DialogInterface dialog, int which) {
								
							}
						}).show();

				return false;

			}
		});

		// With no stored heads, the gallery is hidden and the placeholder image is shown instead.
		if (numberList == null || numberList.length == 0) {

			iv_sd_no_pic.setVisibility(View.VISIBLE);
			gallery_head.setVisibility(View.GONE);
		} else {

			// If member1 matches a stored number, that head is selected and its number is filled
			// in. If member1 matches none, nothing is selected here and the phone field keeps the
			// bound number. With member1 blank, the last number in the list is selected.
			if (!mSettings.getString("member1", "").equals("")) {
				for (int i = 0; i < numberList.length; i++) {
					if (numberList[i].equals(mSettings.getString("member1", ""))) {
						gallery_head.setSelection(i);
						et_phoneNumber.setText(numberList[i]);
				}}

			}

			else {

				gallery_head.setSelection(numberList.length - 1);
				et_phoneNumber.setText(numberList[numberList.length - 1]);
			}
		}

	}

	@Override
	protected void onResume() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus() can return null here; then there is no window token to hide from.
		if (imm.isActive() && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

		// When a phone number is present, focus moves to the password field and the custom
		// keyboard opens one second later through a Handler on the main thread; an exception from
		// showKeyboard is printed and ignored.
		if (!et_phoneNumber.getText().toString().equals("")) {
			et_password.setFocusableInTouchMode(true);
			et_password.requestFocusFromTouch();

			new Handler().postDelayed(new Runnable() {

				public void run() {
					try {
						customKeyBoard.showKeyboard(et_password);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 1000);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Closes any custom keyboard popup before the activity is torn down.
		clearViews();
		listener_btn = null;
		System.gc();
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean flag = true;
		// Back always returns RESULT_OK with isLogin false and finishes, and the key is consumed;
		// other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent it = getIntent();
			it.putExtra("isLogin", false);
			setResult(RESULT_OK, it);
			finish();

		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	/***** 显示保存过的账号供选择 ***/
	void loadUserList() {

		// Entries are taken in order from member1 to member5, skipping blank ones, so the dialog
		// lists zero to five numbers; with none, no dialog is shown.
		usrList.clear();

		if (!StringUtil.isBlank(mSettings.getString("member1", ""))) {

			usrList.add(mSettings.getString("member1", ""));

		}
		if (!StringUtil.isBlank(mSettings.getString("member2", ""))) {

			usrList.add(mSettings.getString("member2", ""));

		}
		if (!StringUtil.isBlank(mSettings.getString("member3", ""))) {

			usrList.add(mSettings.getString("member3", ""));

		}
		if (!StringUtil.isBlank(mSettings.getString("member4", ""))) {

			usrList.add(mSettings.getString("member4", ""));

		}
		if (!StringUtil.isBlank(mSettings.getString("member5", ""))) {

			usrList.add(mSettings.getString("member5", ""));

		}

		final String[] usrArr = new String[usrList.size()];

		for (int i = 0; i < usrList.size(); i++) {

			usrArr[i] = usrList.get(i);

		}
		if (usrArr.length != 0) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.msg_please_choose)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setItems(usrArr, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Choosing any entry but the first clears the password once, while
							// isRemember is still true; choosing index 0 keeps whatever password
							// has been typed.
							if (which != 0) {
								if (isRemember) {
									isRemember = false;
									et_password.setText("");
								}
							}
							et_phoneNumber.setText(usrList.get(which));

							dialog.dismiss();
						}
					}).show();

		}

	}

	/**
	 * 删除头像功能的方法 accountNumber 是要删除头像的账号
	 */
	public void deleteHeadPortraits(String accountNumber) {

		// After the image is deleted, the flag named USERMUGSHOT plus the bound number from
		// settings is set to true. numberList is then reloaded and the gallery refreshed; if the
		// reload throws, the previous array stays in use.
		ToolsUtil.deleteImg(accountNumber);
		mSettings.edit().putBoolean("USERMUGSHOT"+mSettings.getString("BINDPHONENUM", ""), true).commit();
		try {
			numberList = ToolsUtil.getFileNumByPath();

		} catch (Exception e) {
			e.printStackTrace();
		}

		galleryAdapter.notifyDataSetChanged();

	}

	void saveUserList() {
		
			// Only member1 is written, so the number that just logged in becomes the first history
			// entry and the head preselected in the gallery next time.
			ToolsUtil.saveImg(mSettings.getString("BINDPHONENUM", " "), " ",false);
			mSettings.edit().putString("member1", et_phoneNumber.getText().toString()).commit();

		
	}

	public void doLogin() {
		// Checks run in order and stop at the first failure, each showing a toast: empty phone,
		// fewer than 11 characters, first character not 1, then empty password. For example,
		// 21234567890 passes the length check and fails the leading-1 check. By the third check
		// the length is at least 11, so substring(0,1) always has a character.
		if (et_phoneNumber.getText().toString().length() == 0) {

			Toast.makeText(
					this,
					MessageFormat.format(
							getResources().getString(R.string.hint_sth_is_null),
							getResources().getString(R.string.hint_phone_number)),
					Toast.LENGTH_SHORT).show();
		} else if (et_phoneNumber.getText().toString().length() < 11) {

			Toast.makeText(
					this,
					getResources().getString(
							R.string.hint_phone_number_length_error),
					Toast.LENGTH_SHORT).show();
		} else if (!"1".equals(et_phoneNumber.getText().toString().substring(0,
				1))) {
			Toast.makeText(this,
					getResources().getString(R.string.hint_phone_number_error),
					Toast.LENGTH_SHORT).show();
		} else if (et_password.getText().toString().length() == 0) {

			Toast.makeText(
					this,
					MessageFormat.format(
							getResources().getString(R.string.hint_sth_is_null),
							getResources().getString(R.string.hint_password)),
					Toast.LENGTH_SHORT).show();
		} else {
			// The number is stored as BINDPHONENUM before the request starts. The payInfo action
			// "UserLogin" is what handleResult checks to pick its branch.
			mSettings.edit().putString("BINDPHONENUM", et_phoneNumber.getText().toString()).commit();

			payInfo.setDoAction("UserLogin");
			payInfo.setPhoneNum(et_phoneNumber.getText().toString());
			payInfo.setPwd(et_password.getText().toString());
			AddHashMap("mobileNo", et_phoneNumber.getText().toString());
			AddHashMap("password", payInfo.getPwd());
			startAction(
					getResources().getString(R.string.msg_wait_to_login),
					true);

		}
	}

	class GalleryAdapter extends BaseAdapter {
		/**
		 * Position drawn at the larger size; it starts at 0.
		 */
		private int selectItem;

		@Override
		public int getCount() {
			return numberList.length;
		}

		@Override
		public Object getItem(int position) {
			return numberList[position];
		}

		@Override
		public long getItemId(int position) {

			return numberList[position].hashCode();
		}

		/**
		 * Redraws the gallery only when the selection actually changes.
		 */
		public void setSelectItem(int selectItem) {
			if (this.selectItem != selectItem) {
				this.selectItem = selectItem;
				notifyDataSetChanged();
			}
		}

		/**
		 * A new ImageView is built on every call, and convertView is never reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Bitmap bp;

			ImageView iv;

			iv = new ImageView(getApplicationContext());
			// An empty list gets the default picture and no layout params.
			if (numberList.length == 0) {
				iv.setImageResource(R.drawable.user_default_pic);

			} else {
				// A head whose bitmap cannot be loaded falls back to the default picture, but it
				// still gets the size chosen below.
				bp = ToolsUtil.getBitmapByPath(numberList[position]);
				if (bp == null) {
					iv.setImageResource(R.drawable.user_default_pic);
				} else {
					iv.setImageBitmap(ToolsUtil.getRoundedCornerBitmap(bp));
				}

				// The selected head is drawn larger than the others
				Gallery.LayoutParams layoutParams;
				DisplayMetrics metrics = new DisplayMetrics();
				metrics = getResources().getDisplayMetrics();
				// Pixel sizes by screen density, given as selected/other: density 3.0 or more
				// gives 220/190, above 1.5 and below 3 gives 160/130, above 1 up to 1.5 gives
				// 110/80, and 1.0 or less gives 80/50. For example, density 2.0 draws the selected
				// head at 160x160 and the others at 130x130.
				if (this.selectItem == position) {
					if (metrics.density >= 3.0) {
						layoutParams = new Gallery.LayoutParams(220, 220);
						LogUtil.printInfo(TAG, "metrics.density >= 3.0");
					} else if (1 < metrics.density && metrics.density <= 1.5) {
						layoutParams = new Gallery.LayoutParams(110, 110);
						LogUtil.printInfo(TAG,
								"1.0 < metrics.density && metrics.density <= 1.5");
					} else if (metrics.density < 3 && metrics.density > 1.5) {

						LogUtil.printInfo(TAG,
								"metrics.density < 3.0 && metrics.density > 1.5");
						layoutParams = new Gallery.LayoutParams(160, 160);
					} else if (metrics.density <= 1.0) {
						LogUtil.printInfo(TAG, "metrics.density <= 1.0");
						layoutParams = new Gallery.LayoutParams(80, 80);
					} else {
						LogUtil.printInfo(TAG, "else");
						layoutParams = new Gallery.LayoutParams(160, 160);
					}

				} else {
					if (metrics.density >= 3.0) {
						layoutParams = new Gallery.LayoutParams(190, 190);
						LogUtil.printInfo(TAG, "metrics.density >= 3.0");
					} else if (1 < metrics.density && metrics.density <= 1.5) {
						layoutParams = new Gallery.LayoutParams(80, 80);
						LogUtil.printInfo(TAG,
								"1.0 < metrics.density && metrics.density <= 1.5");
					} else if (metrics.density < 3 && metrics.density > 1.5) {
						LogUtil.printInfo(TAG,
								"metrics.density < 3.0 && metrics.density > 1.5");
						layoutParams = new Gallery.LayoutParams(130, 130);
					} else if (metrics.density <= 1.0) {
						LogUtil.printInfo(TAG, "metrics.density <= 1.0");
						layoutParams = new Gallery.LayoutParams(50, 50);
					} else {
						LogUtil.printInfo(TAG, "else");
						layoutParams = new Gallery.LayoutParams(130, 130);
					}

				}

				iv.setLayoutParams(layoutParams);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
			}

			return iv;
		}

	}

	class ButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The system soft keyboard is hidden before any button action runs.
			View decorView = LoginActivity.this.getWindow().peekDecorView();
			if (decorView != null && decorView.getWindowToken() != null) {
				InputMethodManager imm = (InputMethodManager) LoginActivity.this
						.getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
			}
			if (v.getId() == R.id.btn_history_account) {
				loadUserList();
			} else if (v.getId() == R.id.tv_find_password) {
				// Find password finishes this screen, while register leaves it on the back stack.
				Intent it = new Intent(LoginActivity.this, FindPasswordActivity.class);
				startActivity(it);
				finish();
			} else if (v.getId() == R.id.tv_register) {
				Intent it = new Intent(LoginActivity.this, RegisterMainActivity.class);
				startActivity(it);
			} else if (v.getId() == R.id.btn_login) {
				doLogin();

			} else if (v.getId() == R.id.btn_remember) {
			}

		}

	}

	private void clearViews() {
		if (container != null) {
			container.removeAllViews();
		}
		container = null;
		// Dismissing the popup and dropping it makes the popup check in the password touch
		// listener fail, so the next touch opens a new keyboard.
		if (customKeyBoard.popup != null
				&& customKeyBoard.popup.isShowing()) {
			customKeyBoard.popup.dismiss();
		}
		customKeyBoard.popup = null;
		System.gc();
	}

	/**
	 * 公共的异步访问返回
	 */
	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
		
		// Two stages share this callback. A "UserLogin" reply takes this branch, which switches
		// payInfo to "GetPublicNotice", so a later reply takes the else branch.
		if ("UserLogin".equals(payInfo.getDoAction())) {
			// quit_funtion is true only when a login was recorded at creation and the number
			// logging in now differs from the one bound then; in every other case it is false.
			if (isAlReadyLogin) {
				if (!et_phoneNumber.getText().toString().equals(olderPhoneNumber)) {
					mSettings.edit().putBoolean("quit_funtion", true).commit();
				} else {
					mSettings.edit().putBoolean("quit_funtion", false).commit();
				}

			} else {
				mSettings.edit().putBoolean("quit_funtion", false).commit();
			}
			// Account fields from the reply, including the token, are stored as given.
			mSettings.edit()
					.putString("authFlag", mEXMLData.getFlag())
					.putString("realName", mEXMLData.getRealName())
					.putString("usrIdentity", mEXMLData.getIdentity())
					.putString("usrType", mEXMLData.getType())
					.putString("token", mEXMLData.getToken())
					.putString("usrEmail", mEXMLData.getEmail()).commit();

			LogUtil.printInfo("GetPublicNotice");
			// A blank notice code, or the value 1.0.0, is reset to "0" before it is sent with the
			// notice request.
			if (StringUtils.isBlank(mSettings.getString(
					"notice_code" + et_phoneNumber.getText().toString(),
					""))
					|| "1.0.0"
							.equals(mSettings.getString("notice_code"
									+ et_phoneNumber.getText().toString(),
									""))) {
				mSettings.edit()
						.putString(
								"notice_code"
										+ et_phoneNumber.getText()
												.toString(), "0").commit();
			}
			mSettings.edit().putBoolean("isLogin", true).commit();
			saveUserList();

			// The result is set and finish() is called before the notice request starts, and
			// isRunning is cleared just before that request is issued.
			Intent it = getIntent();
			it.putExtra("isLogin", true);
			setResult(RESULT_OK, it);
			finish();
			isRunning = false;

			payInfo.setDoAction("GetPublicNotice");
			AddHashMap("noticeCode", mSettings.getString(
					"notice_code" + et_phoneNumber.getText().toString(),
					""));
			startActionForJson(
					getResources()
					.getString(R.string.msg_wait_to_load), false);

		} else {
			// Notices are merged and saved only when there was no exception and the result value
			// is "0000". In every case the screen then reports isLogin true and finishes.
			if (mEXMLData != null && strException.equals("")
					&& mEXMLData.getResultValue() != null
					&& mEXMLData.getResultValue().equals("0000")) {
				String old_notice = mSettings.getString(
						"notice"
								+ et_phoneNumber.getText().toString(),
						"");
				NoticeResponse noticeResponse = new NoticeResponse();
				try {
					noticeResponse.parseResponse(mEXMLData.getJSONData());
					ArrayList<NoticeInfo> noticeList = noticeResponse
							.getList();

					// Merge the previously stored notices, marked with tag 0
					if (!StringUtils.isBlank(old_notice)) {
						noticeResponse.parseResponse(old_notice);
						if (noticeResponse.getList() != null) {
							for (int i = 0; i < noticeResponse.getList()
									.size(); i++) {
								noticeResponse.getList().get(i).setTag(0);
							}
							noticeList.addAll(noticeResponse.getList());

						} else {
							// Old notice text that parses to no list adds nothing; the new
							// notices are still written back.
						}
					}
					// noticeCode ends as the greatest code by String.compareTo, which compares
					// text rather than numbers: for codes 12 and 3 it keeps 3.
					String noticeCode = "";
					if (noticeList != null) {
						JSONObject j = new JSONObject();
						JSONArray ja = new JSONArray();
						for (int i = 0; i < noticeList.size(); i++) {
							NoticeInfo info = noticeList.get(i);
							JSONObject noticeObject = new JSONObject();
							noticeObject.put(
									"noticeContent",
									info.getContent());
							noticeObject.put("noticeCode",
									info.getCode());
							noticeObject.put("noticeTitle",
									info.getTitle());
							noticeObject.put("releaseTime",
									info.getReleaseTime());
							noticeObject.put("noticeTag",
									Integer.toString(info.getTag()));
							noticeObject.put("noticeTitle",
									info.getTitle());
							noticeObject.put("releaseTime",
									info.getReleaseTime());
							ja.put(noticeObject);
							LogUtil.printError(noticeCode);
							if (i == 0) {
								noticeCode = info.getCode();
							} else if (info.getCode().compareTo(noticeCode) > 0) {
								noticeCode = info.getCode();
							}

						}
						// The greatest code replaces the code sent with the request. The merged
						// list is saved under notice plus the phone number, in the
						// resultBean/result shape with resultCode 0000, which is the text parsed
						// back as old_notice on the next reply.
						mSettings.edit()
								.putString(
										"notice_code"
												+ et_phoneNumber.getText()
														.toString(),
										noticeCode).commit();
						j.put("resultBean", ja);
						JSONObject js = new JSONObject();
						js.put("resultCode", "0000");
						js.put("message", "success");
						j.put("result", js);
						mSettings.edit()
								.putString(
										"notice"
												+ et_phoneNumber.getText()
														.toString(),
										j.toString()).commit();
						LogUtil.printInfo(j.toString());

					}

				} catch (Exception e) {
					// A parse or JSON error is printed and skipped; any setting written before the
					// error stays written.
					e.printStackTrace();
				}

			}
			mSettings.edit().putBoolean("isLogin", true).commit();
			Intent it = getIntent();
			it.putExtra("isLogin", true);
			setResult(RESULT_OK, it);
			finish();
		}
	}

}
