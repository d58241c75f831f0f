/*
 * Maps a name to the screen class it opens, through one table filled in the constructor and shared
 * by the eager getInstance singleton; callers check a name with contains and then take its class
 * from getActivityClass. Each key is the simple name of its class, and any other name, compared
 * case by case, misses.
 */
package com.vallanor.impay.utils;

import android.app.Activity;

import com.vallanor.impay.activity.CreditCardRepayActivity;
import com.vallanor.impay.activity.Html5DemoActivity;
import com.vallanor.impay.activity.LocalDealsActivity;
import com.vallanor.impay.activity.MobileRechargeActivity;
import com.vallanor.impay.activity.TransactionRecordActivity;
import com.vallanor.impay.activity.TransferAmountActivity;
import com.vallanor.impay.train.TrainQueryActivity;

import java.util.HashMap;

/**
 * The screens the home grid may open by name (the "id" of an entry of res/raw/iconlist).
 */
public class IntentHepler {
	/**
	 * Created when the class loads, so the table is full before any caller can reach it.
	 */
	private static final IntentHepler instance = new IntentHepler();
	private final HashMap<String, Class<? extends Activity>> activities = new HashMap<String, Class<? extends Activity>>();

	private IntentHepler() {
		activities.put("TransferAmountActivity", TransferAmountActivity.class);
		activities.put("CreditCardRepayActivity", CreditCardRepayActivity.class);
		activities.put("TransactionRecordActivity", TransactionRecordActivity.class);
		activities.put("LocalDealsActivity", LocalDealsActivity.class);
		activities.put("TrainQueryActivity", TrainQueryActivity.class);
		activities.put("Html5DemoActivity", Html5DemoActivity.class);
		activities.put("MobileRechargeActivity", MobileRechargeActivity.class);
	}

	public static IntentHepler getInstance() {
		return instance;
	}

	public boolean contains(String name) {
		return activities.containsKey(name);
	}

	/**
	 * Gives null for a name not in the table, which is why contains is asked first.
	 */
	public Class<? extends Activity> getActivityClass(String name) {
		return activities.get(name);
	}
}
