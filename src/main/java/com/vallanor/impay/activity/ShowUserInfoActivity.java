/*
 * Shows the real-name authentication state of the stored user and polls the server until that
 * state settles. onCreate reads authFlag and the identity number from mSettings, stops early with
 * a dialog for a blocked user, shows the passed view for flags 3 and 8, and otherwise starts a
 * Timer whose task posts message 1 to mHandler every 10 seconds. Each message sends a
 * UserInfoQuery through the base class, and handleResult reads the returned flag, stores it,
 * switches between the in-progress, urgent, passed and failed views and cancels the timer once a
 * final state is reached. The urgent button sends a fixed order to the payment screen, and
 * onActivityResult records urgency from its result code.
 */
package com.vallanor.impay.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.base.Constants;
import com.vallanor.impay.protocol.QueryUserInfoResponse;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.parser.ParseException;

public class ShowUserInfoActivity extends BaseActivity {
	private TextView authIDNumber;
	private TextView failResult;
	private TextView authName;
	private LinearLayout title_pass;
	private LinearLayout title_ing;
	private LinearLayout title_urgent;
	private TextView urgentLabel;
	private LinearLayout btn_ll_auth_state;
	private ImageView iv_auth_state;
	private LinearLayout btn_auth_urgent;
	private LinearLayout btn_auth_again;
	private TextView howToPhoto;
	private LinearLayout auth_info;
	private LinearLayout auth_fail_info;
	/**
	 * The polling timer, where null means none has been created. onCreate and onActivityResult
	 * only create one while this is null; the back key, handleResult and onDestroy cancel it.
	 */
	public Timer timer;
	/**
	 * Request code for the urgent payment screen, matched in onActivityResult.
	 */
	private static final int REQUEST_RECHARGE = 1;
	/**
	 * The stored flag as an int; 39321 is the marker that checkBlackList looks for.
	 */
	private int authFlag = 0;
	private Handler mHandler = null;

	// 监听器
	View.OnClickListener clickListener = new View.OnClickListener() {
		// One listener serves all three clickable views, told apart by their view id.
		public void onClick(View v) {
			if (v.getId() == R.id.tv_how_take_photo) {
				Intent intent = new Intent(ShowUserInfoActivity.this,
						PortraitExampleActivity.class);
				intent.putExtra("ifEnterPhoto", false);
				startActivityForResult(intent, 0);
			} else if (v.getId() == R.id.btn_auth_urgent) {

				// Reuses the inherited payInfo to describe a fixed urgent-authentication order of
				// 5.00 with fixed merchant and product ids, putting the bound phone number in the
				// order description.
				payInfo.setProductType("加急实名认证");
				payInfo.setTransactAmount("￥5.00");
				payInfo.setMerchantId("0004000008");
				payInfo.setProductId("0000000000");
				payInfo.setOrderDesc(mSettings.getString(
						"BINDPHONENUM", ""));
				// 转到收银台
				Intent intent = new Intent();
				intent.setClass(ShowUserInfoActivity.this,
						CommonPayMethodActivity.class);
				intent.putExtra("payInfo", payInfo);

				startActivityForResult(intent, REQUEST_RECHARGE);

			} else if (v.getId() == R.id.btn_auth_again) {
				Intent it = new Intent(ShowUserInfoActivity.this,
						UploadprofileActivity.class);
				startActivity(it);
				// Closing this screen after opening the upload screen also stops polling, because
				// onDestroy cancels the timer.
				finish();
			}

		}
	};

	@Override
	@SuppressLint({ "NewApi", "ResourceAsColor" })
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.show_user_info);

		initTitle(R.string.text_real_name_auth);
		initNetwork();

		title_pass = (LinearLayout) findViewById(R.id.ll_auth_state_title_pass);
		title_ing = (LinearLayout) findViewById(R.id.ll_auth_state_title_ing);
		title_urgent = (LinearLayout) findViewById(R.id.ll_auth_state_title_urgent);
		auth_info = (LinearLayout) findViewById(R.id.auth_info);
		authName = (TextView) findViewById(R.id.auth_name);
		authName.setText(mSettings.getString("realName",
				""));
		authIDNumber = (TextView) findViewById(R.id.auth_id_number);
		failResult = (TextView) findViewById(R.id.tv_auth_fail_result);
		auth_fail_info = (LinearLayout) findViewById(R.id.auth_fail_info);
		urgentLabel = (TextView) findViewById(R.id.label_auth_urgent_text_alert);
		btn_auth_urgent = (LinearLayout) findViewById(R.id.btn_auth_urgent);
		btn_auth_again = (LinearLayout) findViewById(R.id.btn_auth_again);
		howToPhoto = (TextView) findViewById(R.id.tv_how_take_photo);

		btn_auth_urgent.setOnClickListener(clickListener);
		btn_auth_again.setOnClickListener(clickListener);
		howToPhoto.setOnClickListener(clickListener);
		try {
			authFlag = Integer.parseInt(mSettings.getString(
					"authFlag", "0"));
		} catch (Exception e) {
			e.printStackTrace();
			// A stored flag that is not an integer is given the blacklist marker, so that user
			// sees the blocking dialog instead of a status page.
			authFlag = 39321;
		}
		/**
		 * 如果为拉黑的用户，定义为 39321
		 * **/
		if (checkBlackList()) {
			// Returning here leaves mHandler null and starts no timer, so no query is ever sent
			// for a blocked user.
			return;
		}

		String identity = mSettings.getString("usrIdentity",
				"");

		// Masks only the last four characters, e.g. ABCDEFGH becomes ABCD****; an identity of four
		// or fewer characters is shown unchanged.
		if (identity.length() > 4) {
			identity = identity.substring(0, identity.length() - 4);
			identity = identity + "****";
		}
		authIDNumber.setText(identity);
		// The handler is created on the UI thread, so each query runs there even though the
		// TimerTask fires on the Timer's own background thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// 获得用户信息
					payInfo.setDoAction("UserInfoQuery");
					AddHashMap(
							"mobileNo",
							mSettings
									.getString("BINDPHONENUM",
											""));
					startActionForJson(getResources().getString(
							R.string.msg_wait_to_query), false);

					break;
				}
			}
		};

		// Flags 3 and 8 count as passed both here and in handleResult; any other value starts
		// polling at once, with no initial delay.
		if ((authFlag == 3) || (authFlag == 8)) {
			// 实名认证通过
			title_pass.setVisibility(View.VISIBLE);
			auth_info.setVisibility(View.VISIBLE);
		} else {
			// 实名认证失败或是正在认证中，定时查询认证状态
			if (timer == null) {
				timer = new Timer();
				timer.schedule(new timerTask(), 0, 10000);
			}
		}

	}

	/**
	 * Returns true and shows the dialog only for the blacklist marker; the dial button opens the
	 * dialer with the service number and closes this screen, while cancel leaves the screen open
	 * with no status shown.
	 */
	private boolean checkBlackList() {
		if (authFlag == 39321) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setIcon(R.drawable.icon)
					.setMessage("当前用户不可用，请联系客服:\n" + Constants.SERVICE_TEL)
					.setNegativeButton(R.string.button_cancel, null)
					.setPositiveButton("拨打客服电话",
							new DialogInterface.OnClickListener() {
								@Override
								@SuppressLint("InlinedApi")
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Uri uri = Uri.parse("tel:"
											+ Constants.SERVICE_TEL);

									Intent intent = new Intent(
											Intent.ACTION_DIAL, uri);

									startActivity(intent);
									ShowUserInfoActivity.this.finish();
								}
							}).show();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 从加急支付页面返回时记录加急状态
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 130 clears the urgent flag; any other result code marks the authentication
		// as urgent and switches the page to the urgent title.
		if (requestCode == REQUEST_RECHARGE) {

			if (resultCode == 130) {
				mSettings.edit()
						.putBoolean("authUrgent", false)
						.commit();

			} else {
				mSettings.edit()
						.putBoolean("authUrgent", true)
						.commit();
				// 加急页面返回
				title_ing.setVisibility(View.GONE);
				title_urgent.setVisibility(View.VISIBLE);
				urgentLabel.setVisibility(View.GONE);
				btn_auth_urgent.setVisibility(View.GONE);
				if (timer == null) {
					timer = new Timer();
					// Unlike in onCreate, the first poll here waits 10 seconds; a timer already
					// running from onCreate is kept as it is.
					timer.schedule(new timerTask(), 10000, 10000);
				}
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Polling ends with the screen, however it closes.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 点击返回按钮，停止查询并关闭页面
			if (timer != null) {
				timer.cancel();
			}
			finish();

			break;
		}
		// Returns true for every key, so keys other than back are consumed here and never reach
		// the default handling.
		return true;
	}

	/**
	 * Posts message 1 to mHandler each time it fires, and does nothing while mHandler has not been
	 * created.
	 */
	class timerTask extends TimerTask {

		@Override
		public void run() {
			if (mHandler != null) {
				Message message = Message.obtain(mHandler, 1);
				mHandler.sendMessage(message);
			}

		}
	}

	/**
	 * remark is not read here; callers set the failResult text themselves before calling.
	 */
	private void showFailPage(String remark) {
		title_pass.setVisibility(View.GONE);
		title_ing.setVisibility(View.GONE);
		title_urgent.setVisibility(View.GONE);
		auth_info.setVisibility(View.GONE);
		auth_fail_info.setVisibility(View.VISIBLE);
		urgentLabel.setVisibility(View.GONE);
		btn_auth_urgent.setVisibility(View.GONE);
		btn_auth_again.setVisibility(View.VISIBLE);
	}

	private void showSuccessPage() {
		title_pass.setVisibility(View.VISIBLE);
		title_ing.setVisibility(View.GONE);
		title_urgent.setVisibility(View.GONE);
		auth_info.setVisibility(View.VISIBLE);
		auth_fail_info.setVisibility(View.GONE);
		btn_auth_urgent.setVisibility(View.GONE);
		btn_auth_again.setVisibility(View.GONE);

	}

	@Override
	protected void handleResult(EpaymentXMLData eXMLData) {
		// Only result code 0000 is handled; any other result leaves the page and the timer
		// unchanged.
		if (eXMLData.getResultValue().equals("0000")) {
			String jsonStr = this.mEXMLData.getJSONData();

			LogUtil.printInfo(jsonStr);
			QueryUserInfoResponse queryUserResponse = new QueryUserInfoResponse();
			try {
				queryUserResponse.parseResponse(jsonStr);
				String authFlag = queryUserResponse.getUserInfo().getAuthFlag();
				String remark = queryUserResponse.getUserInfo().getRemark();

				// Flag 2 is never written to mSettings. In the non-urgent branch polling stops
				// here, so the page then stays as it is until the screen is reopened.
				if ("2".equals(authFlag)) {
					auth_info.setVisibility(View.VISIBLE);

					boolean authUrgent = mSettings.getBoolean(
							"authUrgent", false);
					if (authUrgent) {
						// 加急中
						title_urgent.setVisibility(View.VISIBLE);
						urgentLabel.setVisibility(View.GONE);
					} else {
						// 实名认证中
						title_ing.setVisibility(View.VISIBLE);
						btn_auth_urgent.setVisibility(View.GONE);
						urgentLabel.setVisibility(View.GONE);

						timer.cancel();
						timer = null;
					}

				} else {
					// 更新认证信息
					mSettings
							.edit()
							.putString("authFlag",
									authFlag)
							.putString(
									"reMark",
									queryUserResponse.getUserInfo().getRemark())
							.commit();
					// Flags 3, 8, 4, 5 and 7 cancel polling, flag 6 keeps it running and records
					// urgency, and any other flag is stored without changing the view.
					if (authFlag.equals("3")
							|| authFlag.equals("8")) {
						timer.cancel();
						showSuccessPage();
					} else if (authFlag.equals("4")) {
						timer.cancel();
						failResult.setText(remark);
						showFailPage(remark);
					} else if (authFlag.equals("5")) {
						// Overwrites the 5 just stored with 4, which ShowUserInfoActivity2 shows
						// as a failure, and replaces the server remark on screen with a fixed
						// upload-failed message.
						timer.cancel();
						mSettings
								.edit()
								.putString("authFlag", "4")
								.putString(
										"reMark",
										queryUserResponse.getUserInfo()
												.getRemark()).commit();
						failResult.setText("照片上传失败，请重新上传。");
						showFailPage(remark);
				 } 
					else if (authFlag.equals("6")) {
						// 加急认证中
						mSettings.edit().putBoolean(
								"authUrgent", true).commit();
						title_ing.setVisibility(View.GONE);
						title_urgent.setVisibility(View.VISIBLE);
						btn_auth_urgent.setVisibility(View.GONE);
						urgentLabel.setVisibility(View.GONE);
					} 
					else if(authFlag.equals("7")){
						// 加急认证失败
						timer.cancel();
						urgentLabel.setText("加急认证失败，请等待人工审核");

						title_urgent.setVisibility(View.VISIBLE);
						auth_info.setVisibility(View.VISIBLE);
						urgentLabel.setVisibility(View.VISIBLE);
					}

				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

}
