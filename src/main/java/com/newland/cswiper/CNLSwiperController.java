/*
 * Forwards each app call unchanged to one CSwiper2 instance created with the given listener.
 * Results come back through that listener's callbacks, not as return values.
 */
package com.newland.cswiper;

import android.content.Context;

import com.newland.mtype.module.common.emv.SecondIssuanceRequest;

/**
 * The app's handle on the Newland audio reader: each call goes to the one CSwiper2 reader,
 * made for this listener.
 */
public class CNLSwiperController {
	/**
	 * One reader per controller, created in the constructor and used by every call.
	 */
	private final CSwiper2 cSwiper;

	public CNLSwiperController(Context context, CNLSwiperListener listener) {
		cSwiper = CSwiper2.newInstance(context, listener);
	}

	public void getKSN() {
		cSwiper.getKSN();
	}

	public void setAmount(String authAmount, String otherAmount, String currencyCode) {
		cSwiper.setAmount(authAmount, otherAmount, currencyCode);
	}

	public void startCSwiper(int timeoutSeconds, byte[] aid, byte[] workKey, byte[] f2048AndAid, int workingKeySlot) {
		cSwiper.startCSwiper(timeoutSeconds, aid, workKey, f2048AndAid, workingKeySlot);
	}

	public void doEmvApp() {
		cSwiper.doEmvApp();
	}

	/**
	 * Exceptions from the reader pass straight to the caller.
	 */
	public void doSecondIssuance(SecondIssuanceRequest request) throws Exception {
		cSwiper.doSecondIssuance(request);
	}

	public void stopCSwiper() {
		cSwiper.stopCSwiper();
	}

	public void deleteCSwiper() {
		cSwiper.deleteCSwiper();
	}
}
