/*
 * Starts payment screens from JavaScript and reports their outcome back to the page. initialize
 * takes the host BaseActivity and its PayInfo. execute sends doPay to fill that PayInfo from an
 * order object and open CommonPayMethodActivity, and sends doService to build an SDK query string
 * from a JSON array and open CommonPayMethodSDKActivity. A successful launch sends nothing through
 * the CallbackContext; instead onActivityResult calls the page's success() or failed() function.
 */
package com.rennemex.cordova.safepay;

import android.content.Intent;
import android.content.SharedPreferences;

import com.vallanor.impay.activity.CommonPayMethodActivity;
import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.encoder.MoneyEncoder;
import com.vallanor.impay.sdk.CommonPayMethodSDKActivity;
import com.vallanor.impay.utils.LogUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Safepay extends CordovaPlugin {
    public static final String TAG = "Connection";
    private BaseActivity activity;
    /**
     * This is the same PayInfo object the activity holds, so each doPay edit is visible to the
     * activity, and any value a call does not set carries over from earlier calls.
     */
    private PayInfo payInfo;
    private SharedPreferences mSettings;

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     * 
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The host activity must be a BaseActivity, or this cast throws while the plugin
        // initializes.
        activity = (BaseActivity) cordova.getActivity();
        activity.initNetwork();
        payInfo = activity.payInfo;
        mSettings = activity.mSettings;
        super.initialize(cordova, webView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LogUtil.printInfo("onActivityResult");

        // Only result codes 128 and 130 reach the page, and requestCode is not checked. With
        // either of those codes, a null intent calls failed() and any non-null intent calls
        // success().
        if (resultCode == 128
                || resultCode == 130) {
            if (intent == null) {
                LogUtil.printInfo("error or cancel");
                webView.loadUrl("javascript: failed()");
            } else {
                LogUtil.printInfo("success");
                webView.loadUrl("javascript: success()");
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean execute(String action, JSONArray args,
            CallbackContext callbackContext) throws JSONException {
        if (action.equals("doPay")) {
            doPay(args.getString(0), callbackContext);
        } else if (action.equals("doService")) {
            doService(args.getString(0), callbackContext);
        }

        // Returns true for every action, so an unknown action name gets no error and no callback
        // at all.
        return true;
    }

    private void doPay(String requestUrl, CallbackContext callbackContext) {
        LogUtil.printInfo("doPay,requestUrl=" + requestUrl);
        try {
            payInfo.setDoAction("SubmitOrder");
            // requestUrl holds JSON object text, not a URL. A missing key makes getString throw,
            // and the catch then reports "failed".
            JSONObject obj = new JSONObject(requestUrl);
            if (obj != null) {
                payInfo.setProductType(obj.getString("merchantName"));
                String money = obj.getString("orderAmt");
                // A decimal point cuts off the fraction before decoding: "12.50" passes "12" to
                // MoneyEncoder.decodeFormat, while "12" passes unchanged.
                if (money.indexOf(".") == -1) {
                    payInfo.setTransactAmount(MoneyEncoder.decodeFormat(obj
                            .getString("orderAmt")));
                } else {
                    money = money.substring(0, money.indexOf("."));
                    payInfo.setTransactAmount(MoneyEncoder.decodeFormat(money));
                }
                payInfo.setMerchantId(obj.getString("merchantId"));
                payInfo.setProductId(obj.getString("productId"));
                payInfo.setOrderDesc(obj.getString("orderDesc"));
                payInfo.setOrderRemark(obj.getString("orderRemark"));

                Intent intent = new Intent();
                intent.setClass(cordova.getActivity(),
                        CommonPayMethodActivity.class);
                // PayInfo goes to the pay screen as an intent extra under "payInfo", and request
                // code 1 routes the screen's result to this plugin's onActivityResult.
                intent.putExtra("payInfo", payInfo);
                cordova.startActivityForResult(this, intent, 1);

            }
        } catch (Exception e) {
            // Failure is reported through success() with the text "failed", so the page must check
            // the returned string rather than rely on its error callback.
            callbackContext.success("failed");
        }
    }

    /**
     * Expects a JSON array whose first element is an object. Its fields go into the query string
     * without URL encoding, under the names SDKParamsUtils.parseUrl reads.
     */
    private void doService(String requestUrl, CallbackContext callbackContext) {
        LogUtil.printInfo("doService,requestUrl=" + requestUrl);
        String sdkUrl = "jfsdk://sdk.pay.example/pay?";
        try {
            // requestUrl must hold a JSON array. getJSONObject(0) throws on an empty array, and
            // the catch turns that into "failed".
            JSONArray arr = new JSONArray(requestUrl);

            if (arr != null) {
                JSONObject obj = arr.getJSONObject(0);
                if (obj != null) {
                    // Input keys are renamed on the way: phone becomes user_phone_number,
                    // out_trade_no becomes out_order_id, and total_fee becomes amount. Values are
                    // appended as they are, so partner_id "p1" adds "&partner_id=p1".
                    sdkUrl += "sdk_method=pay&partner_id=";
                    sdkUrl += obj.getString("partner_id");
                    sdkUrl += "&merchant_id=";
                    sdkUrl += obj.getString("merchant_id");
                    sdkUrl += "&product_id=";
                    sdkUrl += obj.getString("product_id");
                    sdkUrl += "&user_phone_number=";
                    sdkUrl += obj.getString("phone");
                    sdkUrl += "&out_order_id=";
                    sdkUrl += obj.getString("out_trade_no");
                    sdkUrl += "&amount=";
                    sdkUrl += obj.getString("total_fee");

                    Intent intent = new Intent();
                    intent.setClass(cordova.getActivity(),
                            CommonPayMethodSDKActivity.class);
                    // The finished query string goes to CommonPayMethodSDKActivity under
                    // "requestUrl", and its result also comes back through onActivityResult.
                    intent.putExtra("requestUrl", sdkUrl);
                    cordova.startActivityForResult(this,
                            intent, 1);
                } else {
                    callbackContext.success("failed");
                }
            }
        } catch (Exception e) {
            callbackContext.success("failed");
        }
    }

    /**
     * Fills PayInfo like doPay but from an already parsed object, and passes orderAmt to
     * decodeFormat without cutting off any fraction.
     */
    private void doService(JSONObject obj, CallbackContext callbackContext) {
        try {

            payInfo.setDoAction("SubmitOrder");

            payInfo.setProductType(obj.getString("merchantName"));
            payInfo.setTransactAmount(MoneyEncoder.decodeFormat(obj
                    .getString("orderAmt")));
            payInfo.setMerchantId(obj.getString("merchantId"));
            payInfo.setProductId(obj.getString("productId"));

            payInfo.setOrderDesc(obj.getString("orderDesc"));
            payInfo.setOrderRemark(obj.getString("orderRemark"));
            Intent intent = new Intent();
            intent.setClass(cordova.getActivity(),
                    CommonPayMethodActivity.class);
            intent.putExtra("payInfo", payInfo);
            cordova.startActivityForResult(this, intent, 1);
        } catch (Exception e) {
            callbackContext.success("failed");
        }
    }

    /**
     * Sends the message through success() when it is non-empty. A null or empty message goes to
     * error() with a fixed text instead.
     */
    private void callSafepayService(String message,
            CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message); // Thread-safe.
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }
}
