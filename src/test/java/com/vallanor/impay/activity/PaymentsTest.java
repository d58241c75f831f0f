/*
 * Runs the payment flows screen by screen: order, pay method, pay confirm with the card reader and
 * PIN, then success dialog, signature or sales slip. Before each test a sticky headset-plug
 * broadcast makes a reader appear in the jack. The impay.reader system property picks a failing
 * reader for some tests and is cleared after each one. Money is checked through server.cardBalance
 * in cents, so an order of ￥12.50 must move exactly 1250. swipeAndConfirm and payByCard are shared
 * by the tests that reach the confirm screen.
 */
package com.vallanor.impay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vallanor.impay.cswiper.CardReaderTest;
import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.protocol.TransactionListResponse;
import com.vallanor.impay.ui.juyinzhifu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Paying an order and the other money jobs, from their first screen, on the stand-in reader and server. */
public class PaymentsTest extends ScreenTest {

	@Before
	public void readerInTheJack() {
		// The broadcast is sticky with state 1 and microphone 1, so any screen registering for
		// headset plugs sees a headset with a microphone already present.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
	}

	@After
	public void resetReader() {
		// Clears the reader mode set by the timeout and no-reader tests so later tests get the
		// normal reader.
		System.clearProperty("impay.reader");
	}

	/**
	 * Builds the PayInfo a pay-method screen expects, using fixed merchant and product ids. The
	 * amount stays as the caller's display string, such as ￥12.50.
	 */
	static PayInfo order(String phone, String amount) {
		PayInfo payInfo = new PayInfo();
		payInfo.setPhoneNum(phone);
		payInfo.setMerchantId("0003000001");
		payInfo.setProductId("0000000001");
		payInfo.setProductType("测试商品");
		payInfo.setOrderDesc("测试订单");
		payInfo.setTransactAmount(amount);
		return payInfo;
	}

	/** Swipes on the pay screen and types the PIN once the reader has read the card. */
	static CommonPayConfirmActivity swipeAndConfirm(Intent confirmIntent, String pin) throws Exception {
		// The password panel appears only after the reader has read a card, so the PIN cannot be
		// typed earlier.
		final CommonPayConfirmActivity confirm = Robolectric.buildActivity(CommonPayConfirmActivity.class, confirmIntent).setup().get();
		await(() -> confirm.findViewById(R.id.llPassword).getVisibility() == View.VISIBLE);
		type(confirm, R.id.et_password, pin);
		confirm.findViewById(R.id.btn_confirm).performClick();
		return confirm;
	}

	@Test
	public void payAnOrderWithACardAndSeeItInTheRecords() throws Exception {
		String phone = newUser("pass1234");
		long before = server.cardBalance("6222021234567890");
		CommonPayMethodActivity method = Robolectric.buildActivity(CommonPayMethodActivity.class,
				new Intent().putExtra("payInfo", order(phone, "￥12.50"))).setup().get();
		method.findViewById(R.id.btn_pay).performClick();
		Intent confirmIntent = started(method);
		assertEquals(CommonPayConfirmActivity.class.getName(), confirmIntent.getComponent().getClassName());

		CommonPayConfirmActivity confirm = swipeAndConfirm(confirmIntent, "123456");
		awaitDialog(confirm.getString(R.string.msg_success_pay)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> confirm.isFinishing());
		// Confirming the success dialog finishes the confirm screen with result code 129.
		assertEquals(129, shadowOf(confirm).getResultCode());
		// ￥12.50 becomes 1250 in the server's units, taken from the paying card.
		assertEquals(before - 1250, server.cardBalance("6222021234567890"));
		TransactionListResponse records = new TransactionListResponse();
		records.parseResponse(post("GetJFPalDetail3", phone, null, "mobileNo", phone, "offset", "0").getJSONData());
		// The newest record at offset 0 must carry the order id the method screen put into the
		// confirm intent.
		assertEquals(((PayInfo) confirmIntent.getSerializableExtra("payInfo")).getOrderId(),
				records.getTransactionInfoList().get(0).getOrderId());
	}

	@Test
	public void aBluetoothPinPadPicksUpTheCardAndItsPin() throws Exception {
		String phone = newUser("pass1234");
		long before = server.cardBalance("6222021234567890");
		// A fixed reader type with auto-detect turned off makes the confirm screen search
		// Bluetooth instead of the headset jack.
		settings().edit().putInt("swiper_name", 8200).putBoolean("SP_SWIPER_AUTO_DETECT", false).commit();
		BluetoothDevice pad = CardReaderTest.padInReach();
		CommonPayMethodActivity method = Robolectric.buildActivity(CommonPayMethodActivity.class,
				new Intent().putExtra("payInfo", order(phone, "￥12.50"))).setup().get();
		method.findViewById(R.id.btn_pay).performClick();
		CommonPayConfirmActivity confirm = Robolectric.buildActivity(CommonPayConfirmActivity.class, started(method)).setup().get();
		// Broadcasting ACTION_FOUND with the device fills the confirm screen's reader list, and
		// picking its only row starts the payment.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pad));
		ListView pads = (ListView) confirm.findViewById(R.id.listView);
		await(() -> pads.getCount() == 1);
		shadowOf(pads).performItemClick(0);
		awaitDialog(confirm.getString(R.string.msg_success_pay));
		assertEquals(before - 1250, server.cardBalance("6222021234567890"));
	}

	@Test
	public void aWrongPinIsRefusedAndShown() throws Exception {
		String phone = newUser("pass1234");
		CommonPayMethodActivity method = Robolectric.buildActivity(CommonPayMethodActivity.class,
				new Intent().putExtra("payInfo", order(phone, "￥1.00"))).setup().get();
		method.findViewById(R.id.btn_pay).performClick();
		swipeAndConfirm(started(method), "654321");
		awaitToast("银行卡密码错误");
	}

	@Test
	public void queryACardsBalance() throws Exception {
		String phone = newUser("pass1234");
		final CommonPayConfirmActivity confirm = swipeAndConfirm(balanceQuery(phone), "123456");
		await(() -> confirm.findViewById(R.id.llBankCardInfo).getVisibility() == View.VISIBLE);
		// The shown balance is the server's value divided by 100 with two decimals behind ￥; for
		// example 123456 shows as ￥1234.56.
		assertEquals("￥" + String.format("%.2f", server.cardBalance("6222021234567890") / 100.0),
				((TextView) confirm.findViewById(R.id.tv_bankcard_balance_content)).getText().toString());
	}

	@Test
	public void aSwipeThatTimesOutShowsTheTimeout() throws Exception {
		String phone = newUser("pass1234");
		System.setProperty("impay.reader", "timeout");
		// A reader mode of timeout makes the swipe end without a card, so the screen must show its
		// timeout text and never the password panel.
		settings().edit().putInt("swiper_name", 8197).commit();
		final CommonPayConfirmActivity confirm = Robolectric.buildActivity(CommonPayConfirmActivity.class,
				balanceQuery(phone)).setup().get();
		final String timeout = confirm.getString(R.string.text_swiper_timeout);
		awaitReaderSays(confirm, timeout);
		assertTrue(confirm.findViewById(R.id.llPassword).getVisibility() != View.VISIBLE);
	}

	/** The pay screen's intent for a card balance query by the user. */
	static Intent balanceQuery(String phone) {
		PayInfo payInfo = new PayInfo();
		payInfo.setPhoneNum(phone);
		payInfo.setDoAction("BankCardBalance");
		// A balance query carries the action BankCardBalance and a fixed order id instead of an
		// amount.
		payInfo.setOrderId("0000000000000000");
		return new Intent().putExtra("payInfo", payInfo);
	}

	/** Waits until the pay screen's reader part shows the text. */
	static void awaitReaderSays(final CommonPayConfirmActivity confirm, final String said) throws Exception {
		await(() -> {
			StringBuilder text = new StringBuilder();
			// StartApp.visibleText collects the text of the reader panel into the builder, which
			// is then searched for the expected message.
			com.vallanor.impay.StartApp.visibleText(confirm.findViewById(R.id.llSwiperInfo), text);
			return text.toString().contains(said);
		});
	}

	/** Pays the order a screen handed to CommonPayMethodActivity with the stand-in card and its PIN. */
	static CommonPayConfirmActivity payByCard(Intent methodIntent) throws Exception {
		CommonPayMethodActivity method = Robolectric.buildActivity(CommonPayMethodActivity.class, methodIntent).setup().get();
		method.findViewById(R.id.btn_pay).performClick();
		// The known card's PIN 123456 is used, and the method returns once the success dialog
		// shows, without pressing it.
		CommonPayConfirmActivity confirm = swipeAndConfirm(started(method), "123456");
		awaitDialog(confirm.getString(R.string.msg_success_pay));
		return confirm;
	}

	@Test
	public void transferToAnotherBankCard() throws Exception {
		newUser("pass1234");
		long from = server.cardBalance("6222021234567890");
		long to = server.cardBalance("6228480012345678");
		final TransferAmountActivity transfer = Robolectric.setupActivity(TransferAmountActivity.class);
		type(transfer, R.id.et_realName, "李四");
		type(transfer, R.id.et_card_number, "6228480012345678");
		type(transfer, R.id.et_card_number_confirm, "6228480012345678");
		// The bank name is filled in from the card number, and the next step needs it.
		await(() -> "中国农业银行".equals(((TextView) transfer.findViewById(R.id.et_card_bank)).getText().toString()));
		type(transfer, R.id.et_amount, "20");
		transfer.findViewById(R.id.btn_next).performClick();
		Intent method = started(transfer);
		assertEquals(CommonPayMethodActivity.class.getName(), method.getComponent().getClassName());
		payByCard(method);
		assertEquals(from - 2000, server.cardBalance("6222021234567890"));
		// 20 yuan is 2000 units: it leaves the paying card and reaches the receiving card.
		assertEquals(to + 2000, server.cardBalance("6228480012345678"));
	}

	@Test
	public void repayACreditCard() throws Exception {
		newUser("pass1234");
		long debt = server.cardBalance("6225880012349876");
		com.vallanor.impay.data.BankInfo card = new com.vallanor.impay.data.BankInfo();
		card.setAccountNo("6225880012349876");
		card.setBankId("308");
		card.setRealName("张三");
		card.setFlag("1");
		CreditCardRepayActivity repay = Robolectric.buildActivity(CreditCardRepayActivity.class,
				new Intent().putExtra("bank", card)).setup().get();
		repay.findViewById(R.id.btn_next).performClick();
		// Next with no amount is refused before any screen is started.
		assertEquals("还款金额不能为空", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		type(repay, R.id.et_amount, "30");
		repay.findViewById(R.id.btn_next).performClick();
		payByCard(started(repay));
		// Repaying 30 raises the credit card's server balance by 3000.
		assertEquals(debt + 3000, server.cardBalance("6225880012349876"));
	}

	@Test
	public void withdrawFromTheAccountButNotMoreThanItHolds() throws Exception {
		String phone = newUser("pass1234");
		// The account holds 5000 units, which is 50 yuan.
		server.creditAccount(phone, 5000);
		com.vallanor.impay.data.BankInfo bank = new com.vallanor.impay.data.BankInfo();
		bank.setAccountNo("6228480012345678");
		bank.setBankId("103");
		bank.setBankName("中国农业银行");
		bank.setCardIdx("01");
		Intent it = new Intent().putExtra("bank", bank).putExtra("edit", true).putExtra("realName", "张三")
				.putExtra("cashAmt", "5000").putExtra("cashAvailableAmt", "5000");
		// The help screen shows the instruction text kept in settings under intro, so it is loaded
		// from the server first.
		settings().edit().putString("intro", post("GetUserInstruction2", phone, null).getJSONData()).commit();
		BusinessToCashActivity cash = Robolectric.buildActivity(BusinessToCashActivity.class, it).setup().get();
		// The normal withdrawal is the one checked at first.
		type(cash, R.id.et_amount, "20");
		cash.findViewById(R.id.btn_next).performClick();
		// The first withdrawal is sent with cashType 0.
		assertEquals("0", started(cash).getStringExtra("cashType"));
		cash.findViewById(R.id.iv_user_instruction).performClick();
		UserInstructionActivity help = Robolectric.buildActivity(UserInstructionActivity.class, started(cash)).setup().get();
		assertTrue(((TextView) help.findViewById(R.id.tv_notice_content)).getText().toString().startsWith("普通提款次日到账"));
		cash.findViewById(R.id.cb_to_cash_common).performClick();
		type(cash, R.id.et_amount, "80");
		cash.findViewById(R.id.btn_next).performClick();
		// 80 yuan is more than the 50 held, so the order screen refuses it with an
		// insufficient-balance toast.
		final CommonPayOrderActivity tooMuch = Robolectric.buildActivity(CommonPayOrderActivity.class, started(cash)).setup().get();
		tooMuch.findViewById(R.id.btn_confirm).performClick();
		awaitToast("余额不足");

		type(cash, R.id.et_amount, "20");
		cash.findViewById(R.id.btn_next).performClick();
		final CommonPayOrderActivity order = Robolectric.buildActivity(CommonPayOrderActivity.class, started(cash)).setup().get();
		order.findViewById(R.id.btn_confirm).performClick();
		await(() -> order.isFinishing());
		assertEquals(128, shadowOf(order).getResultCode());
		// After withdrawing 20 yuan, 5000 minus 2000 leaves 3000.
		assertEquals("3000", post("RenneMexAcctEnquiry", phone, null, "mobileNo", phone).getCashAmt());
	}

	@Test
	public void theHolderSignsAndTheSalesSlipShowsThePayment() throws Exception {
		String phone = newUser("pass1234");
		android.location.LocationManager location = (android.location.LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE);
		// GPS is enabled because this payment also goes through the signature step.
		shadowOf(location).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		PayInfo payInfo = order(phone, "￥12.50");
		// With this merchant id the confirm screen goes on to HandSignActivity instead of only
		// showing the success dialog.
		payInfo.setMerchantId("0004000001");
		CommonPayMethodActivity method = Robolectric.buildActivity(CommonPayMethodActivity.class,
				new Intent().putExtra("payInfo", payInfo)).setup().get();
		method.findViewById(R.id.btn_pay).performClick();
		CommonPayConfirmActivity confirm = swipeAndConfirm(started(method), "123456");
		Intent signIntent = started(confirm);
		assertEquals(HandSignActivity.class.getName(), signIntent.getComponent().getClassName());

		final HandSignActivity sign = Robolectric.buildActivity(HandSignActivity.class, signIntent).setup().get();
		sign.findViewById(R.id.btn_next).performClick();
		// Next on an empty pad is refused with the sign-first error.
		assertEquals(sign.getString(R.string.msg_error_sign_first), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		View pad = sign.findViewById(R.id.gesture);
		// Lays the pad out at 480 by 400 so the stroke coordinates fall inside it.
		pad.layout(0, 0, 480, 400);
		long t = android.os.SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 200, 0));
		// The stroke runs from x 30 to 460 in steps of 10, and y follows x modulo 40. For example,
		// x 30 gives y 230 and x 40 gives y 200, so the line zigzags.
		for (int x = 30; x <= 460; x += 10) {
			pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + x, android.view.MotionEvent.ACTION_MOVE, x, 200 + (x % 40), 0));
		}
		pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 500, android.view.MotionEvent.ACTION_UP, 460, 220, 0));
		sign.findViewById(R.id.btn_next).performClick();
		awaitDialog(sign.getString(R.string.msg_success_pay)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent slipIntent = started(sign);
		assertEquals(ShowSalesSlipActivity.class.getName(), slipIntent.getComponent().getClassName());
		ShowSalesSlipActivity slip = Robolectric.buildActivity(ShowSalesSlipActivity.class, slipIntent).setup().get();
		assertEquals("12.50", ((TextView) slip.findViewById(R.id.tv_amount)).getText().toString());
		// The slip masks the card number, showing only its first six and last four digits.
		assertEquals("622202******7890", ((TextView) slip.findViewById(R.id.tv_card_id)).getText().toString());
	}

	@Test
	public void noReaderAnswersAndThePayScreenSaysSo() throws Exception {
		String phone = newUser("pass1234");
		// A reader mode of none means no reader answers, so the screen shows its detect-error
		// text.
		System.setProperty("impay.reader", "none");
		final CommonPayConfirmActivity confirm = Robolectric.buildActivity(CommonPayConfirmActivity.class,
				balanceQuery(phone)).setup().get();
		final String error = confirm.getString(R.string.text_swiper_detect_error);
		awaitReaderSays(confirm, error);
		// A Bluetooth reader chosen on a phone without Bluetooth: the screen says so and closes.
		settings().edit().putInt("swiper_name", 8200).putBoolean("SP_SWIPER_AUTO_DETECT", false).commit();
		// Bluetooth support is restored in finally so the setting cannot leak into later tests.
		org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		try {
			CommonPayConfirmActivity noBluetooth = Robolectric.buildActivity(CommonPayConfirmActivity.class, balanceQuery(phone)).setup().get();
			assertEquals("很遗憾，您的手机不支持蓝牙！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			// Choosing a Bluetooth reader on a phone without Bluetooth shows the toast and
			// finishes the screen during setup.
			assertTrue(noBluetooth.isFinishing());
		} finally {
			org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		}
	}

	@Test
	public void aZeroWithdrawalIsRefused() throws Exception {
		newUser("pass1234");
		com.vallanor.impay.data.BankInfo bank = new com.vallanor.impay.data.BankInfo();
		bank.setAccountNo("6228480012345678");
		bank.setBankId("103");
		Intent it = new Intent().putExtra("bank", bank).putExtra("edit", true).putExtra("cashAmt", "5000");
		BusinessToCashActivity cash = Robolectric.buildActivity(BusinessToCashActivity.class, it).setup().get();
		cash.findViewById(R.id.cb_to_cash_common).performClick();
		type(cash, R.id.et_amount, "5");
		cash.findViewById(R.id.btn_next).performClick();
		// 5 yuan is under the 10 yuan minimum, so a toast is shown and no screen is started.
		assertEquals("提款金额至少10元", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(cash).getNextStartedActivity());
		// With no card bound the screen says so when next is pressed.
		BusinessToCashActivity noCard = Robolectric.buildActivity(BusinessToCashActivity.class,
				new Intent().putExtra("bankInfo", "{}").putExtra("cashAmt", "5000")).setup().get();
		type(noCard, R.id.et_amount, "20");
		noCard.findViewById(R.id.btn_next).performClick();
		assertEquals(noCard.getString(R.string.msg_error_no_card), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theCardBalanceScreenShowsABalanceInYuan() throws Exception {
		com.vallanor.impay.data.CardInfo card = new com.vallanor.impay.data.CardInfo();
		card.setCardAliasName("工资卡");
		card.setCardId("6222021234567890");
		card.setCardBalance("123456");
		CardBalanceActivity screen = Robolectric.buildActivity(CardBalanceActivity.class,
				new Intent().putExtra("cardInfo", card)).setup().get();
		// The card balance 123456 is shown in yuan as ￥1234.56.
		assertEquals("￥1234.56", ((TextView) screen.findViewById(R.id.tvcb_param03_content)).getText().toString());
	}
}
