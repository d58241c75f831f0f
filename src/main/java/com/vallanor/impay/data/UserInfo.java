/*
 * Holds a user's profile in eight string fields: userType, authFlag, certType, realName, certPid,
 * branchId, email and remark. Each setter stores its value as given and each getter returns it
 * unchanged, with nothing validated or derived.
 */
package com.vallanor.impay.data;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM computes one from the class shape, and changing the
 * fields changes it.
 */
public class UserInfo implements Serializable {

	private String userType;
	private String authFlag;
	private String certType;
	private String realName;
	private String certPid;
	private String branchId;
	private String email;
	private String remark;

	public void setUserType(String usrType) {
		userType = usrType;
	}

	public String getUserType() {
		return userType;
	}

	public void setAuthFlag(String flag) {
		authFlag = flag;
	}

	public String getAuthFlag() {
		return authFlag;
	}

	public void setCertType(String certType) {
		this.certType = certType;
	}

	public String getCertType() {
		return certType;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getRealName() {
		return realName;
	}

	public void setCertPid(String certPid) {
		this.certPid = certPid;
	}

	public String getCertPid() {
		return certPid;
	}

	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}

	public String getBranchId() {
		return branchId;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getRemark() {
		return remark;
	}

}
