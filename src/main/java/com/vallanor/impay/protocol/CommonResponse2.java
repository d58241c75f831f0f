package com.vallanor.impay.protocol;

/**
 * The reply to EnquiryOrder, read the same way as CommonResponse.
 */
public class CommonResponse2 extends CommonResponse {
}
