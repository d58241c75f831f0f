/*
 * Drives the app's real launch under Robolectric. server() sets the payment server url as a system
 * property before any test runs. launchToMainMenu builds each activity from the intent the one
 * before it started, and nextScreen pumps the main looper and sleeps so background threads can
 * finish. The tests check the home grid and its picture, routing to the login screen, and a single
 * start after lifecycle churn. visibleText walks the view tree to gather the text shown.
 */
package com.vallanor.impay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.vallanor.impay.activity.ImPayActivity;
import com.vallanor.impay.activity.IntroduceMainActivity;
import com.vallanor.impay.activity.LoginActivity;
import com.vallanor.impay.activity.MainMenuActivity;
import com.vallanor.impay.backend.PaymentServer;
import com.vallanor.impay.https.HttpsUtils;
import com.vallanor.impay.ui.juyinzhifu.R;

import java.io.FileOutputStream;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, under Robolectric: the launcher, the first-run pages, then the
 * main menu, whose visible text it prints and whose picture it writes to target/start-screen.png.
 * The payment server stand-in is used where it runs on this machine's port 8341, else started here.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@BeforeClass
	public static void server() throws Exception {
		String url = "http://127.0.0.1:" + PaymentServer.DEFAULT_PORT + "/impay/";
		try {
			// A connection that succeeds means something listens on the port; any failure starts a
			// PaymentServer on a free port and uses its url.
			new Socket("127.0.0.1", PaymentServer.DEFAULT_PORT).close();
		} catch (Exception notRunning) {
			url = PaymentServer.start(0).getUrl();
		}
		// Set once in @BeforeClass, before any activity is built, so every test uses the same url.
		System.setProperty("impay.server.url", url);
	}

	/** Lets the app's threads and handlers run until it starts its next screen. */
	static Intent nextScreen(Activity activity) throws InterruptedException {
		// At 25 ms a try, this waits at least 10 seconds in all before failing.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			// Clears any interrupt flag first, since a flag that is set would make sleep throw at
			// once.
			Thread.interrupted();
			Thread.sleep(25);
		}
		throw new AssertionError("no next screen from " + activity.getLocalClassName());
	}

	public static void visibleText(View view, StringBuilder out) {
		// A hidden view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews too, so their labels are gathered; empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				visibleText(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	static MainMenuActivity launchToMainMenu() throws Exception {
		// Granted before the launcher is built, so the launcher's checks find it held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Activity launcher = Robolectric.buildActivity(ImPayActivity.class).setup().get();
		Intent intro = nextScreen(launcher);
		assertEquals(IntroduceMainActivity.class.getName(), intro.getComponent().getClassName());
		Activity firstRun = Robolectric.buildActivity(IntroduceMainActivity.class, intro).setup().get();
		ViewGroup pages = (ViewGroup) firstRun.findViewById(R.id.vf_introduce);
		// Taps the button on the last of the first-run pages.
		pages.getChildAt(pages.getChildCount() - 1).findViewById(R.id.introduce_4_btn).performClick();
		Intent menu = nextScreen(firstRun);
		assertEquals(MainMenuActivity.class.getName(), menu.getComponent().getClassName());
		MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class, menu).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void leavingAndComingBackDuringTheUpdateCheckOpensTheNextScreenOnce() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Runs the launcher through pause, stop, restart and resume before its next screen starts.
		Activity launcher = Robolectric.buildActivity(ImPayActivity.class).setup().pause().stop().restart().start().resume().get();
		nextScreen(launcher);
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity takes each intent once, so null after the wait means no second
		// start.
		assertEquals(null, shadowOf(launcher).getNextStartedActivity());
	}

	@Test
	public void launcherReachesTheMainMenuWithItsHomeGrid() throws Exception {
		MainMenuActivity main = launchToMainMenu();
		View root = main.getWindow().getDecorView();
		StringBuilder text = new StringBuilder();
		visibleText(root, text);
		System.out.println("== " + main.getLocalClassName() + " ==\n" + text);
		GridView grid = (GridView) main.findViewById(R.id.gridView1);
		assertTrue(text.toString().contains("转账汇款"));
		assertTrue(grid.getCount() > 0);

		// Measured at exactly 480 by 800 so the picture has a fixed size; the NATIVE graphics mode
		// makes the drawing produce real pixels.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, which must hold target.
		FileOutputStream out = new FileOutputStream("target/start-screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/start-screen.png");
	}

	@Test
	public void aTabThatNeedsALoginOpensTheLoginScreen() throws Exception {
		MainMenuActivity main = launchToMainMenu();
		main.findViewById(R.id.ll_account).performClick();
		// Read at once with no looper idle, so the click itself must start the login screen.
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
	}
}
