/*
 * Parses the instruction list cached in the "intro" setting and shows the entry whose code matches
 * the extra. It needs no request, so handleResult does nothing.
 */
package com.vallanor.impay.activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.data.NoticeInfo;
import com.vallanor.impay.protocol.IntroduceResponse;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.xml.EpaymentXMLData;

import org.json.simple.parser.ParseException;

/**
 * Shows the user instruction whose code is the "INTRO_CODE" extra, from the instructions kept
 * under the setting "intro".
 */
public class UserInstructionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_instruction);
		String code = getIntent().getStringExtra("INTRO_CODE");
		TextView content = (TextView) findViewById(R.id.tv_notice_content);
		IntroduceResponse response = new IntroduceResponse();
		try {
			response.parseResponse(mSettings.getString("intro", ""));
			// Every entry is checked, so if several share the code, the last one wins. With no
			// match, the title and the text stay as the layout has them.
			for (NoticeInfo info : response.getList()) {
				if (info.getCode().equals(code)) {
					initTitle(info.getTitle());
					// The stored text holds the escape backslash-r backslash-n as literal
					// characters, so these are turned into real newlines before the HTML is
					// rendered.
					content.setText(Html.fromHtml(info.getContent().replace("\\r\\n", "\n")));
				}
			}
		} catch (ParseException e) {
			// Cached text that can't be parsed leaves the screen without title or content instead
			// of closing it.
			e.printStackTrace();
		}
	}

	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
	}
}
