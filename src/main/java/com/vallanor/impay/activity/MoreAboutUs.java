/*
 * Shows the about-us layout. handleResult has an empty body, so any result delivered to this
 * screen is ignored.
 */
package com.vallanor.impay.activity;

import android.os.Bundle;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.xml.EpaymentXMLData;

public class MoreAboutUs extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_about_us);
	}

	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
		
	}



}
