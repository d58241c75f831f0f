package com.newland.mtype;

/**
 * Stand-in for the Newland reader library (mtype): the parts of a reader.
 */
public enum ModuleType {
	COMMON_SWIPER, COMMON_ICCARD, COMMON_ME11EMV
}
