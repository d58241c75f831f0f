/*
 * Drives the account screens end to end under Robolectric: each test builds an activity, types
 * into its fields, presses its buttons, then checks toasts, dialogs, started intents, stored
 * settings or what the server reports. When one screen hands off to another, the test takes the
 * intent it started and builds the next activity from that intent. Results going back are fed in
 * by hand with receiveResult. SMS codes are read back from the inherited server object after the
 * get-code button is pressed. logsIn then shows which password the server holds afterwards.
 */
package com.vallanor.impay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.vallanor.impay.ui.juyinzhifu.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Register, log in, find and reset, change the password, and fill in the user's info, each through its screen. */
public class AccountJobsTest extends ScreenTest {

	@Test
	public void registerThroughTheScreen() throws Exception {
		final RegisterMainActivity screen = Robolectric.setupActivity(RegisterMainActivity.class);
		String phone = "13912345678";
		type(screen, R.id.et_phoneNumber, phone);
		type(screen, R.id.et_password, "abc12345");
		type(screen, R.id.et_password_confirm, "abc12345");
		screen.findViewById(R.id.btn_get_validate_code).performClick();
		// Both parts of the condition matter: the code must be recorded for this phone under the
		// UserRegister type, and the button must be disabled, which shows its countdown has begun.
		await(() -> server.smsSentTo(phone, "UserRegister") != null && !screen.findViewById(R.id.btn_get_validate_code).isEnabled());
		type(screen, R.id.et_validate_code, server.smsSentTo(phone, "UserRegister"));
		screen.findViewById(R.id.btn_commit).performClick();
		// The first commit skips the agreement on purpose, so the protocol check is seen to block
		// it before the real commit below.
		awaitToast(screen.getString(R.string.msg_error_agree_protocol_first));
		// The password changed after the code was sent is the one registered.
		type(screen, R.id.et_password, "xyz98765");
		type(screen, R.id.et_password_confirm, "xyz98765");
		screen.findViewById(R.id.btn_agree).performClick();
		screen.findViewById(R.id.btn_commit).performClick();
		awaitDialog(screen.getString(R.string.msg_success_wallet_register));
		// Logging in with xyz98765 and not abc12345 shows the form is read when commit is pressed,
		// not when the code was requested.
		assertTrue(logsIn(phone, "xyz98765"));
	}

	@Test
	public void registerChecksTheForm() throws Exception {
		RegisterMainActivity screen = Robolectric.setupActivity(RegisterMainActivity.class);
		type(screen, R.id.et_phoneNumber, "1391234");
		screen.findViewById(R.id.btn_commit).performClick();
		// A seven-digit number is refused on length before any password check, so only the phone
		// field is filled here.
		assertEquals(screen.getString(R.string.hint_phone_number_length_error), ShadowToast.getTextOfLatestToast());
		type(screen, R.id.et_phoneNumber, "13912345670");
		type(screen, R.id.et_password, "abc12345");
		type(screen, R.id.et_password_confirm, "abc12399");
		screen.findViewById(R.id.btn_commit).performClick();
		assertEquals(screen.getString(R.string.msg_error_password_not_match), ShadowToast.getTextOfLatestToast());
		// The password keyboard's previous, next and finish keys type nothing.
		long now = android.os.SystemClock.uptimeMillis();
		// The password field opens its popup keyboard on a bare ACTION_UP touch, not on
		// performClick. The shadow application then hands back that popup as the latest one.
		screen.findViewById(R.id.et_password).dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
		View keyboard = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int key : new int[] {R.id.btn_next, R.id.btn_pre, R.id.btn_finish}) {
			keyboard.findViewById(key).performClick();
		}
		// Both fields still hold what was typed earlier, so the three navigation keys left the
		// text untouched.
		assertEquals("abc12345", ((TextView) screen.findViewById(R.id.et_password)).getText().toString());
		assertEquals("abc12399", ((TextView) screen.findViewById(R.id.et_password_confirm)).getText().toString());
	}

	@Test
	public void theRegisterScreenOpensTheUserAgreement() throws Exception {
		RegisterMainActivity register = Robolectric.setupActivity(RegisterMainActivity.class);
		register.findViewById(R.id.tv_protocol).performClick();
		// The agreement link only starts an intent, so the protocol screen is built from that
		// intent to check its text.
		Intent it = shadowOf(register).getNextStartedActivity();
		RegisterProtocolActivity screen = Robolectric.buildActivity(RegisterProtocolActivity.class, it).setup().get();
		assertTrue(((TextView) screen.findViewById(R.id.tv_protocol)).getText().toString().startsWith("聚银支付用户协议"));
	}

	@Test
	public void logInThroughTheScreenAndNotWithAWrongPassword() throws Exception {
		String phone = newUser("pass1234");
		LoginActivity wrong = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		type(wrong, R.id.et_phonenum, phone);
		type(wrong, R.id.et_pwd, "pass9999");
		wrong.findViewById(R.id.btn_login).performClick();
		awaitToast("密码错误");
		// The default passed here is true, so the assertion only passes if false was actually
		// written under isLogin.
		assertFalse(settings().getBoolean("isLogin", true));

		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		type(login, R.id.et_phonenum, phone);
		type(login, R.id.et_pwd, "pass1234");
		login.findViewById(R.id.btn_login).performClick();
		await(() -> login.isFinishing());
		// A successful login finishes the screen with RESULT_OK and puts isLogin true in the
		// result intent. It also stores isLogin in settings.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("isLogin", false));
		assertTrue(settings().getBoolean("isLogin", false));
		// A new user has no real name, so realName is stored empty or not stored at all.
		assertEquals("", settings().getString("realName", ""));
	}

	@Test
	public void findAndResetThePassword() throws Exception {
		String phone = newUser("old12345");
		final FindPasswordActivity find = Robolectric.setupActivity(FindPasswordActivity.class);
		type(find, R.id.et_phoneNumber, phone);
		type(find, R.id.et_realName, "张三");
		type(find, R.id.et_identity, "110101199001011234");
		find.findViewById(R.id.btn_get_validate_code).performClick();
		// Only the disabled button is awaited here; the code is read from the server right after.
		await(() -> !find.findViewById(R.id.btn_get_validate_code).isEnabled());
		type(find, R.id.et_validate_code, server.smsSentTo(phone, "RetrievePassword"));
		find.findViewById(R.id.btn_next).performClick();
		Intent next = shadowOf(find).getNextStartedActivity();
		// The find screen does not reset anything itself. It checks the code and starts
		// ResetPasswordActivity, and that screen is then built from the intent.
		assertEquals(ResetPasswordActivity.class.getName(), next.getComponent().getClassName());

		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, next).setup().get();
		type(reset, R.id.et_new_password, "new12345");
		type(reset, R.id.et_confirm_password, "new12345");
		reset.findViewById(R.id.btn_ok).performClick();
		awaitDialog(reset.getString(R.string.msg_success_find_password));
		assertTrue(logsIn(phone, "new12345"));
		// After the reset the old password must fail, so the server replaced the password rather
		// than adding one.
		assertFalse(logsIn(phone, "old12345"));
	}

	@Test
	public void aWrongCodeDoesNotResetThePassword() throws Exception {
		String phone = newUser("old12345");
		// The code is requested straight from the server for RetrievePassword, skipping the find
		// screen, so the reset screen can be opened with a chosen code.
		post("GetMobileMac", phone, null, "mobileNo", phone, "appType", "RetrievePassword");
		Intent it = new Intent().putExtra("phone", phone).putExtra("realName", "张三")
				.putExtra("identity", "110101199001011234").putExtra("mobileMac", "000000".equals(
						server.smsSentTo(phone, "RetrievePassword")) ? "111111" : "000000");
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, it).setup().get();
		type(reset, R.id.et_new_password, "new12345");
		type(reset, R.id.et_confirm_password, "new12345");
		reset.findViewById(R.id.btn_ok).performClick();
		awaitToast("验证码错误");
		assertTrue(logsIn(phone, "old12345"));
	}

	@Test
	public void changeThePassword() throws Exception {
		String phone = newUser("old12345");
		final ModifyPwdActivity screen = Robolectric.setupActivity(ModifyPwdActivity.class);
		type(screen, R.id.et_original_pwd, "old12345");
		type(screen, R.id.et_new_password, "new54321");
		type(screen, R.id.et_confirm_password, "new54321");
		screen.findViewById(R.id.btn_get_validate_code).performClick();
		await(() -> server.smsSentTo(phone, "UserUpdatePwd") != null && !screen.findViewById(R.id.btn_get_validate_code).isEnabled());
		// The countdown label must reach 38 seconds, which shows the timer is ticking on the
		// shadowed main looper and not only disabled.
		await(() -> ((TextView) screen.findViewById(R.id.btn_get_validate_code)).getText().toString().equals("请等待38秒"));
		type(screen, R.id.et_validate_code, server.smsSentTo(phone, "UserUpdatePwd"));
		screen.findViewById(R.id.btn_ok).performClick();
		// The change happens on the server after the click, so the login with the new password is
		// polled rather than checked once.
		await(() -> logsIn(phone, "new54321"));
		assertFalse(logsIn(phone, "old12345"));
	}

	@Test
	public void fillInAndShowTheUserInfo() throws Exception {
		String phone = newUser("pass1234");
		FillUserInfoActivity fill = Robolectric.setupActivity(FillUserInfoActivity.class);
		// The name is typed with a bullet separator. The assertions below expect it back with a
		// middle dot, which checks that the flow replaces the separator.
		type(fill, R.id.et_realName, "阿卜杜•热合曼");
		// The trailing space is deliberate; the server is later expected to hold the number
		// without it.
		type(fill, R.id.et_identity, "310101198502023456 ");
		type(fill, R.id.et_email, "lisi@example.com");
		fill.findViewById(R.id.btn_ok).performClick();
		Intent confirm = null;
		// The fill screen may show up to four confirming dialogs before it starts the confirm
		// screen. Each pass presses the positive button, drains the main looper, and then looks
		// for a started activity.
		for (int i = 0; i < 4 && confirm == null; i++) {
			awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			confirm = shadowOf(fill).getNextStartedActivity();
		}
		assertEquals(UserInfoUploadComfirmActivity.class.getName(), confirm.getComponent().getClassName());
		UserInfoUploadComfirmActivity sure = Robolectric.buildActivity(UserInfoUploadComfirmActivity.class, confirm).setup().get();
		assertEquals("阿卜杜·热合曼", ((TextView) sure.findViewById(R.id.auth_name)).getText().toString());
		sure.findViewById(R.id.btn_ok).performClick();
		// Robolectric does not deliver one activity's result to another, so the confirm screen's
		// result code is handed to the fill screen here to trigger the upload.
		shadowOf(fill).receiveResult(confirm, shadowOf(sure).getResultCode(), null);
		// UserInfoQuery is polled until certPid equals the trimmed ID number. A null JSON body
		// counts as not yet stored instead of failing the parse.
		await(() -> "310101198502023456".equals(post("UserInfoQuery", phone, null).getJSONData() == null ? null
				: new org.json.JSONObject(post("UserInfoQuery", phone, null).getJSONData()).optString("certPid")));
		assertEquals("阿卜杜·热合曼", new org.json.JSONObject(post("UserInfoQuery", phone, null).getJSONData()).optString("realName"));
	}

	@Test
	public void uploadThePhotosAndTheCheckIsUnderReview() throws Exception {
		String phone = newUser("pass1234");
		settings().edit().putString("authFlag", "1").commit();
		final UploadprofileActivity upload = Robolectric.setupActivity(UploadprofileActivity.class);
		upload.findViewById(R.id.btn_auth_finish).performClick();
		// Pressing finish with no photo chosen only shows the upload-profile toast.
		assertEquals(upload.getString(R.string.text_upload_profile), ShadowToast.getTextOfLatestToast());
		android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		for (int i = 0; i < 3; i++) {
			android.net.Uri uri = android.net.Uri.parse("content://media/photo" + i);
			// The shadow content resolver serves the same small 8x8 PNG for each of the three
			// content URIs. That way the screen can open whatever the picker returns.
			shadowOf(upload.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(png.toByteArray()));
			// The three image views are clicked in order, and each one gets photo0, photo1 and
			// photo2 as its picked result, fed back through receiveResult.
			upload.findViewById(new int[] {R.id.img_profile, R.id.Img_identity_profile, R.id.Img_identity_reverse_profile}[i]).performClick();
			Intent pick = shadowOf(upload).getNextStartedActivity();
			shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		}
		upload.findViewById(R.id.btn_auth_finish).performClick();
		await(() -> upload.isFinishing());
		// With all three photos set, finish closes the screen with result code 128.
		assertEquals(128, shadowOf(upload).getResultCode());

		ShowUserInfoActivity show = Robolectric.setupActivity(ShowUserInfoActivity.class);
		// The info screen shows its under-review block once it has the check state, which is why
		// visibility is awaited.
		await(() -> show.findViewById(R.id.ll_auth_state_title_ing).getVisibility() == android.view.View.VISIBLE);
		// An urgent review is asked after until the screen goes, however it goes.
		settings().edit().putBoolean("authUrgent", true).commit();
		org.robolectric.android.controller.ActivityController<ShowUserInfoActivity> urgent = Robolectric.buildActivity(ShowUserInfoActivity.class).setup();
		await(() -> urgent.get().findViewById(R.id.ll_auth_state_title_urgent).getVisibility() == android.view.View.VISIBLE);
		// The controller takes the screen through pause, stop and destroy. Then timer must be
		// null, so the urgent-review polling does not outlive the screen.
		urgent.pause().stop().destroy();
		assertEquals(null, urgent.get().timer);
	}
}
