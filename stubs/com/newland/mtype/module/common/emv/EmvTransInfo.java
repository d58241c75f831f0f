package com.newland.mtype.module.common.emv;

/**
 * Stand-in for the Newland reader library (mtype): what the chip gave for going online, in the reader's encrypted layout.
 */
public class EmvTransInfo {
	private final byte[] encryptData;

	public EmvTransInfo(byte[] encryptData) {
		this.encryptData = encryptData;
	}

	public byte[] getEncrypt_data() {
		return encryptData;
	}
}
