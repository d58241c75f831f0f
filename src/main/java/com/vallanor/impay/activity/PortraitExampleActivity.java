package com.vallanor.impay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.xml.EpaymentXMLData;

/**
 * Shows how the identity photos should be taken; with the "ifEnterPhoto" extra the button goes
 * on to taking them, otherwise it closes.
 */
public class PortraitExampleActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.portrait_example);
		initTitle(R.string.title_check_example_url);
		findViewById(R.id.btn_i_know).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Read from the intent that opened this screen, at click time. Without the extra
				// this is false and the button only closes.
				if (getIntent().getBooleanExtra("ifEnterPhoto", false)) {
					startActivity(new Intent(PortraitExampleActivity.this, UploadprofileActivity.class));
				}
				// Finishes in both cases, so going back from the photo screen skips this example.
				finish();
			}
		});
	}

	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
	}
}
