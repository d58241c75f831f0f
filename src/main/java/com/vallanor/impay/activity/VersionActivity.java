/*
 * Shows the installed version name with a "V" in front; for example, versionName "2.1" is shown as
 * "V2.1".
 */
package com.vallanor.impay.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.xml.EpaymentXMLData;

/**
 * Shows the version of the app.
 */
public class VersionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version);
		initTitle(R.string.text_version);
		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Only when the package manager can't find this package does it fall back to the
			// client version in payInfo, or to "" when payInfo is null.
			version = payInfo == null ? "" : payInfo.getClientVersion();
		}
		((TextView) findViewById(R.id.tv_version)).setText("V" + version);
	}

	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
	}
}
