package com.vallanor.impay.data;

import java.io.Serializable;

/**
 * The rate set of a payment, carried with PayInfo.
 */
public class NetRateEx implements Serializable {

	/**
	 * Holds no fields, so it serializes to no data of its own.
	 */
	private static final long serialVersionUID = 1L;
}
