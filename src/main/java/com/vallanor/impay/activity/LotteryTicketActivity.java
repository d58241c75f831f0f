package com.vallanor.impay.activity;

import android.os.Bundle;

import com.vallanor.impay.base.DroidBaseActivity;
import com.vallanor.impay.xml.EpaymentXMLData;

/**
 * The lottery: a page from the app's assets whose requests go through the Connection plug-in.
 */
public class LotteryTicketActivity extends DroidBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added before loadUrl, since an interface takes effect only for pages loaded after it is
		// added.
		appView.addJavascriptInterface(new Console(), "console");
		loadUrl("file:///android_asset/web/www/lottery/index.html");
	}

	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
	}
}
