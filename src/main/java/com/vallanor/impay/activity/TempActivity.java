/*
 * Shows the activity_temp layout with a title taken from the launching intent's "title" extra;
 * handleResult ignores every result.
 */
package com.vallanor.impay.activity;

import android.os.Bundle;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.xml.EpaymentXMLData;

/**
 * <p>
 * 临时测试页
 * </p>
 */
public class TempActivity extends BaseActivity{

	String title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_temp);
		title = getIntent().getStringExtra("title");
		initTitle(title);
	}
	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
		
	}
}
