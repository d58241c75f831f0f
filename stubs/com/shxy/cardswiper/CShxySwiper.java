package com.shxy.cardswiper;

import android.content.Context;
import android.os.Handler;

import standin.StandInCard;

/**
 * Stand-in for the shxy audio reader. It reads the card StandInCard describes for the amount it
 * was given and posts its callbacks to the handler it was made with, as the real reader does.
 */
public class CShxySwiper extends CSwiperAdapter {
	private final CSwiperStateListener listener;
	private final Handler handler;
	private String ksn = "";
	private String amount = "";
	private CSHXYSwiperController.TransactionType type;

	public CShxySwiper(Context context, CSwiperStateListener listener, Handler handler) {
		this.listener = listener;
		this.handler = handler;
	}

	private void post(Runnable r) {
		handler.post(r);
	}

	@Override
	public void getKSN() {
		post(new Runnable() {
			public void run() {
				listener.onDetectStart();
				if (StandInCard.present()) {
					ksn = StandInCard.ksn("08");
					listener.onGetKsnCompleted(ksn);
				} else {
					listener.onNoDeviceDetected();
				}
			}
		});
	}

	@Override
	public String getKsn() {
		return ksn;
	}

	@Override
	public void releaseCSwiper() {
		ksn = "";
	}

	@Override
	public String startCSwiperEx(byte[] pin, byte[] onlineAmount, String timeout) {
		return null;
	}

	@Override
	public void sendOnlineProcessResult(final String responseCode, final byte[] ic55) {
		post(new Runnable() {
			public void run() {
				listener.onICResponse("00".equals(responseCode) ? 0 : 1, ic55, null);
			}
		});
	}

	@Override
	public void setAmount(String amount, String cashbackAmount, String currencyCode,
			CSHXYSwiperController.TransactionType type) {
		this.amount = amount;
		this.type = type;
	}

	@Override
	public void startCSwiper(String orderHex, final String randomHex) {
		new Thread() {
			public void run() {
				if (!StandInCard.present()) {
					post(new Runnable() {
						public void run() {
							listener.onNoDeviceDetected();
						}
					});
					return;
				}
				post(new Runnable() {
					public void run() {
						listener.onWaitingForCardSwipe();
					}
				});
				final boolean read = StandInCard.swipe();
				post(new Runnable() {
					public void run() {
						if (!read) {
							if ("timeout".equals(StandInCard.mode())) {
								listener.onTimeout();
							} else {
								listener.onInterrupted();
							}
							return;
						}
						listener.onCardSwipeDetected();
						listener.onDecodingStart();
						boolean chip = StandInCard.icc();
						String track = StandInCard.track2Hex();
						listener.onDecodeCompleted("", StandInCard.ksn("08"), StandInCard.ksn("08"), track, 0, track.length() / 2, 0,
								randomHex, StandInCard.maskedPan(), StandInCard.expiry(), StandInCard.holder(), "",
								chip ? StandInCard.iccData() : "", chip);
					}
				});
			}
		}.start();
	}
}
