/*
 * Shows a notice text from a raw resource in a TextView whose paint has a white-to-light-gray
 * vertical gradient. onCreate reads the resource byte by byte into a buffer, decodes it as UTF-8,
 * turns CRLF into LF and sets it as the text. handleResult does nothing.
 */
package com.vallanor.impay.train;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.widget.TextView;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

public class TrainProtocolActivity extends BaseActivity {

	private TextView mTvProtocol;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.protocol);
		initTitle(R.string.title_train_protocol);
		
		mTvProtocol = (TextView) findViewById(R.id.tv_protocol);

        //设置渐变效果
        Shader shader = new LinearGradient(0,0,0,20,
                Color.WHITE,Color.LTGRAY, Shader.TileMode.CLAMP);
        // The gradient runs from y 0 to 20 pixels; with CLAMP, text below 20 pixels is drawn in
        // light gray.
        mTvProtocol.getPaint().setShader(shader);
		
		InputStream is = this.getResources().openRawResource(R.raw.train_notice);
		// 8192 is only the starting capacity; the buffer grows as bytes are appended.
		ByteArrayBuffer bb = new ByteArrayBuffer(8192);
		
		try {
			int current;
			while (true) {
				current = is.read();
				// read returns -1 at end of stream; an IOException also ends the loop and keeps
				// the bytes read so far.
				if (current == -1) {
					break;
				}
				bb.append(current);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		LogUtil.printInfo(EncodingUtils.getString(bb.toByteArray(), "UTF8"));
		// Converts Windows line endings so each break is a single newline.
		mTvProtocol.setText(EncodingUtils.getString(bb.toByteArray(), "UTF8").replaceAll("\r\n", "\n"));
	}

	@Override
	protected void handleResult(EpaymentXMLData xmlData) {

	}
	


}
