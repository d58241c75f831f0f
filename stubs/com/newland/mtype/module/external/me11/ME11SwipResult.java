package com.newland.mtype.module.external.me11;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.swiper.SwipResultType;

/**
 * Stand-in for the Newland reader library (mtype): what the reader read, a swiped card's tracks or a chip found.
 */
public class ME11SwipResult {

	public static class Account {
		private final String acctNo;

		Account(String acctNo) {
			this.acctNo = acctNo;
		}

		public String getAcctNo() {
			return acctNo;
		}
	}

	SwipResultType rsltType;
	ModuleType[] readModels;
	byte[] ksn;
	byte[] secondTrackData;
	byte[] thirdTrackData;
	byte[] extInfo;
	Account account;
	String validDate;

	public SwipResultType getRsltType() {
		return rsltType;
	}

	public ModuleType[] getReadModels() {
		return readModels;
	}

	public byte[] getKsn() {
		return ksn;
	}

	public byte[] getSecondTrackData() {
		return secondTrackData;
	}

	public byte[] getThirdTrackData() {
		return thirdTrackData;
	}

	public byte[] getExtInfo() {
		return extInfo;
	}

	public Account getAccount() {
		return account;
	}

	public String getValidDate() {
		return validDate;
	}
}
