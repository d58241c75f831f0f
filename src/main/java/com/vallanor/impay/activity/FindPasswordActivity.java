/*
 * Collects a phone number, real name, ID number and SMS code for a password reset, checks them,
 * and hands them to ResetPasswordActivity. Tapping the code button checks the phone number, fills
 * request parameters through payInfo and AddHashMap, then calls startAction. When handleResult
 * sees the GetMobileMac action, it starts a 40-second countdown. The countdown is a chain: each
 * waitThread sleeps one second and posts message 262, and the handler updates the text and starts
 * the next waitThread until mCount reaches 40. The handler, handleResult and the click listener
 * share isRunningWait, mCount and haveGetValidate.
 */
package com.vallanor.impay.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.base.Constants;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.StringUtils;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.text.MessageFormat;

/**
 * 重置用户登录密码
 */
public class FindPasswordActivity extends BaseActivity {

	private EditText et_phoneNumber;// 手机号
	private EditText et_realName;// 真实姓名
	private EditText et_identity;// 身份证号
	private EditText et_code;// 验证码
	private TextView tv_get_validate_code;// 获取验证码倒计时提示
	private TextView tv_find_pwd_call;// 拨打电话找回密码
	private Button btn_next;// 下一步
	private Button btn_code;// 重新获取验证码
	/**
	 * Holds only the latest one-shot sleeper; each tick starts a new one and replaces it.
	 */
	private Thread waitThread = null;// 获取验证码计时器
	/**
	 * Ticks elapsed since the code request; handleResult resets it to 0.
	 */
	private int mCount = 0;// 计数器
	/**
	 * Gates both the posting in waitThread and the handler's work, so clearing it ends the chain.
	 */
	private boolean isRunningWait = false;// 是否在计时
	/**
	 * Set once a code request succeeds and never cleared here; the next step requires it.
	 */
	private boolean haveGetValidate = false;// 是否已经获取了手机验证码
	private ButtonOnClickListener btn_listener;

	/**
	 * Created on the thread that builds the activity, so handleMessage runs on the UI thread and
	 * may touch views.
	 */
	Handler myMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 262: {
				Thread.currentThread().interrupt();
				mCount++;
				if (isRunningWait) {
					// Example: after the 5th tick 35 seconds remain; the 39th tick shows 01; the
					// 40th tick takes the else branch.
					if (mCount < 40) {
						String buf = Integer.toString(40 - mCount);
						// Pads one-digit values to two digits, e.g. 40 - 33 = 7 becomes "07".
						if (buf.length() == 1) {
							buf = "0";
							buf += Integer.toString(40 - mCount);
						}
						tv_get_validate_code.setVisibility(View.VISIBLE);
						btn_code.setText(getResources().getString(R.string.msg_please_waitfor_retry));
						tv_get_validate_code.setText(getResources().getString(R.string.msg_please_waitfor) + buf
								+ getResources().getString(R.string.msg_second));
						// Only one sleeper is alive at a time, because each is started after the
						// previous one has posted.
						waitThread = new Thread(new waitThread());
						waitThread.start();
					} else {
						// Countdown finished: re-enables the button and clears the flag so no
						// further ticks are posted.
						btn_code.setEnabled(true);
						btn_code.setText(R.string.text_get_validate_code);
						tv_get_validate_code.setVisibility(View.GONE);
						isRunningWait = false;
					}

				}

			}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on resultCode, not requestCode: a result of 128 from the launched screen closes
		// this screen too, and other codes leave it open.
		switch (resultCode) {
		case 128:
			finish();
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below can find anything.
		setContentView(R.layout.find_password);
		initTitle(R.string.text_find_password);
		initNetwork();
		btn_listener = new ButtonOnClickListener();
		et_phoneNumber = (EditText) findViewById(R.id.et_phoneNumber);
		et_realName = (EditText) findViewById(R.id.et_realName);
		et_code = (EditText) findViewById(R.id.et_validate_code);
		et_identity = (EditText) findViewById(R.id.et_identity);
		tv_get_validate_code = (TextView) findViewById(R.id.tv_get_validate_code);
		tv_find_pwd_call = (TextView) findViewById(R.id.tv_find_pwd_call);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_code = (Button) findViewById(R.id.btn_get_validate_code);
		// MessageFormat fills the resource string's placeholder with Constants.SERVICE_TEL.
		tv_find_pwd_call.setText(MessageFormat.format(getResources().getString(R.string.text_find_password_content),
				Constants.SERVICE_TEL));
		btn_next.setOnClickListener(btn_listener);
		btn_code.setOnClickListener(btn_listener);
		tv_find_pwd_call.setOnClickListener(btn_listener);
		// Prefills the number stored under BINDPHONENUM in mSettings, or empty if none is stored.
		et_phoneNumber.setText(mSettings.getString("BINDPHONENUM", ""));// 回显已绑定手机号
	}


	/**
	 * Reacts only when payInfo's action is GetMobileMac, the value the code button sets before
	 * startAction.
	 */
	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
		// 请求短信验证码
		if (payInfo.getDoAction().equals("GetMobileMac")) {
			haveGetValidate = true;
			// Stays disabled for the whole countdown; the handler re-enables it at mCount 40.
			btn_code.setEnabled(false);
			mCount = 0;
			isRunningWait = true;
			waitThread = new Thread(new waitThread());
			waitThread.start();
		}
	}

	// 线程等待
	class waitThread implements Runnable {
		public void run() {
			try {
				// On interrupt the stack trace is printed and the tick is still posted, only
				// earlier.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Checked after the sleep, so a flag cleared in the meantime stops the chain.
			if (isRunningWait) {
				myMessageHandler.sendEmptyMessage(262);
			}
		}
	}

	class ButtonOnClickListener implements View.OnClickListener {
		public void onClick(View view) {
			// The code request needs only a non-empty number of at least 11 characters; the
			// leading-1 check is made only on the next-step path.
			if (view.getId() == R.id.btn_get_validate_code) {// 40秒后可重新获取
				// 输入校验
				if (et_phoneNumber.getText().toString().length() == 0) {// 判空
					Toast.makeText(
							FindPasswordActivity.this,
							MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),
									getResources().getString(R.string.hint_phone_number)), Toast.LENGTH_SHORT).show();
				} else if (et_phoneNumber.getText().toString().length() < 11) {// 手机号11位
					Toast.makeText(FindPasswordActivity.this, R.string.hint_phone_number_length_error,
							Toast.LENGTH_SHORT).show();
				} else {
					// handleResult matches this action name; orderId is sent empty for this
					// request.
					payInfo.setDoAction("GetMobileMac");
					payInfo.setPhoneNum(et_phoneNumber.getText().toString());
					AddHashMap("mobileNo", et_phoneNumber.getText().toString());
					AddHashMap("appType", "RetrievePassword");// 重置密码
					payInfo.setSysType("RetrievePassword");
					AddHashMap("orderId", "");
					// Sends the request and shows the waiting message; the countdown starts only
					// once handleResult sees the response.
					startAction(getResources().getString(R.string.msg_wait_to_get_code), false);
				}
			} else if (view.getId() == R.id.btn_next) {
				// 输入校验
				if (et_phoneNumber.getText().toString().length() == 0) {// 判空
					Toast.makeText(
							FindPasswordActivity.this,
							MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),
									getResources().getString(R.string.hint_phone_number)), Toast.LENGTH_SHORT).show();
				} else if (et_phoneNumber.getText().toString().length() < 11) {// 手机号11位
					Toast.makeText(FindPasswordActivity.this,
							getResources().getString(R.string.hint_phone_number_length_error), Toast.LENGTH_SHORT)
							.show();
				} else if (!"1".equals(et_phoneNumber.getText().toString().substring(0, 1))) {// 电话由1开头
					Toast.makeText(FindPasswordActivity.this,
							getResources().getString(R.string.hint_phone_number_error), Toast.LENGTH_SHORT).show();
				} else if (et_realName.getText().toString().length() == 0) {// 判空
					Toast.makeText(
							FindPasswordActivity.this,
							MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),
									getResources().getString(R.string.hint_real_name)), Toast.LENGTH_SHORT).show();
				} else if (!StringUtils.checkChineseName(et_realName.getText().toString().trim()
						.replace("•", "·"))) { // 校验真实姓名是否为中文字符
					Toast.makeText(FindPasswordActivity.this,
							getResources().getString(R.string.check_chinese_not_match), Toast.LENGTH_SHORT).show();
				}else if (!et_realName.getText().toString().contains("·") && (et_realName.getText().toString().length() < 2 
						|| et_realName.getText().toString().length() > 6)) {// 不含间隔号的真实姓名为2-6字
					Toast.makeText(
							FindPasswordActivity.this,
							MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),
									getResources().getString(R.string.hint_real_name)), Toast.LENGTH_SHORT).show();
				} else if (et_realName.getText().toString().contains("·") && (et_realName.getText().toString().length() < 2 
						|| et_realName.getText().toString().length() > 15)) {// 含间隔号的真实姓名为2-15字 有少数民族姓名为15个字
					Toast.makeText(
							FindPasswordActivity.this,
							MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),
									getResources().getString(R.string.hint_real_name)), Toast.LENGTH_SHORT).show();
				}  else if (et_identity.getText().toString().length() == 0) {
					Toast.makeText(
							FindPasswordActivity.this,
							MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),
									getResources().getString(R.string.hint_user_identity)), Toast.LENGTH_SHORT).show();
				} else if (et_identity.getText().toString().length() != 18) {
					Toast.makeText(FindPasswordActivity.this,
							getResources().getString(R.string.hint_user_identity_wrong), Toast.LENGTH_SHORT).show();
				} else if (et_code.getText().toString().length() == 0) {
					Toast.makeText(
							FindPasswordActivity.this,
							MessageFormat.format(getResources().getString(R.string.hint_sth_is_null),
									getResources().getString(R.string.hint_validate_code)), Toast.LENGTH_SHORT).show();
				} else if (!haveGetValidate) {
					Toast.makeText(FindPasswordActivity.this,
							getResources().getString(R.string.hint_get_validate_code_first), Toast.LENGTH_SHORT).show();
				} else {
					Intent it = new Intent(FindPasswordActivity.this, ResetPasswordActivity.class);
					it.putExtra("phone", et_phoneNumber.getText().toString());
					it.putExtra("realName", et_realName.getText().toString().replace("•", "·"));
					it.putExtra("identity", et_identity.getText().toString());
					it.putExtra("mobileMac", et_code.getText().toString());
					// The request code is 0; onActivityResult acts only on resultCode 128.
					startActivityForResult(it, 0);
				}
			} else if (R.id.tv_find_pwd_call == view.getId()) {
				// 拨打电话
				Intent intent = new Intent("android.intent.action.CALL", Uri.parse(Constants.CONTACT_TEL));
				startActivity(intent);
			}
		}
	}
}
