/*
 * Checks the screens built on Cordova web views: each loads its bundled page, and the Connection
 * and Safepay plug-ins those pages call are driven directly through the view's plug-in manager.
 * call looks a plug-in up by service name and runs execute with a JSONArray of the arguments.
 * Whatever the plug-in sends back is captured in a PageCallback. awaitReply then runs the looper
 * until that result arrives and parses its message. Pay requests from pages open the app's pay
 * screens, and the results handed back to the web screen become javascript success() or failed()
 * loads in the page.
 */
package com.vallanor.impay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.sdk.CommonPayConfirmSDKActivity;
import com.vallanor.impay.sdk.CommonPayMethodSDKActivity;
import com.vallanor.impay.train.TrainProtocolActivity;
import com.vallanor.impay.train.TrainQueryActivity;
import com.vallanor.impay.ui.juyinzhifu.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The web screens and the plug-ins their pages call, as Cordova hands a page's call to them. */
public class WebScreensTest extends ScreenTest {

	/** What a page's callback receives. */
	static class PageCallback extends CallbackContext {
		/**
		 * Holds the latest result only; a plug-in that sends nothing leaves it null, which
		 * pluginChecksOnTheWay relies on.
		 */
		PluginResult result;

		PageCallback(CordovaWebView webView) {
			// Every callback uses the id page1, so replies are told apart by the callback object,
			// not the id.
			super("page1", webView);
		}

		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			result = pluginResult;
		}
	}

	/** The screen's web view: the layout's tutorialView, or the whole window. */
	static CordovaWebView webView(Activity activity) {
		View view = activity.findViewById(R.id.tutorialView);
		// Falls back to the first child of the content view when the layout has no tutorialView.
		return (CordovaWebView) (view != null ? view : ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
	}

	/** The page's call: the plug-in that config.xml registers under the service, with the page's arguments. */
	static PageCallback call(CordovaWebView webView, String service, String action, Object... args) throws Exception {
		PageCallback callback = new PageCallback(webView);
		CordovaPlugin plugin = webView.pluginManager.getPlugin(service);
		// execute must return true, meaning the action was taken, and any result it sent at once
		// is already on the callback.
		assertTrue(plugin.execute(action, new JSONArray(args), callback));
		return callback;
	}

	static JSONObject awaitReply(final PageCallback callback) throws Exception {
		// A request waiting its turn is tried again 100 ms on.
		await(() -> {
			// Each round also moves the main looper clock on 100 ms so delayed retries get to run.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			return callback.result != null;
		});
		// Only OK replies are parsed, and their message must be a JSON object string.
		assertEquals(PluginResult.Status.OK.ordinal(), callback.result.getStatus());
		return new JSONObject(callback.result.getMessage());
	}

	static void assertPage(CordovaWebView webView, String page) throws Exception {
		// The page must be the last URL loaded and must also exist in the assets, so a wrong path
		// fails even when it was loaded.
		assertEquals("file:///android_asset/" + page, shadowOf(webView).getLastLoadedUrl());
		assertNotNull(webView.getContext().getAssets().open(page));
	}

	@Test
	public void eachWebScreenOpensItsPage() throws Exception {
		LocalDealsActivity deals = Robolectric.buildActivity(LocalDealsActivity.class).setup().get();
		assertPage(webView(deals), "web/www/20005/www/view/index.html");
		// A page from elsewhere opens in the browser, not in the view that holds the plug-ins.
		assertTrue(shadowOf(webView(deals)).getWebViewClient().shouldOverrideUrlLoading(webView(deals), "http://m.example.com/deal"));
		// The browser intent carries the page's URL as its data.
		assertEquals("http://m.example.com/deal", shadowOf(deals).getNextStartedActivity().getDataString());
		// The navigation button closes the screen.
		deals.findViewById(R.id.btn_navigation1).performClick();
		assertTrue(deals.isFinishing());

		assertPage(webView(Robolectric.buildActivity(TrainQueryActivity.class).setup().get()), "web/www/20004/www/demo/index.html");
		assertPage(webView(Robolectric.buildActivity(Html5DemoActivity.class).setup().get()),
				"web/www/apps/demohtml5/www/remotehtml/index.html");
		assertPage(webView(Robolectric.buildActivity(LotteryTicketActivity.class).setup().get()), "web/www/lottery/index.html");

		// This screen shows text rather than a page.
		TextView notice = (TextView) Robolectric.buildActivity(TrainProtocolActivity.class).setup().get().findViewById(R.id.tv_protocol);
		assertTrue(notice.getText().toString().startsWith("购票须知"));
	}

	@Test
	public void trainQueryAnswersThePage() throws Exception {
		CordovaWebView page = webView(Robolectric.buildActivity(TrainQueryActivity.class).setup().get());
		// A second request made before the first is answered is answered too, with its own reply.
		PageCallback first = call(page, "Connection", "safeAjax", "", new JSONObject("{application:GetTrainNumberInfo,"
				+ "outCity:北京,arrCity:上海,outDate:'2026-12-20',trainType:G,timeQuantum:'',trainNo:'',page:'1',mobileNo:''}"));
		PageCallback second = call(page, "Connection", "safeAjax", "", new JSONObject("{application:GetLotteryCurrentPeriod}"));
		// The first request is awaited before the second, so both replies arriving shows the later
		// request did not displace the earlier one.
		JSONObject reply = awaitReply(first);
		assertTrue(awaitReply(second).has("lotteryList"));
		assertEquals("0000", reply.getString("respCode"));
		// The server answers this query with one train, G101.
		assertEquals(1, reply.getJSONArray("trainList").length());
		assertEquals("G101", reply.getJSONArray("trainList").getJSONObject(0).getString("trainNo"));
	}

	@Test
	public void lotteryBetIsSavedAndPaidThroughThePayScreen() throws Exception {
		LotteryTicketActivity activity = Robolectric.buildActivity(LotteryTicketActivity.class).setup().get();
		JSONObject period = awaitReply(call(webView(activity), "Connection", "safeAjax", "",
				new JSONObject("{application:GetLotteryCurrentPeriod}"))).getJSONArray("lotteryList").getJSONObject(0);
		// The current period id is today's date in yyyyMMdd form.
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), period.getString("periodId"));

		JSONObject bet = new JSONObject("{application:SaveLotteryBetOrder,realName:'张 三',certType:'01',certPid:'110101199001011234',"
				+ "lotteryId:'001',bookPeriods:'1',totalAmt:'4.00',betData:'01 02 03 04 05 06|07;08 09 10 11 12 13|14',mobileNo:''}");
		// The bet is placed for the period just returned.
		bet.put("periodId", period.getString("periodId"));
		JSONObject order = awaitReply(call(webView(activity), "Connection", "safeAjax", "", bet));
		assertEquals("4.00", order.getString("totalAmt"));

		// orderAmt 400 for a totalAmt of 4.00, counted in hundredths, with the saved order's id
		// passed as orderRemark.
		call(webView(activity), "Safepay", "doPay", "{merchantName:双色球,orderAmt:'400',merchantId:'0002000004',productId:'001',"
				+ "orderDesc:'双色球',orderRemark:'" + order.getString("orderId") + "'}");
		Intent payScreen = shadowOf(activity).getNextStartedActivity();
		assertEquals(CommonPayMethodActivity.class.getName(), payScreen.getComponent().getClassName());
		PayInfo payInfo = (PayInfo) payScreen.getSerializableExtra("payInfo");
		// The plug-in opens the method screen with a SubmitOrder PayInfo and the amount shown with
		// the ￥ sign.
		assertEquals("SubmitOrder", payInfo.getDoAction());
		assertEquals("￥4.00", payInfo.getTransactAmount());

		// Result code 128 with result success makes the screen load success() in the page, while
		// 130 makes it load failed().
		shadowOf(activity).receiveResult(payScreen, 128, new Intent().putExtra("result", "success"));
		assertEquals("javascript: success()", shadowOf(webView(activity)).getLastLoadedUrl());
		shadowOf(activity).receiveResult(payScreen, 130, null);
		assertEquals("javascript: failed()", shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void thirdPartyOrderGoesThroughTheSdkPayScreens() throws Exception {
		String phone = newUser("abc12345");
		Html5DemoActivity activity = Robolectric.buildActivity(Html5DemoActivity.class).setup().get();
		// doService takes a JSON array whose first object is the order.
		call(webView(activity), "Safepay", "doService",
				"[{partner_id:'1001',merchant_id:'0005000001',product_id:'P001',phone:'" + phone + "',out_trade_no:'T20261212',total_fee:'12.50'}]");
		Intent payScreen = shadowOf(activity).getNextStartedActivity();
		Activity sdkScreen = Robolectric.buildActivity(CommonPayMethodSDKActivity.class, payScreen).setup().get();
		assertEquals("￥12.50", ((TextView) sdkScreen.findViewById(R.id.tv_amount)).getText().toString());
		assertEquals(phone, ((TextView) sdkScreen.findViewById(R.id.tv_account)).getText().toString());
		// Paying by card: the server takes the order and the SDK path's swipe-and-confirm screen opens.
		sdkScreen.findViewById(R.id.btn_pay).performClick();
		Intent confirm = started(sdkScreen);
		assertEquals(CommonPayConfirmSDKActivity.class.getName(), confirm.getComponent().getClassName());
		// The card is read and paid, and the page hears it; backing out of another order, it hears that.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
		ThirdPartyPaymentTest.payOnTheSdkConfirmScreen(sdkScreen, confirm);
		shadowOf(activity).receiveResult(payScreen, shadowOf(sdkScreen).getResultCode(), shadowOf(sdkScreen).getResultIntent());
		assertEquals("javascript: success()", shadowOf(webView(activity)).getLastLoadedUrl());
		// A field the page leaves empty is read as empty.
		call(webView(activity), "Safepay", "doService",
				"[{partner_id:'1001',merchant_id:'0005000001',product_id:'',phone:'" + phone + "',out_trade_no:'T20261213',total_fee:'3.00'}]");
		Activity blank = Robolectric.buildActivity(CommonPayMethodSDKActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("￥3.00", ((TextView) blank.findViewById(R.id.tv_amount)).getText().toString());
		// payScreen's intent is reused for a second method screen, which is then closed with back.
		Activity other = Robolectric.buildActivity(CommonPayMethodSDKActivity.class, payScreen).setup().get();
		// A volume key leaves it open, while back closes it, and its result makes the page load
		// failed().
		other.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(!other.isFinishing());
		other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(activity).receiveResult(payScreen, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
		assertEquals("javascript: failed()", shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void pluginChecksOnTheWay() throws Exception {
		LotteryTicketActivity activity = Robolectric.buildActivity(LotteryTicketActivity.class).setup().get();
		CordovaWebView page = webView(activity);
		// An action a plug-in does not have is taken but answers nothing.
		assertNull(call(page, "Connection", "ajax", "", new JSONObject("{application:GetLotteryCurrentPeriod}")).result);
		assertNull(call(page, "Safepay", "refund", "{}").result);
		// A call without its arguments fails before anything is sent.
		try {
			// With no arguments, execute throws JSONException, so nothing reaches the server.
			call(page, "Connection", "safeAjax");
			fail();
		} catch (JSONException expected) {
		}
		// An order the page leaves incomplete is answered "failed" and opens no pay screen.
		PageCallback incomplete = call(page, "Safepay", "doPay", "{merchantName:双色球}");
		// The message is a JSON string, so its quotes are stripped before comparing.
		assertEquals("failed", incomplete.result.getMessage().replace("\"", ""));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The server refuses a bet for a closed period: the page's callback gets an error.
		final PageCallback refused = call(page, "Connection", "safeAjax", "", new JSONObject("{application:SaveLotteryBetOrder,realName:a,"
				+ "certType:'01',certPid:'1',periodId:'20000101',lotteryId:'001',bookPeriods:'1',totalAmt:'2.00',betData:'1',mobileNo:''}"));
		// awaitReply would fail on a non-OK status, so a plain await waits for the refusal.
		await(() -> refused.result != null);
		// The refused bet comes back with status ERROR and the message fail.
		assertEquals(PluginResult.Status.ERROR.ordinal(), refused.result.getStatus());
		assertEquals("\"fail\"", refused.result.getMessage());
	}
}
