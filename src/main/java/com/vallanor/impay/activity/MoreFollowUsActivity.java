/*
 * Shows a help screen for following an account on WeChat. On open it copies a fixed account name
 * to the clipboard. Its button then opens the WeChat app through an IWXAPI built from APP_ID, or
 * shows a toast when the app is not installed. handleResult is empty because this screen sends no
 * request.
 */
package com.vallanor.impay.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.xml.EpaymentXMLData;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class MoreFollowUsActivity extends BaseActivity {

	private Button btnOpenWX;
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private IWXAPI api;

	@SuppressLint({ "NewApi", "ServiceCast" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_follow_us);
		initTitle("帮助");

		btnOpenWX = (Button) findViewById(R.id.btn_open_wx);
		api = WXAPIFactory.createWXAPI(this, APP_ID, false);

		// android.content.ClipboardManager exists from API 11, while older devices only have the
		// android.text one, so the cast follows the running SDK level. Both branches put the same
		// text on the clipboard.
		if (Build.VERSION.SDK_INT >= 11) {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText("example_account");

		} else {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText("example_account");
		}

		LogUtil.printInfo(Build.VERSION.SDK_INT + "==============" + Build.VERSION.RELEASE);

		btnOpenWX.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (api.isWXAppInstalled()) {
					api.openWXApp();
				} else {
					Toast.makeText(MoreFollowUsActivity.this, "请先安装微信", Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	@Override
	protected void handleResult(EpaymentXMLData xmlData) { // 后台回调，此处空
	}
}
