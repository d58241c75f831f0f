/*
 * Checks MoneyEncoder's conversions between displayed yuan, posted cents, 12-digit card amounts
 * and swiper decimals, and that OrderEncoder yields a shuffled digit order.
 */
package com.vallanor.impay.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.junit.Test;

public class MoneyEncoderTest {

	@Test
	public void amountsMoveBetweenShownPostedAndCardForms() {
		assertEquals("￥12.50", MoneyEncoder.EncodeFormat("12.5"));
		assertEquals("1250", MoneyEncoder.encodeToPost("￥12.50"));
		assertEquals("￥12.50", MoneyEncoder.decodeFormat("1250"));
		assertEquals("000000001250", MoneyEncoder.encodeToIcc("￥12.50"));
		assertEquals("12.50", MoneyEncoder.encodeForSwiper("1250"));
		assertEquals("1012.30", MoneyEncoder.CleanFormat("￥1,012.30"));
		// A round trip: 1 posts as 100 cents and shows again as ￥1.00.
		assertEquals("￥1.00", MoneyEncoder.decodeFormat(MoneyEncoder.encodeToPost("1")));
	}

	@Test
	public void textThatIsNoAmountCountsAsZero() {
		assertEquals("￥0.00", MoneyEncoder.EncodeFormat("abc"));
		assertEquals("￥0.00", MoneyEncoder.EncodeFormat(""));
		// Null posts as 0 cents rather than throwing.
		assertEquals("0", MoneyEncoder.encodeToPost(null));
	}

	@Test
	public void theKeyboardOrderHoldsEachDigitOnce() {
		int[] digits = new OrderEncoder().reOrder();
		int[] sorted = digits.clone();
		Arrays.sort(sorted);
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9]", Arrays.toString(sorted));
		int[] other = new OrderEncoder().reOrder();
		// Two random orders of ten digits match only by chance, so a few retries keep the check
		// from failing on a coincidence.
		for (int i = 0; i < 20 && Arrays.equals(digits, other); i++) {
			other = new OrderEncoder().reOrder();
		}
		assertNotEquals(Arrays.toString(digits), Arrays.toString(other));
	}
}
