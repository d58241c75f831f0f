package com.newland.mtype.module.common.emv;

/**
 * Stand-in for the Newland reader library (mtype): the issuer's answer that goes back to the chip.
 */
public class SecondIssuanceRequest {
	private String authorisationCode;

	public void setAuthorisationCode(String authorisationCode) {
		this.authorisationCode = authorisationCode;
	}
}
