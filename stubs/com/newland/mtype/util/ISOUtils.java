package com.newland.mtype.util;

/**
 * Stand-in for the Newland reader library (mtype): BCD to text.
 */
public class ISOUtils {

	/** len digits from offset, two a byte; padLeft skips a first half byte. */
	public static String bcd2str(byte[] bcd, int offset, int len, boolean padLeft) {
		StringBuilder sb = new StringBuilder();
		int start = padLeft ? 1 : 0;
		for (int i = start; i < len + start; i++) {
			int b = bcd[offset + i / 2];
			sb.append(Character.toUpperCase(Character.forDigit(i % 2 == 0 ? (b >> 4) & 0x0f : b & 0x0f, 16)));
		}
		return sb.toString();
	}
}
