package com.vallanor.impay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.xml.EpaymentXMLData;

/**
 * Shows the real name and identity number ("name", "id" extras) once more before they are sent;
 * confirming answers RESULT_OK, going back leaves them unsent.
 */
public class UserInfoUploadComfirmActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_upload_confirm);
		initTitle(R.string.title_real_name_auth);
		((TextView) findViewById(R.id.auth_name)).setText(getIntent().getStringExtra("name"));
		((TextView) findViewById(R.id.auth_id_number)).setText(getIntent().getStringExtra("id"));
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only this button answers RESULT_OK. Going back leaves RESULT_CANCELED, and the
				// name and number stay unsent.
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
	}
}
