package com.tencent.mm.sdk.openapi;

import android.content.Context;

/**
 * Stand-in for WeChat's SDK, a sign-in and sharing service that cannot be had here: its API
 * always answers that WeChat is not installed, so it cannot be opened.
 */
public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean isWXAppInstalled() {
				return false;
			}

			public boolean openWXApp() {
				return false;
			}
		};
	}
}
