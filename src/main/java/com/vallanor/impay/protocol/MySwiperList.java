package com.vallanor.impay.protocol;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The card readers bound to the user, each with the card it was bound with.
 */
public class MySwiperList implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Starts empty and MySwiperResponse adds to it, so it is never null.
	 */
	private ArrayList<SwiperInfo> swiperinfo = new ArrayList<SwiperInfo>();

	public ArrayList<SwiperInfo> getSwiperinfo() {
		return swiperinfo;
	}

	public static class SwiperInfo implements Serializable {

		private static final long serialVersionUID = 1L;
		/**
		 * Package-private so MySwiperResponse fills them directly; there are no setters.
		 */
		String terminalId;
		String type;
		String cardNo;
		String bankId;

		public String getTerminalId() {
			return terminalId;
		}

		public String getType() {
			return type;
		}

		public String getCardNo() {
			return cardNo;
		}

		public String getBankId() {
			return bankId;
		}
	}
}
