package com.vallanor.impay.utils;

import java.math.BigDecimal;

public class StringUtils {

	public static boolean isBlank(String str) {
		// Delegates, so both classes agree on what counts as blank.
		return StringUtil.isBlank(str);
	}

	/** True when the text has letters and none of them is upper case; null and "" count as false. */
	public static boolean isAllLowerCase(String str) {
		return org.apache.commons.lang.StringUtils.isAllLowerCase(str);
	}

	/**
	 * A Chinese name is 2 to 15 Chinese characters; the middle dot of a transliterated name may
	 * stand between them, but not at either end.
	 */
	public static boolean checkChineseName(String name) {
		// The pattern keeps the dot from either end; the length counts dots too, so "张·三" has
		// length 3.
		return name != null && name.matches("[\\u4e00-\\u9fa5]+(·[\\u4e00-\\u9fa5]+)*") && name.length() >= 2
				&& name.length() <= 15;
	}

	/** An amount is a positive number of yuan with at most two decimals, "￥" and commas allowed. */
	public static boolean checkTransAmount(String amount) {
		if (amount == null) {
			return false;
		}
		// "￥1,234.50" becomes "1234.50" before the check.
		String clean = amount.replace("￥", "").replace(",", "").trim();
		// No sign or exponent passes, so "-5" and "1e3" fail; "0.00" passes this but fails the
		// sign check.
		if (!clean.matches("\\d+(\\.\\d{1,2})?")) {
			return false;
		}
		return new BigDecimal(clean).signum() > 0;
	}

	/** Hides the middle of a card number: the first 6 and last 4 digits stay, "6222021234567890" gives "622202******7890". */
	public static String disposeBankAccount(String account) {
		// Ten characters or fewer, and null, come back unmasked.
		if (account == null || account.length() <= 10) {
			return account;
		}
		StringBuilder sb = new StringBuilder(account.substring(0, 6));
		// One star for each hidden digit: 16 digits give 6 stars, 19 give 9.
		for (int i = 6; i < account.length() - 4; i++) {
			sb.append('*');
		}
		return sb.append(account.substring(account.length() - 4)).toString();
	}
}
