/*
 * Plain serializable holder of twelve string fields, each with a getter and a setter. It travels
 * between screens as an Intent extra, such as the "bank" extra of the bank lists, and no field is
 * checked or required.
 */
package com.vallanor.impay.data;

import java.io.Serializable;

/**
 * A bank card of the user, or a bank: its number, holder, head bank and branch.
 */
public class BankInfo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps instances written by one build readable by another, as long
	 * as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * May be null, and the bank list then shows an empty account text; otherwise it shows the
	 * number passed through StringUtils.disposeBankAccount.
	 */
	private String accountNo;
	private String realName;
	/**
	 * Picks the bank icon in the bank list: bankId "102" selects drawable bank_102. An id with no
	 * such drawable falls back to bank_000.
	 */
	private String bankId;
	private String bankName;
	private String bankBranchId;
	private String bankDistributionName;
	private String bankProvince;
	private String bankProvinceId;
	private String bankCity;
	private String bankCityId;
	private String cardIdx;
	private String flag;

	public String getAccountNo() {
		return accountNo;
	}

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getBankId() {
		return bankId;
	}

	public void setBankId(String bankId) {
		this.bankId = bankId;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getBankBranchId() {
		return bankBranchId;
	}

	public void setBankBranchId(String bankBranchId) {
		this.bankBranchId = bankBranchId;
	}

	public String getBankDistributionName() {
		return bankDistributionName;
	}

	public void setBankDistributionName(String bankDistributionName) {
		this.bankDistributionName = bankDistributionName;
	}

	public String getBankProvince() {
		return bankProvince;
	}

	public void setBankProvince(String bankProvince) {
		this.bankProvince = bankProvince;
	}

	public String getBankProvinceId() {
		return bankProvinceId;
	}

	public void setBankProvinceId(String bankProvinceId) {
		this.bankProvinceId = bankProvinceId;
	}

	public String getBankCity() {
		return bankCity;
	}

	public void setBankCity(String bankCity) {
		this.bankCity = bankCity;
	}

	public String getBankCityId() {
		return bankCityId;
	}

	public void setBankCityId(String bankCityId) {
		this.bankCityId = bankCityId;
	}

	public String getCardIdx() {
		return cardIdx;
	}

	public void setCardIdx(String cardIdx) {
		this.cardIdx = cardIdx;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}
}
