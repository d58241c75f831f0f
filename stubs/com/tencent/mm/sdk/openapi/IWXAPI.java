package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for WeChat's SDK, a sign-in and sharing service that cannot be had here.
 */
public interface IWXAPI {
	boolean isWXAppInstalled();

	boolean openWXApp();
}
