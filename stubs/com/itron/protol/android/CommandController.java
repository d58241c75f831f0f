package com.itron.protol.android;

import android.content.Context;

import standin.StandInCard;

/**
 * Stand-in for the itron FSK reader (the one with a PIN pad and a printer) and its command
 * controller. It reads the card StandInCard describes.
 */
public class CommandController {
	private final CommandStateChangedListener listener;
	private byte[] checkKey;

	public CommandController(Context context, CommandStateChangedListener listener) {
		this.listener = listener;
	}

	public void Init(byte[] checkKey) {
		this.checkKey = checkKey;
		if (StandInCard.present()) {
			listener.OnDevicePresent();
		}
	}

	public void ReleaseDevice() {
		checkKey = null;
	}

	/** The PSAM number and terminal serial; null where no reader answers. */
	public CommandReturn GetExtKsn() {
		if (!StandInCard.present()) {
			listener.OnDeviceUnPresent();
			return null;
		}
		CommandReturn ret = new CommandReturn();
		ret.Return_PSAMNo = new byte[] {0x12, 0x34, 0x56, 0x78};
		ret.Return_TerSerialNo = new byte[] {0x00, 0x01, 0x22, 0x33};
		listener.onGetKsn(StandInCard.ksn("02"));
		return ret;
	}

	/**
	 * Waits for the card and its PIN on the reader's pad, then gives the card's track with the
	 * random and order data it was asked for; null on a timeout or a cancel.
	 */
	public String GetCardAndPin(byte[] random, byte[] appendData, String amount) {
		if (!StandInCard.present()) {
			listener.OnDeviceUnPresent();
			return null;
		}
		listener.OnWaitingcard();
		if (!StandInCard.swipe()) {
			listener.OnTimeout();
			return null;
		}
		listener.onGetCardNo(StandInCard.maskedPan());
		listener.OnWaitingPin();
		return StandInCard.track2() + "|" + StandInCard.hex(random) + "|" + amount;
	}

	public void Print(String text) {
		listener.OnPrinting();
	}
}
