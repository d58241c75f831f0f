package com.vallanor.impay.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keeps the transaction log number that numbers each request to the server, and the digests
 * the app sends.
 */
public class CryptoUtils {
	private static final CryptoUtils instance = new CryptoUtils();
	private long transLogNo = 0;
	/**
	 * Starts true, so the first request advances 0 and sends "000001".
	 */
	private boolean transLogUpdate = true;

	public static CryptoUtils getInstance() {
		return instance;
	}

	/** The current log number as six digits, "000042". Reading it does not advance it. */
	public synchronized String getTransLogNo() {
		return String.format("%06d", transLogNo);
	}

	public synchronized void setTransLogNo(long logNo) {
		// Wraps so the number always fits six digits: 1000000 gives 0.
		transLogNo = logNo % 1000000;
	}

	/**
	 * With false the next request keeps the current number, so a swiped card and its request
	 * carry the same one; that request sets it back to true.
	 */
	public synchronized void setTransLogUpdate(boolean update) {
		transLogUpdate = update;
	}

	public synchronized boolean isTransLogUpdate() {
		return transLogUpdate;
	}

	/** Upper-case hex of the MD5 digest of the data, or "" where it can't be made. */
	public String EncodeDigest(byte[] data) {
		try {
			// Thirty-two hex characters, two for each of the digest's 16 bytes.
			return ByteUtils.byteArray2HexString(MessageDigest.getInstance("MD5").digest(data)).toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

	/** Turns the hex text held in the bytes into the bytes it spells: "9F26" gives 0x9F 0x26. */
	public byte[] bytesToHex(byte[] hexText) {
		return ByteUtils.hexString2ByteArray(new String(hexText));
	}
}
