/*
 * Wraps a CSwiperController whose events arrive in the inner BbposListener and are passed on to
 * the app's CSwiperStateListener. Connecting asks the reader for its KSN: a reply both stores the
 * KSN and reports the reader as detected, while no reader answering reports a detection error.
 * Each control call goes to the controller first and then to the CSwiperAdapter base.
 */
package com.vallanor.impay.cswiper;

import android.content.Context;

import com.bbpos.cswiper.CSwiperController;
import com.vallanor.impay.utils.LogUtil;

/**
 * Adapts the bbpos audio reader (type 8197) to the app's swiper interface.
 */
public class CBbposSwiper extends CSwiperAdapter {
	private CSwiperStateListener listener;
	private CSwiperController cSwiper;
	/**
	 * Null until the first KSN reply; afterwards getKsn returns the one last received.
	 */
	private String ksn;

	public CBbposSwiper(Context context, CSwiperStateListener listener) {
		this.listener = listener;
		cSwiper = new CSwiperController(context, new BbposListener());
	}

	@Override
	public void connectCSwiper() {
		LogUtil.printInfo("connectCSwiper bbpos");
		// Detection start is reported before the KSN request, so the listener sees it before any
		// reply event.
		listener.onDetectStart();
		cSwiper.getCSwiperKsn();
		super.connectCSwiper();
	}

	@Override
	public void getKSN() {
		cSwiper.getCSwiperKsn();
	}

	@Override
	public String getKsn() {
		return ksn;
	}

	/** Reads a card for the order and random, both in hex. */
	@Override
	public void startCSwiper(String orderHex, String randomHex) {
		cSwiper.startCSwiper(orderHex, randomHex);
		super.startCSwiper(orderHex, randomHex);
	}

	@Override
	public String startCSwiperEx(byte[] random, byte[] appendData, String amount) {
		// Returns null whatever the input, so a caller of this adapter must handle a null result.
		return null;
	}

	@Override
	public boolean isDevicePresent() {
		return cSwiper.isDevicePresent();
	}

	@Override
	public int getDeviceType() {
		return 8197;
	}

	@Override
	public void stopCSwiper() {
		cSwiper.stopCSwiper();
		super.stopCSwiper();
	}

	@Override
	public void releaseCSwiper() {
		// The controller is deleted before the base release runs.
		cSwiper.deleteCSwiper();
		super.releaseCSwiper();
	}

	class BbposListener implements CSwiperController.CSwiperStateChangedListener {
		public void onGetKsnCompleted(String ksn) {
			// The KSN is stored before the listener runs, so getKsn already returns it inside
			// onGetKsnCompleted and onDetected.
			CBbposSwiper.this.ksn = ksn;
			listener.onGetKsnCompleted(ksn);
			listener.onDetected();
		}

		public void onWaitingForDevice() {
			listener.onWaitingForDevice();
		}

		/** No reader answering counts as a failed detection, so the pay screen tries the next kind. */
		public void onNoDeviceDetected() {
			listener.onDetectError();
		}

		public void onWaitingForCardSwipe() {
			listener.onWaitingForCardSwipe();
		}

		public void onCardSwipeDetected() {
			listener.onCardSwipeDetected();
		}

		public void onDecodingStart() {
			listener.onDecodingStart();
		}

		public void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length,
				int track3Length, String randomNumber, String maskedPAN, String expiryDate, String cardHolderName, String mac) {
			// The bbpos callback has two parameters fewer than the app's listener, so those two
			// are passed as "" and false.
			listener.onDecodeCompleted(formatID, ksn, encTracks, track1Length, track2Length, track3Length, randomNumber,
					maskedPAN, expiryDate, cardHolderName, mac, "", false);
		}

		public void onTimeout() {
			listener.onTimeout();
		}

		public void onInterrupted() {
			listener.onInterrupted();
		}
	}
}
