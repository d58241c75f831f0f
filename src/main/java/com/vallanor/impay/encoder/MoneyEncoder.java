package com.vallanor.impay.encoder;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Amounts travel in three forms: shown as "￥12.34", posted to the server as whole fen ("1234"),
 * and handed to a card reader as twelve digits of fen ("000000001234").
 */
public class MoneyEncoder {

	/** Drops the currency sign, commas and spaces: "￥1,012.30" gives "1012.30". */
	public static String CleanFormat(String money) {
		// Null and blank both count as zero, so the parsers below always get some text.
		if (money == null) {
			return "0";
		}
		String clean = money.replace("￥", "").replace("¥", "").replace(",", "").trim();
		return clean.length() == 0 ? "0" : clean;
	}

	private static BigDecimal yuan(String money) {
		try {
			// Yuan to two places, half up: "12.345" gives 12.35.
			return new BigDecimal(CleanFormat(money)).setScale(2, RoundingMode.HALF_UP);
		} catch (NumberFormatException e) {
			// Text that is no number counts as zero instead of throwing.
			return BigDecimal.ZERO.setScale(2);
		}
	}

	private static BigDecimal fen(String money) {
		try {
			// Anything after a point is dropped, not rounded: "1234.9" gives 1234 fen.
			return new BigDecimal(CleanFormat(money)).setScale(0, RoundingMode.DOWN);
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	/** Typed yuan to the shown form: "12.5" gives "￥12.50"; text that is no number gives "￥0.00". */
	public static String EncodeFormat(String money) {
		return "￥" + yuan(money).toPlainString();
	}

	/** Fen from the server to the shown form: "1234" gives "￥12.34". */
	public static String decodeFormat(String money) {
		return "￥" + fen(money).movePointLeft(2).setScale(2).toPlainString();
	}

	/** Yuan, shown or typed, to the fen the server takes: "￥12.34" gives "1234". */
	public static String encodeToPost(String money) {
		// Two places moved right leave no fraction, so toBigInteger loses nothing.
		return yuan(money).movePointRight(2).toBigInteger().toString();
	}

	/** Yuan to the twelve digits of fen of a card's amount field: "￥12.34" gives "000000001234". */
	public static String encodeToIcc(String money) {
		return String.format("%012d", yuan(money).movePointRight(2).toBigInteger());
	}

	/** Fen to the plain yuan a reader shows: "1234" gives "12.34". */
	public static String encodeForSwiper(String money) {
		return fen(money).movePointLeft(2).setScale(2).toPlainString();
	}
}
