package com.bbpos.cswiper;

import android.content.Context;

import standin.StandInCard;

/**
 * Stand-in for the bbpos audio reader and its library. It reads the card StandInCard describes
 * and hands the read on as one encrypted block, its format ID, with the lengths and the masked
 * number beside it; its callbacks come on a thread of its own.
 */
public class CSwiperController {

	public interface CSwiperStateChangedListener {
		void onGetKsnCompleted(String ksn);

		void onWaitingForDevice();

		void onNoDeviceDetected();

		void onWaitingForCardSwipe();

		void onCardSwipeDetected();

		void onDecodingStart();

		void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length,
				int track3Length, String randomNumber, String maskedPAN, String expiryDate, String cardHolderName, String mac);

		void onTimeout();

		void onInterrupted();
	}

	private final CSwiperStateChangedListener listener;
	private volatile Thread working;

	public CSwiperController(Context context, CSwiperStateChangedListener listener) {
		this.listener = listener;
	}

	public boolean isDevicePresent() {
		return StandInCard.present();
	}

	public void getCSwiperKsn() {
		run(new Runnable() {
			public void run() {
				listener.onWaitingForDevice();
				if (StandInCard.present()) {
					listener.onGetKsnCompleted(StandInCard.ksn("03"));
				} else {
					listener.onNoDeviceDetected();
				}
			}
		});
	}

	/** Reads a card for the order and random given in hex. */
	public void startCSwiper(final String orderHex, final String randomHex) {
		run(new Runnable() {
			public void run() {
				if (!StandInCard.present()) {
					listener.onNoDeviceDetected();
					return;
				}
				listener.onWaitingForCardSwipe();
				if (!StandInCard.swipe()) {
					if ("timeout".equals(StandInCard.mode())) {
						listener.onTimeout();
					} else {
						listener.onInterrupted();
					}
					return;
				}
				listener.onCardSwipeDetected();
				listener.onDecodingStart();
				String track = StandInCard.track2Hex();
				listener.onDecodeCompleted(StandInCard.track2(), StandInCard.ksn("03"), track, 0, track.length() / 2, 0,
						randomHex, StandInCard.maskedPan(), StandInCard.expiry(), StandInCard.holder(), "");
			}
		});
	}

	public void stopCSwiper() {
		Thread t = working;
		if (t != null) {
			t.interrupt();
		}
	}

	public void deleteCSwiper() {
		stopCSwiper();
	}

	private void run(Runnable job) {
		stopCSwiper();
		working = new Thread(job);
		working.start();
	}
}
