package com.vallanor.impay.utils;

public class ByteUtils {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** Lower-case hex of every byte, two characters each. */
	public static String byteArray2HexString(byte[] data) {
		if (data == null) {
			return "";
		}
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// & 0x0f after the shift drops the sign bits: byte -1 gives "ff".
			out[2 * i] = HEX[(data[i] >> 4) & 0x0f];
			out[2 * i + 1] = HEX[data[i] & 0x0f];
		}
		return new String(out);
	}

	public static String toHexString(byte[] data) {
		return byteArray2HexString(data);
	}

	/** Reads two hex digits a byte; an odd last digit is ignored. */
	public static byte[] hexString2ByteArray(String hex) {
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// The text must be hex digits only; anything else throws NumberFormatException.
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return out;
	}

	/** Big-endian: the first byte is the most significant. */
	public static int bytesToInt(byte[] data) {
		int value = 0;
		for (byte b : data) {
			// & 0xff stops a negative byte filling the high bits; past four bytes only the last
			// four remain.
			value = (value << 8) | (b & 0xff);
		}
		return value;
	}
}
