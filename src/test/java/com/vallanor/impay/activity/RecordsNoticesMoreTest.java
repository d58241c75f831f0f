/*
 * Drives the transaction record, notice, suggestion, reader setting, home grid and more-tab
 * screens against the payment server shared from ScreenTest. Most tests first create a fresh user
 * with newUser, then build a screen, click its views, and use await to run the main looper until
 * the screen's background request has answered. Results are checked on the screen through list
 * adapters, toasts, started intents and dialogs. They are also checked on the server, by card
 * balance or by posting a protocol action directly. Tests read and write the SETTINGINFOS
 * preferences through settings(), so a value written earlier in a test is what the next screen
 * built in it sees.
 */
package com.vallanor.impay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallanor.impay.backend.FeedbackServer;
import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.protocol.TransactionListResponse;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.xml.EpaymentXMLData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Transaction records and refunds, notices, and the more tab's screens. */
public class RecordsNoticesMoreTest extends ScreenTest {

	/** Pays an order of the user with the stand-in card, as the pay screen would. */
	static String paidOrder(String phone, String amount) throws Exception {
		// Creates the order through the same post helper the screens' requests use; the returned
		// order id is what the card payment below settles and what callers later match against the
		// transaction list.
		EpaymentXMLData order = post("RequestOrder", phone, null, "mobileNo", phone, "orderAmt", amount, "merchantId", "0003000001");
		PayInfo pin = new PayInfo();
		pin.setCardId(order.getOrderId());
		pin.setCardPwd("123456");
		// Pays the order from card 6222021234567890 with the PIN held on pin; that card's server
		// balance is what the record test reads afterwards.
		post("RenneMexCardPay", phone, null, "mobileNo", phone, "cardInfo", "FF6222021234567890",
				"cardPassword", pin.getCardPwd(), "orderId", order.getOrderId());
		return order.getOrderId();
	}

	@Test
	public void aPaidOrderIsListedItsDetailOpensAndARefundChangesIt() throws Exception {
		String phone = newUser("pass1234");
		String orderId = paidOrder(phone, "8.80");
		// Balance after the 8.80 payment; the refund is expected to add 880 back, so the server
		// counts balances in hundredths.
		long paid = server.cardBalance("6222021234567890");
		final TransactionRecordActivity records = Robolectric.setupActivity(TransactionRecordActivity.class);
		final ListView list = (ListView) records.findViewById(R.id.lv_passenger);
		// The list is filled by a background request, so the looper runs until exactly one row,
		// this user's only order, has arrived.
		await(() -> list.getAdapter().getCount() == 1);
		// Each row is a map, and a payment shows as a negative amount string.
		assertEquals("-8.80", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("amount"));
		// With a single record the list carries no footer view.
		assertEquals(0, list.getFooterViewsCount());
		shadowOf(list).performItemClick(0);
		// started waits for the intent the item click launches, and that intent, with the extras
		// the list put on it, opens the detail screen.
		Intent detailIntent = started(records);
		final TransactionRecordDetail detail = Robolectric.buildActivity(TransactionRecordDetail.class, detailIntent).setup().get();
		detail.findViewById(R.id.btn_return_goods_action).performClick();
		// The refund request answers in the background, and the detail screen finishing marks that
		// it has.
		await(() -> detail.isFinishing());
		assertEquals("退款成功", ShadowToast.getTextOfLatestToast());
		assertEquals(paid + 880, server.cardBalance("6222021234567890"));
		// The server is asked directly with offset 0 rather than through the list, and the
		// refunded order must be the first entry with its status changed.
		TransactionListResponse after = new TransactionListResponse();
		after.parseResponse(post("GetJFPalDetail3", phone, null, "mobileNo", phone, "offset", "0").getJSONData());
		assertEquals(orderId, after.getTransactionInfoList().get(0).getOrderId());
		assertEquals("已退货", after.getTransactionInfoList().get(0).getStatus());
	}

	@Test
	public void noticesKeptAtLoginOpenFromTheList() throws Exception {
		String phone = newUser("pass1234");
		// Two login rounds, each expected to change the notice string saved under notice plus the
		// phone number, give the notice list its two entries.
		for (int i = 0; i < 2; i++) {
			// Read before this round's login, so the wait below ends only once this login has
			// written a new value.
			String before = settings().getString("notice" + phone, "");
			final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
			type(login, R.id.et_phonenum, phone);
			type(login, R.id.et_pwd, "pass1234");
			login.findViewById(R.id.btn_login).performClick();
			await(() -> !before.equals(settings().getString("notice" + phone, "")));
		}
		final NoticeManageActivity notices = Robolectric.setupActivity(NoticeManageActivity.class);
		ListView list = (ListView) notices.findViewById(R.id.lv_notice);
		// One entry per login above.
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		// Opens the intent the first row's click started and checks that notice's title.
		NoticeAnnounceActivity one = Robolectric.buildActivity(NoticeAnnounceActivity.class, started(notices)).setup().get();
		assertEquals("系统升级通知", ((TextView) one.findViewById(R.id.tv_notice_title)).getText().toString());
	}

	@Test
	public void aSuggestionReachesTheFeedbackServerAndAnEmptyOneDoesNot() throws Exception {
		// Port 0 lets the feedback server pick a free port; its URL reaches the app through a
		// system property, which the finally block clears together with stopping the server.
		FeedbackServer feedback = FeedbackServer.start(0);
		System.setProperty("impay.feedback.url", feedback.getUrl());
		try {
			newUser("pass1234");
			final MoreSuggestionActivity screen = Robolectric.setupActivity(MoreSuggestionActivity.class);
			// With the text field still empty the click only toasts the empty-content message and
			// sends nothing.
			screen.findViewById(R.id.btn_suggestion_ok).performClick();
			assertEquals(screen.getString(R.string.text_more_suggestion_info_null), ShadowToast.getTextOfLatestToast());
			type(screen, R.id.et_suggestion_info, "希望增加夜间模式");
			screen.findViewById(R.id.btn_suggestion_ok).performClick();
			// The form is sent in the background; the screen answers at once.
			assertFalse(screen.isFinishing());
			await(() -> screen.isFinishing());
			// The first form the feedback server received carries the typed text under content.
			assertEquals("希望增加夜间模式", feedback.received().get(0).get("content"));
		} finally {
			feedback.stop();
			System.clearProperty("impay.feedback.url");
		}
	}

	@Test
	public void theReaderChosenInTheSettingsIsTheOneThePayScreenUses() throws Exception {
		String phone = newUser("pass1234");
		// A reader type saved without its tile shows as that type's tile.
		settings().edit().putInt("swiper_name", 8196).putBoolean("SP_SWIPER_AUTO_DETECT", false).commit();
		SwiperSettingActivity saved = Robolectric.setupActivity(SwiperSettingActivity.class);
		// The first tile in item3 shows its checked mark for the saved type.
		assertEquals(View.VISIBLE, ((ViewGroup) saved.findViewById(R.id.item3)).getChildAt(0).findViewById(R.id.rl_checked).getVisibility());
		// Both keys are removed so the next settings screen starts with nothing saved.
		settings().edit().remove("swiper_name").remove("SP_SWIPER_AUTO_DETECT").commit();
		SwiperSettingActivity setting = Robolectric.setupActivity(SwiperSettingActivity.class);
		// The toggle is clicked before a tile is picked by hand; picking the first tile of item1
		// then saves 8197 under swiper_name.
		setting.findViewById(R.id.toggle_swiper).performClick();
		ViewGroup czRow = (ViewGroup) setting.findViewById(R.id.item1);
		czRow.getChildAt(0).performClick();
		assertEquals(8197, settings().getInt("swiper_name", 0));
		// Building the pay confirm screen with a balance query intent makes it pick its reader
		// adapter from the saved value, and the static adapter field is then checked for its
		// class.
		Robolectric.buildActivity(CommonPayConfirmActivity.class, PaymentsTest.balanceQuery(phone)).setup();
		assertEquals(com.vallanor.impay.cswiper.CBbposSwiper.class, CommonPayConfirmActivity.adapter.getClass());
	}

	@Test
	public void homeGridEntries() throws Exception {
		newUser("pass1234");
		// Logged in with authFlag 0, grid item 7 only toasts the fill-user-info message; later,
		// with authFlag 3, the same item opens the lottery screen.
		settings().edit().putBoolean("isLogin", true).putString("authFlag", "0").commit();
		MainMenuActivity main = Robolectric.setupActivity(MainMenuActivity.class);
		GridView grid = (GridView) main.findViewById(R.id.gridView1);
		shadowOf(grid).performItemClick(7);
		assertEquals(main.getString(R.string.msg_error_fill_userinfo), ShadowToast.getTextOfLatestToast());
		// Items 9 and 11 open TempActivity with a title extra, while item 10 opens mobile recharge
		// directly.
		shadowOf(grid).performItemClick(9);
		Intent temp = shadowOf(main).getNextStartedActivity();
		assertEquals(TempActivity.class.getName(), temp.getComponent().getClassName());
		assertEquals("机票预订", temp.getStringExtra("title"));
		shadowOf(grid).performItemClick(11);
		assertEquals("酒店预订", shadowOf(main).getNextStartedActivity().getStringExtra("title"));
		shadowOf(grid).performItemClick(10);
		assertEquals(MobileRechargeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Logged out, the account tab asks for a login; backing out of it leaves the home tab.
		settings().edit().putBoolean("isLogin", false).commit();
		main.findViewById(R.id.ll_account).performClick();
		// The login screen the account tab started is answered with RESULT_CANCELED, and currTab
		// stays 0.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), android.app.Activity.RESULT_CANCELED, null);
		assertEquals(0, MainMenuActivity.currTab);
		settings().edit().putBoolean("isLogin", true).commit();
		settings().edit().putString("authFlag", "3").commit();
		shadowOf(grid).performItemClick(7);
		assertEquals(LotteryTicketActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theMoreTabChecksForAnUpdateAndFollowUsNeedsWeChat() throws Exception {
		newUser("pass1234");
		settings().edit().putBoolean("isLogin", true).commit();
		final MainMenuActivity main = Robolectric.setupActivity(MainMenuActivity.class);
		main.findViewById(R.id.ll_more).performClick();
		// Runs pending looper work so the more tab's views are in place before the version row is
		// clicked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		main.findViewById(R.id.rl_check_version).performClick();
		// The version check answers asynchronously, so awaitToast waits for the toast with
		// text_more_update_version_info.
		awaitToast(main.getString(R.string.text_more_update_version_info));
		// An update that must be taken is shown, and neither back nor a tap outside skips it.
		com.vallanor.impay.data.UpdateInfo must = new com.vallanor.impay.data.UpdateInfo();
		must.setVersion("3.3.0");
		must.setMustUpdate(true);
		must.setUpdateContent(new java.util.ArrayList<String>(java.util.Arrays.asList("修复问题")));
		must.setUpdateUrl("http://127.0.0.1:8341/app.apk");
		// A second main screen built with the updateInfo extra shows the forced update dialog.
		Robolectric.buildActivity(MainMenuActivity.class, new Intent().putExtra("updateInfo", must)).setup();
		android.app.Dialog forced = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(forced.isShowing());
		assertFalse(shadowOf(forced).isCancelable());
		// AlertActivity with UpdateNeed true must likewise show a dialog that cannot be cancelled.
		Robolectric.buildActivity(AlertActivity.class, new Intent().putExtra("UpdateNeed", true).putExtra("Message", "请更新")
				.putExtra("UpdateUrl", "http://127.0.0.1:8341/app.apk")).setup();
		assertFalse(shadowOf(org.robolectric.shadows.ShadowDialog.getLatestDialog()).isCancelable());
		MoreFollowUsActivity follow = Robolectric.setupActivity(MoreFollowUsActivity.class);
		// With the messaging app not installed, the button only toasts.
		follow.findViewById(R.id.btn_open_wx).performClick();
		assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
	}
}
