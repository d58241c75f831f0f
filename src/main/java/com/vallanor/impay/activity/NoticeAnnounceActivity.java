/*
 * Shows one notice passed in the intent as a serializable NoticeInfo under "notice". Its title,
 * content and release time go into the layout's three text views. No server request is made, so
 * handleResult stays empty.
 */
package com.vallanor.impay.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.data.NoticeInfo;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.xml.EpaymentXMLData;

public class NoticeAnnounceActivity extends BaseActivity {

	private TextView tv_notice_title;
    private TextView tv_notice_content;
    private TextView tv_notice_time;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_announce);
		tv_notice_title = (TextView) findViewById(R.id.tv_notice_title);
        tv_notice_content = (TextView) findViewById(R.id.tv_notice_content);
        tv_notice_time = (TextView) findViewById(R.id.tv_time);
		initTitle(R.string.title_notice);
		NoticeInfo  mnotice = (NoticeInfo) getIntent().getSerializableExtra("notice");
		// Without a "notice" extra the cast gives null, and the three text views keep the layout's
		// default text.
		if (mnotice!=null) {
			LogUtil.printInfo(mnotice.toString());
			tv_notice_title.setText(mnotice.getTitle());
			tv_notice_content.setText(mnotice.getContent());
			tv_notice_time.setText(mnotice.getReleaseTime());
		}
		
	}

	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
		
		
	}

}
