package com.shxy.cardswiper;

/**
 * Stand-in for the shxy reader library: the kinds of transaction its reader reads a card for.
 */
public class CSHXYSwiperController {

	public enum TransactionType {
		TRANSTYPE_GOODS, TRANSTYPE_INQUIRY
	}
}
