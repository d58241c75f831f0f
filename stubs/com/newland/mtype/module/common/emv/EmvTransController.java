package com.newland.mtype.module.common.emv;

import java.math.BigDecimal;

import standin.StandInCard;

/**
 * Stand-in for the Newland reader library (mtype): runs a chip transaction on the card StandInCard describes. The chip asks to go online with
 * its data in the reader's layout: the number in BCD (10 bytes), track 2 (24 bytes), the card's
 * dates (4), its sequence (8), the service code's text (7), track 3 with the PIN block (10), then
 * the reader's signature.
 */
public class EmvTransController {
	private final EmvControllerListener listener;

	public EmvTransController(EmvControllerListener listener) {
		this.listener = listener;
	}

	public void startEmv(BigDecimal amount, BigDecimal otherAmount, boolean forceOnline) {
		try {
			if (!StandInCard.icc()) {
				listener.onFallback(null);
				return;
			}
			EmvTransInfo info = new EmvTransInfo(layout());
			listener.onRequestOnline(this, info);
			listener.onEmvFinished(true, info);
		} catch (Exception e) {
			listener.onError(this, e);
		}
	}

	public void secondIssuance(SecondIssuanceRequest request) {
	}

	static byte[] layout() throws Exception {
		byte[] out = new byte[71];
		String pan = StandInCard.number();
		for (int i = 0; i < 20; i++) {
			int digit = i < pan.length() ? pan.charAt(i) - '0' : 0x0f;
			out[i / 2] |= (byte) (i % 2 == 0 ? digit << 4 : digit);
		}
		byte[] track = String.format("%-24s", StandInCard.track2()).substring(0, 24).getBytes("US-ASCII");
		System.arraycopy(track, 0, out, 10, 24);
		byte[] service = (StandInCard.expiry() + "101").getBytes("US-ASCII");
		System.arraycopy(service, 0, out, 46, 7);
		for (int i = 63; i < out.length; i++) {
			out[i] = (byte) (0xA0 + i);
		}
		return out;
	}
}
