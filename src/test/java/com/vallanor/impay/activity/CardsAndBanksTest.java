/*
 * Tests the card screens reached from the account tab by driving each activity through
 * Robolectric. The receiving-card bind, the saved-card history pick, the head-bank and branch
 * pickers and the reader list are each checked through the intent or result they produce. started
 * returns the intent a screen just launched, and the next screen in the chain is built from it.
 * Server-side state is set up first through newUser, post or the settings store.
 */
package com.vallanor.impay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.vallanor.impay.base.Constants;
import com.vallanor.impay.data.BankInfo;
import com.vallanor.impay.protocol.MySwiperList;
import com.vallanor.impay.ui.juyinzhifu.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The account tab's card screens, binding a receiving card and binding a card to pay with. */
public class CardsAndBanksTest extends ScreenTest {

	@Test
	public void bindAReceivingCardThenPickItFromTheList() throws Exception {
		newUser("pass1234");
		// bindType 01 opens the bind screen for a receiving card, the kind later listed under my
		// drawing account.
		Intent it = new Intent().putExtra("bindType", "01");
		final BankDetailActivity bind = Robolectric.buildActivity(BankDetailActivity.class, it).setup().get();
		type(bind, R.id.et_real_name, "阿卜杜•热合曼");
		type(bind, R.id.et_passenger_name, "6228480012345678");
		type(bind, R.id.et_bank_account_confirm, "6228480012345678");
		// The bank name is filled in from the card number after typing, so the test waits for it
		// before saving.
		await(() -> "中国农业银行".equals(((TextView) bind.findViewById(R.id.tv_bank_name)).getText().toString()));
		bind.findViewById(R.id.btn_save).performClick();
		Intent cash = started(bind);
		assertEquals(BusinessToCashActivity.class.getName(), cash.getComponent().getClassName());
		// Saving passes the bound card on to the cash screen as a serialized BankInfo under bank.
		assertEquals("6228480012345678", ((BankInfo) cash.getSerializableExtra("bank")).getAccountNo());

		final AccountManageMoreActivity more = Robolectric.setupActivity(AccountManageMoreActivity.class);
		more.findViewById(R.id.rl_my_drawing_act).performClick();
		Intent list = started(more);
		assertEquals(RecvBankListActivity.class.getName(), list.getComponent().getClassName());
		RecvBankListActivity recv = Robolectric.buildActivity(RecvBankListActivity.class, list).setup().get();
		ListView cards = (ListView) recv.findViewById(R.id.listView);
		// Exactly one card is listed, the one bound above.
		assertEquals(1, cards.getAdapter().getCount());
		shadowOf(cards).performItemClick(0);
		Intent next = started(recv);
		assertEquals(BusinessToCashActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void transferToASavedCardFillsTheFormAndFindsItsBranches() throws Exception {
		String phone = newUser("pass1234");
		// A bindType 02 card is bound straight on the server so the transfer screen's history has
		// something to offer.
		post("BankCardBind", phone, null, "mobileNo", phone, "bindType", "02", "accountNo", "6228480012345678");
		TransferAmountActivity transfer = Robolectric.buildActivity(TransferAmountActivity.class,
				new Intent().putExtra("bindType", "02")).setup().get();
		transfer.findViewById(R.id.iv_card_history).performClick();
		Intent history = started(transfer);
		BankInfo saved = new BankInfo();
		saved.setRealName("张三");
		saved.setBankName("中国农业银行");
		saved.setBankId("103");
		saved.setAccountNo("6228480012345678");
		saved.setBankProvince("广东");
		saved.setBankCity("广州");
		// The history screen's answer is faked with a BankInfo under bank, and it must fill the
		// transfer form's name field.
		shadowOf(transfer).receiveResult(history, android.app.Activity.RESULT_OK, new Intent().putExtra("bank", saved));
		assertEquals("张三", ((TextView) transfer.findViewById(R.id.et_realName)).getText().toString());
		transfer.findViewById(R.id.relativeLayout33).performClick();
		// Opening the branch picker carries a city id derived from the saved province and city;
		// for 广东 and 广州 it is 4401.
		assertEquals("4401", ((BankInfo) started(transfer).getSerializableExtra("bank")).getBankCityId());
	}

	@Test
	public void bindingChecksTheCardNumberAndTheBank() throws Exception {
		newUser("pass1234");
		final BankDetailActivity bind = Robolectric.buildActivity(BankDetailActivity.class,
				new Intent().putExtra("bindType", "01")).setup().get();
		bind.findViewById(R.id.btn_save).performClick();
		// Saving an empty form is refused on the card number first.
		assertEquals("收款卡号不能为空", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.et_passenger_name, "9999990000000001");
		type(bind, R.id.et_bank_account_confirm, "9999990000000001");
		// A number the bank lookup cannot place gives an unrecognized-card toast as soon as it is
		// typed, without pressing save.
		awaitToast("无法识别的银行卡");
	}

	@Test
	public void bindACardToPayWithAndSeeItInMyCards() throws Exception {
		newUser("pass1234");
		final CardBindActivity bind = Robolectric.buildActivity(CardBindActivity.class, new Intent()).setup().get();
		type(bind, R.id.et_cardid, "6222021234567890");
		type(bind, R.id.et_cardpwd, "000000");
		bind.findViewById(R.id.btn_ok).performClick();
		// The first try uses a card password the server refuses, and the second uses the one it
		// accepts.
		awaitToast("银行卡密码错误");
		type(bind, R.id.et_cardpwd, "123456");
		bind.findViewById(R.id.btn_ok).performClick();
		awaitDialog(bind.getString(R.string.msg_success_card_bind)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> bind.isFinishing());
		// The result intent's cardInfo begins with 01 and then the card number, comma-separated.
		assertTrue(shadowOf(bind).getResultIntent().getStringExtra("cardInfo").startsWith("01,6222021234567890,"));

		final CardInfoListActivity mine = Robolectric.setupActivity(CardInfoListActivity.class);
		await(() -> ((ListView) mine.findViewById(R.id.listView)).getAdapter().getCount() == 1);
	}

	@Test
	public void chooseAHeadBankAndABranch() throws Exception {
		newUser("pass1234");
		// The head-bank screen reads its list from settings, so the GetBankList reply is stored
		// under Constants.bankHeadListString before the screen is built.
		settings().edit().putString(Constants.bankHeadListString,
				post("GetBankList", "", null).getJSONData()).commit();
		BankHeadListActivity heads = Robolectric.buildActivity(BankHeadListActivity.class, new Intent()).setup().get();
		ListView list = (ListView) heads.findViewById(R.id.lvfac);
		// Row 1 is the bank with id 103. Its result comes back in the result intent under result.
		shadowOf(list).performItemClick(1);
		BankInfo head = (BankInfo) shadowOf(heads).getResultIntent().getSerializableExtra("result");
		assertEquals("103", head.getBankId());

		// The branch query needs a city. 4403 is set on the chosen head bank, and three branches
		// are expected for it.
		head.setBankCityId("4403");
		final BankBranchListActivity branches = Robolectric.buildActivity(BankBranchListActivity.class,
				new Intent().putExtra("bank", head)).setup().get();
		final ListView rows = (ListView) branches.findViewById(R.id.listView);
		await(() -> rows.getAdapter().getCount() == 3);
		shadowOf(rows).performItemClick(0);
		// The first branch id is expected as the head id 103, the city 4403 and 01 joined:
		// 103440301.
		assertEquals("10344030" + "1", ((BankInfo) shadowOf(branches).getResultIntent().getSerializableExtra("result")).getBankId());
	}

	@Test
	public void myReadersAndLoggingOut() throws Exception {
		String phone = newUser("pass1234");
		final AccountManageMoreActivity more = Robolectric.setupActivity(AccountManageMoreActivity.class);
		more.findViewById(R.id.rl_my_swiper).performClick();
		Intent readers = started(more);
		assertEquals(MyswiperListActivity.class.getName(), readers.getComponent().getClassName());
		// A new user has no readers, so the serialized list passed to the reader screen is empty.
		assertEquals(0, ((MySwiperList) readers.getExtras().getSerializable("mswiperlist")).getSwiperinfo().size());

		long now = SystemClock.uptimeMillis();
		// The exit button is driven by a touch-up event rather than performClick, and that brings
		// up the logout dialog.
		more.findViewById(R.id.btn_safe_exit).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		awaitDialog(more.getString(R.string.hint_logout)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent login = started(more);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Logging out returns to LoginActivity but keeps the bound phone number in settings.
		assertEquals(phone, settings().getString("BINDPHONENUM", ""));
	}
}
