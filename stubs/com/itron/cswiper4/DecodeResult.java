package com.itron.cswiper4;

/**
 * Stand-in for the itron reader library: why a swipe could not be read.
 */
public enum DecodeResult {
	DECODE_SWIPE_FAIL, DECODE_CRC_ERROR, DECODE_UNKNOWN_ERROR
}
