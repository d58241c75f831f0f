/*
 * Loads an HTML page bundled in the app's assets into the base class's web view, turns on
 * JavaScript and exposes a Console object to page scripts under the name console; initTitle and
 * handleResult do nothing.
 */
package com.vallanor.impay.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;

import com.vallanor.impay.base.DroidBaseActivity;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.xml.EpaymentXMLData;

public class Html5DemoActivity extends DroidBaseActivity {

    private Button btnAdd;
    WebView webView;

 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
     super.loadUrl("file:///android_asset/web/www/apps/demohtml5/www/remotehtml/index.html");
     LogUtil.printInfo("HTML5 demo: null");

     appView.getSettings().setJavaScriptEnabled(true);
     appView.addJavascriptInterface(new Console(), "console");
 }

    @Override
    public void initTitle(String titleStr) {

    }

    @Override
    protected void handleResult(EpaymentXMLData mEData) {

    }
}
