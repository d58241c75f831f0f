package com.vallanor.impay.encoder;

import java.security.SecureRandom;

/**
 * Gives the order of the digits on a PIN keyboard, new each time so that the place of a touch
 * tells nothing of the digit.
 */
public class OrderEncoder {
	private final SecureRandom random = new SecureRandom();

	/** The digits 0 to 9, each once, shuffled. */
	public int[] reOrder() {
		int[] digits = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		// Fisher–Yates: each place swaps with one at or below it, so every order is equally
		// likely.
		for (int i = digits.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = digits[i];
			digits[i] = digits[j];
			digits[j] = t;
		}
		return digits;
	}
}
