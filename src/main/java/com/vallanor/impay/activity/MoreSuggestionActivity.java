/*
 * Collects free-text feedback and posts it with device details to a feedback server. The button
 * rejects empty text, then httpData builds the form and sends it through the shared
 * AsyncHttpClient. onStart creates and shows the progress dialog, and onSuccess or onFailure
 * dismisses it and shows a toast. A 200 reply closes the screen.
 */
package com.vallanor.impay.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.xml.EpaymentXMLData;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.Header;

public class MoreSuggestionActivity extends BaseActivity {

	private EditText et_suggestion_info;
	private Button btn_suggestion_ok;
	private ProgressDialog progressDialog;
	private AsyncHttpClient client = new AsyncHttpClient();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_suggestion);

		btn_suggestion_ok = (Button) findViewById(R.id.btn_suggestion_ok);
		et_suggestion_info = (EditText) findViewById(R.id.et_suggestion_info);
		btn_suggestion_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an empty string is refused; text made only of spaces passes and is sent.
				if (et_suggestion_info.getText().toString().length() == 0) {
					Toast.makeText(
							MoreSuggestionActivity.this,
							MoreSuggestionActivity.this.getResources()
									.getString(R.string.text_more_suggestion_info_null), Toast.LENGTH_SHORT).show();
				} else {
					httpData();
				}
			}
		});
	}

	@SuppressLint("NewApi")
	private void httpData() {
		// AsyncHttpClient posts in the background and answers on the UI thread, so the progress
		// dialog shows while the form is sent. Timeout is 10000 ms, that is 10 s.
		client.setTimeout(10000);
		RequestParams params = new RequestParams();
		params.put("platform", "Android");
		params.put("app_version", "3.2.3");
		params.put("app_user", "juyinzhifu");
		// mSettings comes from BaseActivity; when BINDPHONENUM is unset, an empty mobile number is
		// sent.
		params.put("mobile_no", mSettings.getString("BINDPHONENUM", ""));
		params.put("content", et_suggestion_info.getText().toString());
		// os_info joins the OS release, brand, model, CPU ABI and the "widthxheight" string from
		// getWidth, one per line.
		params.put("os_info", "手机系统版本：" + Build.VERSION.RELEASE + "\n手机品牌：" + Build.BRAND + "\n手机型号：:" + Build.MODEL
				+ "\n手机cpu：" + Build.CPU_ABI + "\n手机分辨率：" + getWidth());
		// The feedback server's address is the setting "impay.feedback.url", by default this machine.
		client.post(System.getProperty("impay.feedback.url", "http://127.0.0.1:8342/api/") + "?r=feedback.feedback.create", params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

				super.onFailure(statusCode, headers, responseBody, error);
				// progressDialog was created in onStart, which runs before the failure or success callback.
				progressDialog.dismiss();
				Toast.makeText(MoreSuggestionActivity.this, R.string.text_more_suggestion_info_fail,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {

				super.onFinish();
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {

				super.onProgress(bytesWritten, totalSize);
			}

			@Override
			public void onRetry() {

				super.onRetry();
			}

			@Override
			public void onStart() {
				getDialog();
				progressDialog.show();

				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				super.onSuccess(statusCode, headers, responseBody);
				progressDialog.dismiss();
				// Any other success code dismisses the dialog but shows no toast and keeps the
				// screen open.
				if (statusCode == 200) {
					Toast.makeText(MoreSuggestionActivity.this, R.string.text_more_suggestion_info_success,
							Toast.LENGTH_SHORT).show();
					MoreSuggestionActivity.this.finish();
				}
			}
		});
	}

	/**
	 * Creates a fresh dialog for each send. onStart calls this before show, so the dismiss calls
	 * in the result callbacks always have a dialog.
	 */
	private void getDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.text_more_suggestion_info_upload));
	}

	/**
	 * Despite its name, returns both sides of the default display in pixels as "widthxheight", for
	 * example 1080 and 1920 give "1080x1920".
	 */
	private String getWidth() {
		WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final int width = mWindowManager.getDefaultDisplay().getWidth();
		final int height = mWindowManager.getDefaultDisplay().getHeight();
		return width + "x" + height;
	}

	@Override
	protected void handleResult(EpaymentXMLData xmlData) { // 后台回调，此处空
	}
}
