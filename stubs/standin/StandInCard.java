package standin;

/**
 * The card that every stand-in card reader in stubs/ reads, and how the reader behaves; the run
 * chooses both with system properties:
 * impay.reader = card (a reader is there and a card is swiped, the default), none (no reader
 * answers), timeout (the reader waits and no card comes) or cancel (the holder cancels);
 * impay.card.number, impay.card.expiry (YYMM), impay.card.pin (what a PIN pad is typed),
 * impay.card.holder, impay.card.track2 (by default number=expiry101) and impay.card.icc (true for
 * a chip card). The defaults are a card that the payment server stand-in's seed knows.
 */
public final class StandInCard {

	private StandInCard() {
	}

	public static String mode() {
		return System.getProperty("impay.reader", "card");
	}

	public static boolean present() {
		return !"none".equals(mode());
	}

	public static String number() {
		return System.getProperty("impay.card.number", "6222021234567890");
	}

	public static String expiry() {
		return System.getProperty("impay.card.expiry", "2812");
	}

	public static String pin() {
		return System.getProperty("impay.card.pin", "123456");
	}

	public static String holder() {
		return System.getProperty("impay.card.holder", "ZHANG/SAN");
	}

	public static boolean icc() {
		return Boolean.parseBoolean(System.getProperty("impay.card.icc", "false"));
	}

	public static String track2() {
		return System.getProperty("impay.card.track2", number() + "=" + expiry() + "101");
	}

	/** The track as the reader hands it on: the hex of its characters. */
	public static String track2Hex() {
		return hex(track2().getBytes());
	}

	public static String maskedPan() {
		String n = number();
		return n.substring(0, 6) + "******" + n.substring(n.length() - 4);
	}

	/** The chip's data for the card: its number (tag 5A) and expiry (tag 5F24), as TLV hex. */
	public static String iccData() {
		String pan = number().length() % 2 == 0 ? number() : number() + "F";
		return "5A" + String.format("%02X", pan.length() / 2) + pan + "5F2403" + expiry() + "31";
	}

	/** A serial of the reader: twenty hex digits that end in the given model's two. */
	public static String ksn(String model) {
		return "FFFF000000000000" + "00" + model;
	}

	public static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	/** Waits as a reader does before it answers; false when the run cancels or times out the swipe. */
	public static boolean swipe() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			return false;
		}
		return "card".equals(mode());
	}
}
