/*
 * Reads the raw protocol text once in onCreate, decodes it as UTF-8 and turns CRLF line ends into
 * plain newlines before showing it; the screen sends no request, so handleResult does nothing.
 */
package com.vallanor.impay.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

/**
 * Shows the user protocol (res/raw/protocol) under the title whose string id is the "title" extra.
 */
public class RegisterProtocolActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.protocol);
		initTitle(getIntent().getIntExtra("title", R.string.title_protocol));
		InputStream is = getResources().openRawResource(R.raw.protocol);
		ByteArrayBuffer bb = new ByteArrayBuffer(8192);
		try {
			// Reads one byte at a time until read returns -1 at the end of the stream. The buffer
			// grows past its 8192-byte start as needed, so a longer text is still read whole.
			for (int current; (current = is.read()) != -1;) {
				bb.append(current);
			}
			is.close();
		} catch (IOException e) {
			// A failed read keeps the bytes read so far, and those are still shown.
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.tv_protocol)).setText(EncodingUtils.getString(bb.toByteArray(), "UTF8").replaceAll("\r\n", "\n"));
	}

	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
	}
}
