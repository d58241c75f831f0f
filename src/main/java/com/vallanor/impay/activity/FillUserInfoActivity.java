/*
 * Collects a personal user's real name, ID number and email, checks them, and submits them to the
 * server after two confirmation dialogs and a confirmation screen. Pressing OK runs the checks in
 * ButtonOnClickListener, then confirmDialog and confirmDialog2, then UserInfoUploadComfirmActivity
 * for a result; RESULT_OK triggers uploadUserInfo, whose reply reaches handleResult. A successful
 * UserUpdateInfo reply saves the fields to mSettings and opens UploadprofileActivity. In read-only
 * mode the fields show the saved values, cannot be edited, and OK goes straight to
 * UploadprofileActivity. If the stored authFlag marks the user as blocked, onCreate shows only a
 * dial-support dialog and binds no fields.
 */
package com.vallanor.impay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.base.Constants;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.StringUtils;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;

public class FillUserInfoActivity extends BaseActivity
{
	/**
	 * Request code that links the confirmation screen's result back to onActivityResult.
	 */
	private final static int REQUEST_UPLOAD_USERINFO = 1;
	private TextView tv_userType;
	private LinearLayout lluser, llcompany;
	private EditText et_realName, et_identity, et_email, et_companyName,
			et_companyCode, et_companyAddress, et_AgentName, et_AgentIdentity,
			et_contactName, et_contactTel, et_companyEmail;
	/**
	 * Holds a single entry, so the type picker can only return index 0.
	 */
	private static final String[] typeArr =
	{ "个人用户" };

	private Button btn_ok;
	private Button btn_agree;
	private Button btn_protocol;
	private TextView tv_agree;
	/**
	 * Checked to select the flow in ButtonOnClickListener and fixed from the intent in onCreate.
	 */
	private boolean isAgree = false;
	private boolean readOnlyFlag = false;
	private ButtonOnClickListener btn_clickListener = null;
	/**
	 * Filled from a QueryUserCash reply and kept so the next reply can forward it to
	 * RecvBankListActivity.
	 */
	private String realName;
	private String cashAmt;

	AlertDialog.Builder confirmDialog, confirmDialog2;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a confirmed return from the confirmation screen starts the upload; cancelling there
		// leaves the form as it is.
		if (requestCode == REQUEST_UPLOAD_USERINFO
				&& resultCode == Activity.RESULT_OK)
		{
			uploadUserInfo();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fill_user_info);

		initTitle(R.string.title_fill_user_info);
		initNetwork();
		btn_clickListener = new ButtonOnClickListener();

		// When true, the fields are disabled and prefilled from mSettings rather than typed in.
		readOnlyFlag = this.getIntent().getBooleanExtra("readOnlyFlag", false);
		try
		{
			// A stored value that is not a number sets authFlag to 0x9999, the same value
			// checkBlackList treats as blocked.
			authFlag = Integer.parseInt(mSettings.getString("authFlag", "0"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			authFlag = 0x9999;
		}

		// The views are bound only for users who are not blocked, so the listeners and dialogs
		// exist only on this path.
		if (!checkBlackList())
		{
			tv_userType = (TextView) findViewById(R.id.tv_user_type);
			tv_userType.setText(typeArr[0]);
			et_realName = (EditText) findViewById(R.id.et_realName);
			et_identity = (EditText) findViewById(R.id.et_identity);
			et_email = (EditText) findViewById(R.id.et_email);
			et_realName.setEnabled(!readOnlyFlag);
			et_identity.setEnabled(!readOnlyFlag);
			et_email.setEnabled(!readOnlyFlag);

			if (readOnlyFlag)
			{
				String realName = mSettings.getString("realName", "");
				String idNumber = mSettings.getString("usrIdentity", "");
				String email = mSettings.getString("usrEmail", "");
				et_realName.setText(realName);
				et_identity.setText(idNumber);
				et_email.setText(email);
			}
			tv_userType.setOnClickListener(btn_clickListener);
			btn_ok = (Button) findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(btn_clickListener);
			// Built once here and shown from the OK handler; its positive button opens the second
			// confirmation rather than submitting.
			confirmDialog = new AlertDialog.Builder(FillUserInfoActivity.this)
					.setTitle(getString(R.string.app_name))
					.setIcon(R.drawable.icon)
					.setMessage("请确认信息是否正确")
					.setNegativeButton(R.string.button_cancel, null)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int whichButton)
								{
									confirmDialog2.show();
								}
							});

			confirmDialog2 = new AlertDialog.Builder(FillUserInfoActivity.this)
					.setTitle(getString(R.string.app_name))
					.setIcon(R.drawable.icon)
					.setMessage("请再次确认信息是否正确")
					.setNegativeButton(R.string.button_cancel, null)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int whichButton)
								{
									// Only the name and ID go to the confirmation screen; the
									// email is read from the field again in uploadUserInfo.
									final Intent intent = new Intent(
											FillUserInfoActivity.this,
											UserInfoUploadComfirmActivity.class);
									intent.putExtra("name",
											et_realName.getText().toString()
													.replace("•", "·"));
									intent.putExtra("id",
											et_identity.getText().toString());
									startActivityForResult(intent,
											REQUEST_UPLOAD_USERINFO);
								}
							});
		}
	}

	@Override
	protected void onDestroy()
	{
		clear();
		btn_clickListener = null;
		super.onDestroy();
	}

	class ButtonOnClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.btn_ok)
			{
				// Read-only mode skips all checks, since the shown values are already saved.
				if (readOnlyFlag)
				{
					Intent it = new Intent(FillUserInfoActivity.this,
							UploadprofileActivity.class);
					startActivity(it);
					finish();

				}
				else if (et_realName.getText().toString().trim().length() == 0)
				{
					Toast.makeText(
							FillUserInfoActivity.this,
							MessageFormat.format(
									getResources().getString(
											R.string.hint_sth_is_null),
									getResources().getString(
											R.string.hint_real_name)),
							Toast.LENGTH_SHORT).show();
				}
				else if (!StringUtils.checkChineseName(et_realName.getText()
						.toString().trim().replace("•", "·")))
				{
					Toast.makeText(
							FillUserInfoActivity.this,
							getResources().getString(
									R.string.check_chinese_not_match),
							Toast.LENGTH_SHORT).show();
				}
				else if (!et_realName.getText().toString().replace("•", "·").contains("·")
						&& (et_realName.getText().toString().length() < 2 || et_realName
								.getText().toString().length() > 6))
				{
					Toast.makeText(
							FillUserInfoActivity.this,
							MessageFormat.format(
									getResources().getString(
											R.string.hint_sth_is_null),
									getResources().getString(
											R.string.hint_real_name)),
							Toast.LENGTH_SHORT).show();
				}
				else if (et_realName.getText().toString().replace("•", "·").contains("·")
						&& (et_realName.getText().toString().length() < 2 || et_realName
								.getText().toString().length() > 15))
				{
					Toast.makeText(
							FillUserInfoActivity.this,
							MessageFormat.format(
									getResources().getString(
											R.string.hint_sth_is_null),
									getResources().getString(
											R.string.hint_real_name)),
							Toast.LENGTH_SHORT).show();
				}
				else if (et_identity.getText().toString().trim().length() == 0)
				{
					Toast.makeText(
							FillUserInfoActivity.this,
							MessageFormat.format(
									getResources().getString(
											R.string.hint_sth_is_null),
									getResources().getString(
											R.string.hint_identity)),
							Toast.LENGTH_SHORT).show();
				}
				else if (et_identity.getText().toString().trim().length() != 18)
				{
					Toast.makeText(
							FillUserInfoActivity.this,
							MessageFormat.format(getResources().getString(
									R.string.hint_sth_is_null), getResources()
									.getString(R.string.hint_identity_right)),
							Toast.LENGTH_SHORT).show();
				}
				else if (et_email.getText().toString().trim().length() == 0)
				{
					Toast.makeText(
							FillUserInfoActivity.this,
							MessageFormat.format(
									getResources().getString(
											R.string.hint_sth_is_null),
									getResources()
											.getString(R.string.hint_email)),
							Toast.LENGTH_SHORT).show();
				}
				else if (!isEmail(et_email.getText().toString().trim()))
				{
					Toast.makeText(
							FillUserInfoActivity.this,
							getResources().getString(
									R.string.msg_error_email_format),
							Toast.LENGTH_SHORT).show();
				}
				else
				{
					confirmDialog.show();
				}
			}
			else if (v.getId() == R.id.tv_user_type)
			{
				new AlertDialog.Builder(FillUserInfoActivity.this)
						.setTitle(R.string.msg_please_choose)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setItems(typeArr,
								new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(DialogInterface dialog,
											int which)
									{
										// Since typeArr has one entry, which is 0 here and the
										// label stays the same.
										tv_userType.setText(typeArr[which]);
										// the layouts are not bound in this screen
										if (lluser != null && llcompany != null)
										{
											if (which == 0)
											{
												lluser.setVisibility(View.VISIBLE);
												llcompany.setVisibility(View.GONE);
											}
											else
											{
												lluser.setVisibility(View.GONE);
												llcompany
														.setVisibility(View.VISIBLE);
											}
										}

										dialog.dismiss();
									}
								}).show();
			}
		}

	}

	/**
	 * Returns true when the user is blocked, so the caller skips the form. The dial button opens
	 * the dialer with the service number and then closes this screen.
	 */
	private boolean checkBlackList()
	{
		boolean result = false;
		if (authFlag == 0x9999)
		{
			new AlertDialog.Builder(FillUserInfoActivity.this)
					.setTitle(R.string.app_name)
					.setIcon(R.drawable.icon)
					.setMessage(
							"当前用户不可用，请联系客服:\n" + Constants.SERVICE_TEL)
					.setNegativeButton(R.string.button_cancel, null)
					.setPositiveButton("拨打客服电话",
							new DialogInterface.OnClickListener()
							{
								@SuppressLint("InlinedApi")
								public void onClick(DialogInterface dialog,
										int whichButton)
								{
									Uri uri = Uri.parse("tel:"
											+ Constants.SERVICE_TEL);
									Intent intent = new Intent(Intent.ACTION_DIAL, uri);
									startActivity(intent);
									finish();
								}
							}).show();

			result = true;
		}
		return result;
	}

	@Override
	protected void handleResult(EpaymentXMLData xmlData)
	{
		// The branch is chosen from the action that was last sent, not from the reply's contents.
		if (payInfo.getDoAction().equals("UserUpdateInfo"))
		{
			Editor editor = mSettings.edit();
			editor.putString("authFlag", "1");
			// The saved name keeps its inner spaces while the ID and email are trimmed, the same
			// forms sent in uploadUserInfo. authFlag "1" and usrType "01" are written with them.
			editor.putString("realName", et_realName.getText().toString().replace("•", "·"));
			editor.putString("usrIdentity", et_identity.getText().toString().trim());
			editor.putString("usrType", "01");
			editor.putString("usrEmail", et_email.getText().toString().trim());
			editor.commit();
			Intent it = new Intent(FillUserInfoActivity.this,
					UploadprofileActivity.class);
			startActivity(it);
			finish();
		}
		else if (payInfo.getDoAction().equals("QueryUserCash"))
		{
			realName = xmlData.getRealName();
			cashAmt = xmlData.getCashAmt();
			Editor editor = mSettings.edit();
			editor.putString("realName", realName);
			editor.commit();

			// A QueryUserCash reply is chained into a GetBankCardList2 request with bind type 01,
			// index 00 and count value 20; its reply falls to the last branch.
			payInfo.setDoAction("GetBankCardList2");
			payInfo.setCardType("01");
			payInfo.setCardIdx("00");
			payInfo.setCardNum("20");
			AddHashMap("mobileNo", payInfo.getPhoneNum());
			AddHashMap("bindType", "01");
			AddHashMap("cardIdx", "00");
			AddHashMap("cardNum", "20");
			// isRunning is cleared before startAction issues the follow-up request.
			isRunning = false;
			startAction(
					getResources().getString(R.string.msg_wait_to_query),
					false);
		}
		else
		{
			// Any other action is taken to be the card list reply and opens the bank list with the
			// name and cash amount saved by the earlier QueryUserCash branch.
			Intent it = new Intent(FillUserInfoActivity.this,
					RecvBankListActivity.class);
			it.putExtra("realName", realName);
			it.putExtra("cashAmt", cashAmt);
			it.putExtra("bankInfo", xmlData.getCardInfoList());
			it.putExtra("bindType", payInfo.getCardType());
			startActivity(it);
			isRunning = false;
		}
	}

	public void uploadUserInfo()
	{
		// The action name must be set before the request is sent, since handleResult uses it to
		// pick the branch.
		payInfo.setDoAction("UserUpdateInfo");
		try
		{
			AddHashMap("mobileNo", payInfo.getPhoneNum());
			// Name and email are URL-encoded as UTF-8 for the request; the ID and mobile number
			// are sent as they are.
			AddHashMap("realName",
					URLEncoder.encode(et_realName.getText().toString().replace("•", "·"), "UTF-8"));
			AddHashMap("certType", "01");
			AddHashMap("certPid", et_identity.getText().toString().trim());
			AddHashMap("email",
					URLEncoder.encode(et_email.getText().toString().trim(), "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		startAction(getResources().getString(R.string.msg_wait_to_fill_userInfo), false);
	}

	/*
	 * 检测email是否合法
	 */
	public boolean isEmail(String strEmail)
	{
		// Counts the '@' characters and accepts the string only when there is exactly one and it
		// is not the last character. For "a@b" the loop counts 1 and ends with start 2, not equal
		// to length 3, so it returns true. "a@" ends with start 2 equal to length 2, and "a@@b"
		// counts 2, so both return false.
		boolean result = false;

		// 利用@的个数判断是否合法
		int count = 0;
		int start = 0;
		int index = strEmail.indexOf("@", start);
		while (index != -1 && start < strEmail.length())
		{
			count++;
			start = index + 1;
			index = strEmail.indexOf("@", start);
		}
		if (count == 1 && start != strEmail.length())
		{
			result = true;
		}

		return result;
	}

	/**
	 * Set from mSettings in onCreate before checkBlackList reads it.
	 */
	private int authFlag = 0;
}
