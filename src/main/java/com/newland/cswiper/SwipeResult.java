/*
 * Holds one decoded card read, built by AudioCSwiper from either a magstripe swipe or EMV online
 * data, and read once by its decode Runnable. The constructor takes values in an order unlike the
 * field order below, so every caller must match arguments by position. Text values are hex, plain
 * text or empty, and the two length fields count bytes.
 */
package com.newland.cswiper;

final class SwipeResult {

	/**
	 * AudioCSwiper sets this true for EMV online data and false for swipes.
	 */
	private boolean emv;

	/**
	 * Holds encryptSign on the EMV path and empty text on swipes.
	 */
	private String tail;

	private String ksn;

	private String ksnSuffix;

	private String track2;

	private String track3;

	private String pinBlock;

	private String extHead;

	private String accountNo;

	private String validDate;

	private String reservedA;

	private String extTail;

	private int reservedInt;

	/**
	 * Byte counts, half the hex length of the matching track, and 0 for an empty track.
	 */
	private int track2Length;

	private int track3Length;

	/**
	 * AudioCSwiper always passes 0 for reservedInt and "" for pinBlock, so getPinBlock returns
	 * empty unless setPinBlock is called.
	 */
	public SwipeResult(String ksn, String ksnSuffix, String accountNo, String validDate,
			String reservedA, String extHead, String extTail, int reservedInt, String pinBlock,
			int track2Length, String track2, int track3Length, String track3, boolean emv,
			String tail) {
		this.track2 = track2;
		this.track3 = track3;
		this.accountNo = accountNo;
		this.validDate = validDate;
		this.extHead = extHead;
		this.reservedA = reservedA;
		this.extTail = extTail;
		this.reservedInt = reservedInt;
		this.pinBlock = pinBlock;
		this.track2Length = track2Length;
		this.ksn = ksn;
		this.track3Length = track3Length;
		this.ksnSuffix = ksnSuffix;
		this.emv = emv;
		this.tail = tail;
	}

	public String getKsn() {
		return ksn;
	}

	public void setReservedInt(int reservedInt) {
		this.reservedInt = reservedInt;
	}

	public void setEmv(boolean emv) {
		this.emv = emv;
	}

	public void setKsn(String ksn) {
		this.ksn = ksn;
	}

	public String getKsnSuffix() {
		return ksnSuffix;
	}

	public void setTrack2Length(int track2Length) {
		this.track2Length = track2Length;
	}

	public void setKsnSuffix(String ksnSuffix) {
		this.ksnSuffix = ksnSuffix;
	}

	public String getAccountNo() {

		return accountNo;
	}

	public void setTrack3Length(int track3Length) {
		this.track3Length = track3Length;
	}

	public String getValidDate() {
		return validDate;
	}

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	public String getReservedA() {
		return reservedA;
	}

	public void setValidDate(String validDate) {
		this.validDate = validDate;
	}

	public String getExtHead() {
		return extHead;
	}

	public void setReservedA(String reservedA) {
		this.reservedA = reservedA;
	}

	public String getExtTail() {

		return extTail;
	}

	public void setExtHead(String extHead) {
		this.extHead = extHead;
	}

	public int getReservedInt() {

		return reservedInt;

	}

	public void setExtTail(String extTail) {
		this.extTail = extTail;
	}

	public int getTrack2Length() {
		return track2Length;
	}

	public void setPinBlock(String pinBlock) {
		this.pinBlock = pinBlock;
	}

	public int getTrack3Length() {
		return track3Length;
	}

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public String getPinBlock() {
		return pinBlock;
	}

	public void setTrack3(String track3) {
		this.track3 = track3;
	}

	public String getTrack2() {
		return track2;
	}

	public void setTail(String tail) {
		this.tail = tail;
	}

	public String getTrack3() {
		return track3;
	}

	public boolean isEmv() {
		return emv;
	}

	public String getTail() {
		return tail;
	}

}
