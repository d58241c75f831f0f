package com.vallanor.impay.sdk;

import com.vallanor.impay.activity.CommonPayConfirmActivity;

/**
 * The pay screen for a payment another app asked for: CommonPayConfirmActivity, whose result
 * BaseActivity hands back to the caller (result code 131) instead of showing it.
 */
public class CommonPayConfirmSDKActivity extends CommonPayConfirmActivity {
}
