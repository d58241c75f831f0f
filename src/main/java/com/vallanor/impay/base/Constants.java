package com.vallanor.impay.base;

/**
 * Values shared by the screens: the service phone numbers, the codes of the instructions each
 * screen shows, and the settings key of the cached bank list.
 */
public class Constants {
	public static final String SERVICE_TEL = "400-000-0000";
	/**
	 * The same number with the tel: scheme, as a dial intent needs.
	 */
	public static final String CONTACT_TEL = "tel:400-000-0000";

	/**
	 * Matched against the "INTRO_CODE" extra of UserInstructionActivity.
	 */
	public static final String INTRO_CODE_TRANSFER = "01";
	public static final String INTRO_CODE_WIDTHDRAW_NORMAL = "02";
	public static final String INTRO_CODE_WIDTHDRAW_QUICK = "03";
	public static final String INTRO_CODE_WIDTHDRAW_ALL = "04";

	public static final String bankHeadListString = "BANK_HEAD_LIST";
}
