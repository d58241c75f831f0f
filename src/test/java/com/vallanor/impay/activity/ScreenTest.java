/*
 * Base for the screen tests: a single PaymentServer is started per test JVM, and its URL is
 * published as the impay.server.url property, which the app reads for its requests. The helpers
 * let a test register users and send protocol actions the way screens do. await lets a test run
 * the main looper until a screen's background work has produced its result, and the other waits
 * are built on it.
 */
package com.vallanor.impay.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.vallanor.impay.backend.PaymentServer;
import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.https.HttpsUtils;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What the screen tests share: the payment server stand-in, and waiting for a screen's request. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
	/**
	 * Static, so every later test class reuses the running server; users counts the phone numbers
	 * made so far.
	 */
	static PaymentServer server;
	static int users = 0;

	@BeforeClass
	public static void startServer() throws Exception {
		// The server is made once, but the property is set for every class, since a test may point
		// it elsewhere and then restore it.
		if (server == null) {
			server = PaymentServer.start(0);
		}
		System.setProperty("impay.server.url", server.getUrl());
	}

	/** Runs the main looper until the condition holds, as the screen's threads answer. */
	static void await(Callable<Boolean> condition) throws Exception {
		// Up to 400 rounds with a 20 ms sleep each, about 8 seconds, before the last check fails
		// with timed out.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Clears a pending interrupt flag so the sleep below does not throw
			// InterruptedException.
			Thread.interrupted();
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.call());
	}

	/** Waits for the screen the activity starts. */
	static Intent started(Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes what it returns, so the array keeps the intent from the
		// poll that found it.
		await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	static void awaitToast(final String text) throws Exception {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for the dialog that says the text; a progress dialog that shows first is passed over. */
	static AlertDialog awaitDialog(final String text) throws Exception {
		await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog must be showing and have a message before its text is compared.
			return d != null && d.isShowing() && shadowOf(d).getMessage() != null && text.equals(shadowOf(d).getMessage().toString());
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static AlertDialog awaitDialog() throws Exception {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGINFOS", Context.MODE_PRIVATE);
	}

	static EpaymentXMLData post(String action, String phone, String password, String... params) throws Exception {
		PayInfo payInfo = new PayInfo();
		payInfo.setPhoneNum(phone);
		if (password != null) {
			payInfo.setPwd(password);
		}
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// Params come as key, value pairs, so an odd count fails on the last key.
		for (int i = 0; i < params.length; i += 2) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// The value PWD is replaced by the password set on payInfo, so callers can place the
			// password anywhere without repeating it.
			map.put(params[i], "PWD".equals(params[i + 1]) ? payInfo.getPwd() : params[i + 1]);
			list.add(map);
		}
		payInfo.setDoAction(action);
		payInfo.setParam(list);
		// Goes through the app's own HttpsUtils client to the URL in the property and returns the
		// parsed reply.
		return HttpsUtils.getInstance().HttpsPost(true, action, payInfo);
	}

	/** A new user on the server, registered as the register screen does, and kept as the phone's bound number. */
	static String newUser(String password) throws Exception {
		// The number is 1380000 plus four digits from the counter plus nanoTime modulo 5000; for
		// example, counter 3 and remainder 1234 give 13800001237, which keeps numbers apart
		// between tests against the same running server.
		String phone = String.format("1380000%04d", ++users + (int) (System.nanoTime() % 5000));
		// Asks for the registration code first; the code the server records for this phone is read
		// back with smsSentTo and sent as mobileMac.
		post("GetMobileMac", phone, null, "mobileNo", phone, "appType", "UserRegister");
		post("UserRegister", phone, password, "mobileNo", phone, "password", "PWD", "userName", phone,
				"mobileMac", server.smsSentTo(phone, "UserRegister"));
		// Screens read the bound phone number from this key.
		settings().edit().putString("BINDPHONENUM", phone).commit();
		return phone;
	}

	static boolean logsIn(String phone, String password) throws Exception {
		// Only result value 0000 counts as a successful login.
		return "0000".equals(post("UserLogin", phone, password, "mobileNo", phone, "password", "PWD").getResultValue());
	}
}
