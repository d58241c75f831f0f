package com.newland.mtype.module.common.swiper;

/**
 * Stand-in for the Newland reader library (mtype): how a read ended.
 */
public enum SwipResultType {
	SUCCESS, TIMEOUT
}
