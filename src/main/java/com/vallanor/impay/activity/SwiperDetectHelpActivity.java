package com.vallanor.impay.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.xml.EpaymentXMLData;

public class SwiperDetectHelpActivity extends BaseActivity {
	private WebView contentWebView = null;

	String brandAll = "samsung,huawei,xiaomi,coolpad";
	String baseUrl = "http://help.example/static/help/view/help.html#!/phone/";
	String mathml = "<html><body><math xmlns=\"http://www.w3.org/1998/Math/MathML\"><mrow><msup> <mi>x</mi> <mn>2</mn> </msup></mrow></math> END OF TEST</body></html>";
	String brand;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.swiper_detect_help);
		contentWebView = (WebView) findViewById(R.id.webview);

		contentWebView.getSettings().setJavaScriptEnabled(true);
		contentWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		contentWebView.getSettings().setAppCacheEnabled(false);
		contentWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
				true);

		contentWebView
				.loadUrl("file:///android_asset/web/www/30003/view/help.html");

		contentWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});

		contentWebView.setWebViewClient(new MyWebViewClient());
		brand = getBrand();

		String url = getURL(brand);
		contentWebView.loadUrl(url);

	}

	private class MyWebViewClient extends WebViewClient {
		/**
		 * Returning true tells the WebView that the host handled the URL. Other links are loaded
		 * into the same view with view.loadUrl, so they stay in this screen. The finish URL closes
		 * the activity and loads nothing.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean openValue = true;
			if (url.contains("http://finishwebview")) {
				SwiperDetectHelpActivity.this.finish();
				openValue = false;
			} else {
				view.loadUrl(url);
				openValue = true;
			}
			return openValue;
		}

	}

	public String getURL(String brand) {
		String url = baseUrl + brand;
		Log.i(TAG, url);
		return url;
	}

	/**
	 * Lowercases Build.BRAND and keeps it only if it occurs in brandAll; otherwise it uses
	 * "other". For example, a brand of Xiaomi becomes xiaomi and yields baseUrl + "xiaomi", while
	 * an unlisted brand yields baseUrl + "other".
	 */
	public String getBrand() {
		String brand = Build.BRAND.toLowerCase();
		Log.i(TAG, "brand:" + brand);
		if (!brandAll.contains(brand)) {
			brand = "other";
		}
		return brand;
	}

	@Override
	protected void handleResult(EpaymentXMLData xmlData) {

	}
}
