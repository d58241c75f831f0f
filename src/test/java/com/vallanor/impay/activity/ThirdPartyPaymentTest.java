/*
 * Plays another app asking this one to pay. A jfsdk URL intent starts SDKManagerService, which
 * opens SDKMangerActivity to enquire about the order; that screen then opens the SDK pay method
 * and confirm screens. Each test registers the partner order on the shared server and builds each
 * screen from the intent the previous one started. It then passes results back up that chain by
 * hand with receiveResult. Outcomes are checked in the last jfsdk_result broadcast, whose sign
 * must equal SignTool's sign over status, remark and amount with the caller's key, and in the
 * order status the server reports.
 */
package com.vallanor.impay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import com.vallanor.impay.data.CardInfo;
import com.vallanor.impay.data.MessageInfo;
import com.vallanor.impay.sdk.CommonPayConfirmSDKActivity;
import com.vallanor.impay.sdk.CommonPayMethodSDKActivity;
import com.vallanor.impay.sdk.SDKManagerService;
import com.vallanor.impay.sdk.SDKMangerActivity;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.SignTool;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Another app asks this one to pay its order or top up a phone, as a third-party caller would. */
public class ThirdPartyPaymentTest extends ScreenTest {
	/**
	 * The application whose started activities and broadcasts the tests inspect.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void readerInTheJack() {
		// Sticky, so screens built later in the test still receive the plugged jack with
		// microphone when they register.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
	}

	/** The caller's request: its order in a URL, sent to the app's payment service. */
	Intent callerAsksToPay(String method, String orderId, String phone) throws Exception {
		// The query names the method, order, merchant, phone and an amount of 12.50, plus the sign
		// key KEY123 that signedAnswer checks the answer against.
		Intent request = new Intent("com.vallanor.impay.sdk.SDKManagerService", Uri.parse("jfsdk://pay?partner_id=P001&sdk_method="
				+ method + "&out_order_id=" + orderId + "&merchant_id=0005000001&user_phone_number=" + phone
				+ "&product_id=0000000001&amount=12.50&order_url=http://merchant/order&sdk_user=shop&sdk_sign_key=KEY123"));
		// The package is set so the intent resolves to this app's service.
		request.setPackage(app.getPackageName());
		// Creates the service and delivers the request as its first start command.
		Robolectric.buildService(SDKManagerService.class, request).create().startCommand(0, 1);
		final Intent[] opened = new Intent[1];
		// The service starts its screen through the application, so the application's started
		// activities are polled.
		await(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
		return opened[0];
	}

	@Test
	public void payACallersOrderAndAnswerItWithASignedResult() throws Exception {
		String phone = newUser("pass1234");
		// 1250 on the server matches the request's 12.50, counted in hundredths.
		server.registerPartnerOrder("M20261212001", "0005000001", 1250);
		Intent manager = callerAsksToPay("pay", "M20261212001", phone);
		assertEquals(SDKMangerActivity.class.getName(), manager.getComponent().getClassName());
		SDKMangerActivity enquiry = Robolectric.buildActivity(SDKMangerActivity.class, manager).setup().get();
		Intent methodIntent = started(enquiry);
		CommonPayMethodSDKActivity method = Robolectric.buildActivity(CommonPayMethodSDKActivity.class, methodIntent).setup().get();
		method.findViewById(R.id.btn_pay).performClick();
		Intent confirmIntent = started(method);
		assertEquals(CommonPayConfirmSDKActivity.class.getName(), confirmIntent.getComponent().getClassName());

		payOnTheSdkConfirmScreen(method, confirmIntent);
		// The signed answer carries the amount in the request's format.
		assertEquals("12.50", signedAnswer().getString("amount"));
		// orderStatus 1 once paid, while the back-out test expects 0 for an order left unpaid.
		assertEquals("1", new JSONObject(post("EnquiryOrder2", phone, null, "orderId", "M20261212001").getJSONData()).getString("orderStatus"));
	}

	/** The card the stand-in reader holds is read on the SDK confirm screen, its PIN typed, and the answer handed back to the method screen. */
	static void payOnTheSdkConfirmScreen(Activity method, Intent confirmIntent) throws Exception {
		final CommonPayConfirmSDKActivity confirm = Robolectric.buildActivity(CommonPayConfirmSDKActivity.class, confirmIntent).setup().get();
		// The password row becoming visible is what the test waits for before typing the PIN.
		await(() -> confirm.findViewById(R.id.llPassword).getVisibility() == View.VISIBLE);
		type(confirm, R.id.et_password, "123456");
		confirm.findViewById(R.id.btn_confirm).performClick();
		await(() -> confirm.isFinishing());
		// The confirm screen closes with result code 131, which is handed to the method screen
		// with its data as if it had returned there.
		assertEquals(131, shadowOf(confirm).getResultCode());
		shadowOf(method).receiveResult(confirmIntent, 131, shadowOf(confirm).getResultIntent());
	}

	/** The app's last jfsdk_result broadcast: a success, signed with the caller's key. */
	JSONObject signedAnswer() throws Exception {
		// The last broadcast sent is taken as the answer.
		Intent answer = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("jfsdk_result", answer.getAction());
		JSONObject result = new JSONObject(answer.getStringExtra("result"));
		assertEquals("0000", result.getString("status"));
		ArrayList<MessageInfo> signed = new ArrayList<MessageInfo>();
		// The sign covers status, remark and amount in that order, so rebuilding it with the same
		// key must give the same string.
		for (String key : new String[] {"status", "remark", "amount"}) {
			MessageInfo m = new MessageInfo();
			m.setKey(key);
			m.setValue(result.getString(key));
			signed.add(m);
		}
		assertEquals(new SignTool().getSign(signed, "KEY123"), result.getString("sign"));
		return result;
	}

	/** A caller's order of 12.50, enquired, on its pay method screen. */
	CommonPayMethodSDKActivity methodScreenFor(String orderId, String phone) throws Exception {
		// Registers the order, runs the enquiry and opens the method screen, stopping before any
		// pay click so each test chooses its own ending.
		server.registerPartnerOrder(orderId, "0005000001", 1250);
		SDKMangerActivity enquiry = Robolectric.buildActivity(SDKMangerActivity.class, callerAsksToPay("pay", orderId, phone)).setup().get();
		return Robolectric.buildActivity(CommonPayMethodSDKActivity.class, started(enquiry)).setup().get();
	}

	@Test
	public void aPaymentTheServerNeverAnswersIsAnsweredAsANetworkError() throws Exception {
		CommonPayMethodSDKActivity method = methodScreenFor("M20261212003", newUser("pass1234"));
		method.findViewById(R.id.btn_pay).performClick();
		final CommonPayConfirmSDKActivity confirm = Robolectric.buildActivity(CommonPayConfirmSDKActivity.class, started(method)).setup().get();
		await(() -> confirm.findViewById(R.id.llPassword).getVisibility() == View.VISIBLE);
		type(confirm, R.id.et_password, "123456");
		// The server URL points at a port nothing answers only around the confirm click, so only
		// the payment request fails; finally restores the shared URL for later tests.
		System.setProperty("impay.server.url", "http://127.0.0.1:9/impay/");
		try {
			confirm.findViewById(R.id.btn_confirm).performClick();
			await(() -> confirm.isFinishing());
		} finally {
			System.setProperty("impay.server.url", server.getUrl());
		}
		// The result intent carries status 9002 in place of 0000.
		assertEquals("9002", new JSONObject(shadowOf(confirm).getResultIntent().getStringExtra("result")).getString("status"));
	}

	@Test
	public void anUnknownOrderClosesTheScreen() throws Exception {
		String phone = newUser("pass1234");
		final SDKMangerActivity enquiry = Robolectric.buildActivity(SDKMangerActivity.class,
				callerAsksToPay("pay", "NO-SUCH-ORDER", phone)).setup().get();
		// The enquiry for an order the server does not hold closes the screen and toasts.
		await(() -> enquiry.isFinishing());
		assertEquals("订单不存在", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backingOutLeavesTheOrderUnpaid() throws Exception {
		String phone = newUser("pass1234");
		CommonPayMethodSDKActivity method = methodScreenFor("M20261212002", phone);
		// Back on the method screen finishes it without paying, and the server still reports
		// orderStatus 0.
		method.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(method.isFinishing());
		assertEquals("0", new JSONObject(post("EnquiryOrder2", phone, null, "orderId", "M20261212002").getJSONData()).getString("orderStatus"));
	}

	@Test
	public void topUpAPhoneWithAPrepaidCard() throws Exception {
		final String phone = newUser("pass1234");
		com.vallanor.impay.data.PayInfo pin = new com.vallanor.impay.data.PayInfo();
		pin.setCardId("6222021234567890");
		pin.setCardPwd("123456");
		// Binds the card to the user first, and the balance read next is the baseline for the
		// charge checked below.
		post("UserCardBind", phone, null, "mobileNo", phone, "cardNo", "6222021234567890", "cardPassword", pin.getCardPwd());
		long before = server.cardBalance("6222021234567890");

		// MobileRecharge as sdk_method opens the recharge screen rather than the order manager.
		Intent rechargeIntent = callerAsksToPay("MobileRecharge", "R1", phone);
		assertEquals(MobileRechargeActivity.class.getName(), rechargeIntent.getComponent().getClassName());
		MobileRechargeActivity recharge = Robolectric.buildActivity(MobileRechargeActivity.class, rechargeIntent).setup().get();
		// btn_drop opens a choice dialog, and its first item is taken; the 3000 charge checked
		// below shows that item is 30.00.
		recharge.findViewById(R.id.btn_drop).performClick();
		shadowOf(awaitDialog()).clickOnItem(0);
		recharge.findViewById(R.id.btn_next).performClick();
		CommonPayMethodActivity method = Robolectric.buildActivity(CommonPayMethodActivity.class,
				started(recharge)).setup().get();
		// A volume key does not close the method screen.
		method.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(!method.isFinishing());
		method.findViewById(R.id.rd_prepay_card).performClick();
		method.findViewById(R.id.btn_pay).performClick();
		Intent cards = started(method);
		assertEquals(CommonPayCardListActivity.class.getName(), cards.getComponent().getClassName());
		CommonPayCardListActivity list = Robolectric.buildActivity(CommonPayCardListActivity.class, cards).setup().get();
		// Add card opens card binding; the test does not follow it and instead returns a chosen
		// card to the method screen, as the list would.
		list.findViewById(R.id.btn_add_card).performClick();
		assertEquals(CardBindActivity.class.getName(), started(list).getComponent().getClassName());
		CardInfo card = new CardInfo();
		card.setCardIdx("01");
		card.setCardId("6222021234567890");
		card.setCardAliasName("");
		// Index 01, the bound card number and an empty alias.
		shadowOf(method).receiveResult(cards, android.app.Activity.RESULT_OK, new Intent().putExtra("cardInfo", card));

		final CommonPayConfirmActivity confirm = Robolectric.buildActivity(CommonPayConfirmActivity.class,
				started(method)).setup().get();
		type(confirm, R.id.et_acc_pay_pwd, "pass1234");
		// Requesting a code makes the server record an SMS for PrepaidPay, and the button then
		// counts down; reaching the 38-second text shows the countdown is running.
		confirm.findViewById(R.id.btn_get_validate_code).performClick();
		await(() -> server.smsSentTo(phone, "PrepaidPay") != null);
		await(() -> ((android.widget.TextView) confirm.findViewById(R.id.btn_get_validate_code)).getText().toString().equals("请等待38秒"));
		type(confirm, R.id.et_validate_code, server.smsSentTo(phone, "PrepaidPay"));
		confirm.findViewById(R.id.btn_account_pay).performClick();
		awaitDialog(confirm.getString(R.string.msg_success_pay)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 3000 hundredths, the 30.00 top-up, have left the card.
		assertEquals(before - 3000, server.cardBalance("6222021234567890"));
		await(() -> confirm.isFinishing());
		// Results are passed back by hand from confirm to method to recharge, and the last step
		// makes the app broadcast the signed jfsdk_result with amount 30.00.
		shadowOf(method).receiveResult(confirm.getIntent(), shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
		shadowOf(recharge).receiveResult(method.getIntent(), shadowOf(method).getResultCode(), shadowOf(method).getResultIntent());
		assertEquals("30.00", signedAnswer().getString("amount"));
	}
}
