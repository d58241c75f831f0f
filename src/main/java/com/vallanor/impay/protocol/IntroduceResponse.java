package com.vallanor.impay.protocol;

/**
 * The user instructions, kept as the setting "intro": the same list as the notices, one text a code.
 */
public class IntroduceResponse extends NoticeResponse {
}
