/*
 * Runs the app's requests through HttpsUtils against a payment back end started once for the
 * class, whose URL reaches the client through the impay.server.url property. post turns flat
 * name-value pairs into the parameter list PayInfo carries. register walks the SMS-code sign-up
 * before tests log in, bind a card, pay an order and read records and balance. The server object
 * also exposes what it sent by SMS and each card's balance, so tests can check effects beyond the
 * reply. Result codes other than 0000 mark the refusals each test expects.
 */
package com.vallanor.impay.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vallanor.impay.backend.PaymentServer;
import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.encoder.MoneyEncoder;
import com.vallanor.impay.protocol.TransactionListResponse;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's requests, sent through HttpsUtils as BaseActivity sends them, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpsUtilsTest {
	private static PaymentServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 is passed and the tests use whatever URL the server then reports, so no port is
		// fixed.
		server = PaymentServer.start(0);
		System.setProperty("impay.server.url", server.getUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Params alternate name and value, and each pair becomes its own one-entry map; mobileNo,
	 * phone, appType, UserRegister gives two maps. An odd count throws on the missing value.
	 */
	static EpaymentXMLData post(String action, PayInfo payInfo, String... params) throws Exception {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < params.length; i += 2) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(params[i], params[i + 1]);
			list.add(map);
		}
		payInfo.setDoAction(action);
		payInfo.setParam(list);
		return HttpsUtils.getInstance().HttpsPost(true, action, payInfo);
	}

	static PayInfo user(String phone, String password) {
		PayInfo payInfo = new PayInfo();
		payInfo.setIMEI("860000000000001");
		payInfo.setPhoneNum(phone);
		// setPwd stores the encrypted login block, so getPwd later gives what the server expects
		// as the password.
		payInfo.setPwd(password);
		return payInfo;
	}

	static void register(String phone, String password) throws Exception {
		PayInfo payInfo = user(phone, password);
		assertEquals("0000", post("GetMobileMac", payInfo, "mobileNo", phone, "appType", "UserRegister").getResultValue());
		// The verification code is read back from the server's SMS record instead of from a phone.
		String code = server.smsSentTo(phone, "UserRegister");
		EpaymentXMLData reply = post("UserRegister", payInfo, "mobileNo", phone, "password", payInfo.getPwd(),
				"userName", "张三", "mobileMac", code);
		assertEquals(reply.getResultMessage(), "0000", reply.getResultValue());
	}

	@Test
	public void registerThenLogInWithTheRightPasswordOnly() throws Exception {
		register("13900000001", "pass1234");
		PayInfo right = user("13900000001", "pass1234");
		EpaymentXMLData reply = post("UserLogin", right, "mobileNo", "13900000001", "password", right.getPwd());
		assertEquals("0000", reply.getResultValue());
		assertEquals("UserLogin.Rsp", reply.getApplication());
		// The reply carries no real name even though registration sent one.
		assertEquals("", reply.getRealName());

		PayInfo wrong = user("13900000001", "pass9999");
		// 0102 answers a wrong password, and 0103 a number never registered.
		assertEquals("0102", post("UserLogin", wrong, "mobileNo", "13900000001", "password", wrong.getPwd()).getResultValue());
		PayInfo nobody = user("13900000009", "pass1234");
		assertEquals("0103", post("UserLogin", nobody, "mobileNo", "13900000009", "password", nobody.getPwd()).getResultValue());
	}

	@Test
	public void registerRefusesAWrongCodeAndASecondAccount() throws Exception {
		PayInfo payInfo = user("13900000002", "pass1234");
		post("GetMobileMac", payInfo, "mobileNo", "13900000002", "appType", "UserRegister");
		// Chooses whichever of two codes differs from the one sent, so the attempt always carries
		// a wrong code.
		String wrong = server.smsSentTo("13900000002", "UserRegister").equals("000000") ? "111111" : "000000";
		assertEquals("0106", post("UserRegister", payInfo, "mobileNo", "13900000002", "password", payInfo.getPwd(),
				"mobileMac", wrong).getResultValue());
		register("13900000003", "pass1234");
		PayInfo again = user("13900000003", "pass1234");
		post("GetMobileMac", again, "mobileNo", "13900000003", "appType", "UserRegister");
		// A second sign-up for a registered number is refused with 0101 even with a valid code.
		assertEquals("0101", post("UserRegister", again, "mobileNo", "13900000003", "password", again.getPwd(),
				"mobileMac", server.smsSentTo("13900000003", "UserRegister")).getResultValue());
	}

	@Test
	public void bindACardPayAnOrderAndSeeItInTheRecordsAndTheBalance() throws Exception {
		register("13900000004", "pass1234");
		PayInfo payInfo = user("13900000004", "pass1234");
		payInfo.setCardId("6222021234567890");
		// The PIN block is built over the card number set just before, so the card id must be set
		// first.
		payInfo.setCardPwd("123456");
		EpaymentXMLData bound = post("UserCardBind", payInfo, "mobileNo", "13900000004", "cardNo", "6222021234567890",
				"cardPassword", payInfo.getCardPwd());
		assertEquals("0000", bound.getResultValue());
		// Bound cards come back as comma-separated records starting with the card index and
		// number.
		assertTrue(bound.getCardInfoList(), bound.getCardInfoList().startsWith("01,6222021234567890,"));

		long before = server.cardBalance("6222021234567890");
		payInfo.setTransactAmount("￥12.50");
		payInfo.setMerchantId("0001000001");
		payInfo.setProductId("0000000001");
		EpaymentXMLData order = post("RequestOrder", payInfo, "orderAmt", MoneyEncoder.encodeToPost("￥12.50"));
		assertEquals("1250", order.getRealAmt());
		payInfo.setOrderId(order.getOrderId());
		// For paying, the card id is swapped to the order id so the PIN block from getCardPwd is
		// built over the order rather than the card number; the balance query below does the same.
		payInfo.setCardId(payInfo.getOrderId());
		// cardInfo is the card number behind an FF prefix.
		EpaymentXMLData paid = post("RenneMexCardPay", payInfo, "mobileNo", "13900000004", "cardInfo", "FF6222021234567890",
				"cardPassword", payInfo.getCardPwd(), "orderAmt", "1250", "orderId", order.getOrderId());
		assertEquals(paid.getResultMessage(), "0000", paid.getResultValue());
		assertTrue(paid.getPrintInfo().contains("00交易金额 RMB 12.50"));
		assertEquals(before - 1250, server.cardBalance("6222021234567890"));

		TransactionListResponse records = new TransactionListResponse();
		records.parseResponse(post("GetJFPalDetail3", payInfo, "mobileNo", "13900000004", "offset", "0").getJSONData());
		// A fresh account with one payment has exactly one record.
		assertEquals(1, records.getTransactionCount());
		assertEquals(order.getOrderId(), records.getTransactionInfoList().get(0).getOrderId());

		payInfo.setOrderId("0000000000000000");
		payInfo.setCardId(payInfo.getOrderId());
		EpaymentXMLData balance = post("BankCardBalance", payInfo, "cardInfo", "FF6222021234567890",
				"cardPassword", payInfo.getCardPwd(), "orderId", "0000000000000000");
		// The balance comes back in cents; if the card held 100000 before, both sides read
		// ￥987.50.
		assertEquals("￥" + MoneyEncoder.encodeForSwiper(Long.toString(before - 1250)), MoneyEncoder.decodeFormat(balance.getBalanceValue()));
	}

	@Test
	public void aPaymentIsRefusedForAWrongPinAShortBalanceAndAnUnknownOrder() throws Exception {
		PayInfo payInfo = user("13900000005", "pass1234");
		// This user is never registered, yet an order is still issued; 500000 cents is ￥5000.00.
		EpaymentXMLData order = post("RequestOrder", payInfo, "orderAmt", "500000");
		payInfo.setOrderId(order.getOrderId());
		payInfo.setCardId(order.getOrderId());
		payInfo.setCardPwd("000000");
		// 0110 answers a wrong PIN, 0111 the right PIN over too little balance, and 0109 an order
		// id the server never issued.
		assertEquals("0110", post("RenneMexCardPay", payInfo, "cardInfo", "FF6217000011112222",
				"cardPassword", payInfo.getCardPwd(), "orderId", order.getOrderId()).getResultValue());
		payInfo.setCardPwd("111111");
		assertEquals("0111", post("RenneMexCardPay", payInfo, "cardInfo", "FF6217000011112222",
				"cardPassword", payInfo.getCardPwd(), "orderId", order.getOrderId()).getResultValue());
		assertEquals("0109", post("RenneMexCardPay", payInfo, "cardInfo", "FF6217000011112222",
				"cardPassword", payInfo.getCardPwd(), "orderId", "20260101999").getResultValue());
	}

	@Test(expected = Exception.class)
	public void noServerIsAnError() throws Exception {
		System.setProperty("impay.server.url", "http://127.0.0.1:1/impay/");
		try {
			post("GetBankList", new PayInfo());
		} finally {
			// Whatever the outcome, the client must have recorded an error message, and the real
			// URL is restored so other tests in the class still reach the server.
			assertTrue(HttpsUtils.getInstance().getExceptionMsg().length() > 0);
			System.setProperty("impay.server.url", server.getUrl());
		}
	}
}
