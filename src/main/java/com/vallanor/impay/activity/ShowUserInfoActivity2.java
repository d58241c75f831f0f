/*
 * Shows the stored real name, identity type, partly masked identity number and a text for the
 * stored authFlag, all read from mSettings with no network query. Tapping the status text opens
 * the upload screen unless status is 2 or 3. When a result code of 128 comes back, the label is
 * set to under review and status is read again from mSettings.
 */
package com.vallanor.impay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.xml.EpaymentXMLData;

public class ShowUserInfoActivity2 extends BaseActivity
{
	private TextView tv_param01_content;
	private TextView tv_param02;
	private TextView tv_param02_content;
	private TextView tv_auth_status;
	/**
	 * Last authFlag read from mSettings as an int; it decides whether tapping the status opens the
	 * upload screen.
	 */
	private int status = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 128 is acted on: the label is set directly, while status is re-read so
		// later taps use the stored flag.
		if (resultCode == 128) {
			tv_auth_status.setText("实名审核中");
			status = Integer.parseInt(mSettings.getString(
					"authFlag", "0"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.show_user_info2);

		initTitle(R.string.hint_user_info);
		initNetwork();

		tv_param01_content = (TextView) findViewById(R.id.tvcb_param01_content);
		tv_param02         = (TextView) findViewById(R.id.tvcb_param02);
		tv_param02_content = (TextView) findViewById(R.id.tvcb_param02_content);
		tv_param01_content.setText(mSettings.getString(
				"realName", ""));

		if (mSettings.getString("usrType", "01").equals(
				"01"))
			tv_param02.setText("身份证");
		else
			tv_param02.setText("企业机构代码");

		String identity = mSettings.getString("usrIdentity", "");
		// For example a 10-character value ABCDEFGHIJ becomes ABCDEF**IJ; values of 8 or fewer
		// characters are shown unmasked.
		if (identity.length() > 8) {

			// 保留前6位和后2位，中间用*遮盖
			int num = identity.length() - 8;
			identity = identity.substring(0, 6);
			for (int j = 0; j < num; j++) {
				identity = identity + "*";
			}
			identity = identity
					+ mSettings
							.getString("usrIdentity", "")
							.substring(
									mSettings.getString(
											"usrIdentity", "")
											.length() - 2,
									mSettings.getString(
											"usrIdentity", "")
											.length());

		}

		tv_param02_content.setText(identity);

		tv_auth_status = (TextView) findViewById(R.id.tv_auth);

		status = Integer.parseInt(mSettings.getString(
				"authFlag", "0"));

		if (status == 1) {
			tv_auth_status.setText("未实名认证");
		} else if (status == 2) {
			tv_auth_status.setText("实名审核中");
		} else if (status == 3) {
			tv_auth_status.setText("实名审核通过");
		} else if (status == 4) {
			// The reMark default only applies when the key is missing; a stored empty remark falls
			// through to the plain failure text.
			if (!mSettings.getString("reMark", "认证失败")
					.equals("")) {
				tv_auth_status.setText("失败原因:"
						+ mSettings.getString("reMark",
								"认证失败"));
			} else {
				tv_auth_status.setText("认证失败");
			}

		} else {
			// Flags other than 1 to 4 leave the status text empty, and tapping it still opens the
			// upload screen.
			tv_auth_status.setText("");
		}

		tv_auth_status.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((status != 2) && (status != 3)) {
					Intent it = new Intent(ShowUserInfoActivity2.this,
							UploadprofileActivity.class);
					startActivityForResult(it, 0);
				}
			}
		});
	}

	 @Override
	protected void handleResult(EpaymentXMLData eXMLData) {
		
	}
}
