/*
 * Hosts a Cordova web view that loads a bundled local HTML page. Implementing CordovaInterface
 * lets plugins reach this activity, its thread pool and activity results. A plugin that calls
 * startActivityForResult becomes activityResultCallback, and onActivityResult forwards results to
 * it. Errors passed to onError are also posted to the web view, with the error code as the message
 * id.
 */
package com.vallanor.impay.train;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vallanor.impay.activity.Console;
import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class TrainQueryActivity extends BaseActivity implements CordovaInterface {

    private boolean keepRunning;
    /**
     * Holds the keepRunning value saved when a plugin starts an activity for a result.
     */
    private boolean activityResultKeepRunning;
    private CordovaPlugin activityResultCallback;
    /**
     * Creates threads on demand and reuses idle ones; plugins get it through getThreadPool.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private CordovaWebView cordovaWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_tinyshop_activity);

        cordovaWebView = (CordovaWebView) findViewById(R.id.tutorialView);

        cordovaWebView.loadUrl("file:///android_asset/web/www/20004/www/demo/index.html");

        Config.init(this);

        cordovaWebView.getSettings().setJavaScriptEnabled(true);
        // Exposes a Console object to page scripts under the name "console".
        cordovaWebView.addJavascriptInterface(new Console() ,"console");
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onDestroy() {
        // The web view is torn down before the activity's own destroy runs.
        cordovaWebView.handleDestroy();
        super.onDestroy();
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Every plugin message gets a null reply.
        return null;
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        // The plugin is recorded as the receiver of the result for the activity just started.
        this.activityResultCallback = command;
        this.activityResultKeepRunning = this.keepRunning;

        // Activities started by a plugin for a result turn keepRunning off
        if (command != null) {
            this.keepRunning = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The callback is not cleared after use, so the same plugin also receives later results.
        CordovaPlugin callback = this.activityResultCallback;
        if(callback != null) {
            callback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void handleResult(EpaymentXMLData xmlData) {

    }

    @Override
    public void onError(EpaymentXMLData xmlData, String errorCode, String errorMsg) {
        super.onError(xmlData, errorCode, errorMsg);
        // The error code becomes the message id and the error text its data.
        cordovaWebView.postMessage(errorCode, errorMsg);
    }

}
