package com.vallanor.impay.protocol;

import com.vallanor.impay.data.UserInfo;

import org.json.simple.JSONObject;

/**
 * The reply to UserInfoQuery: the user's fields beside the result code.
 */
public class QueryUserInfoResponse extends QZResponseMessage2 {

	private UserInfo userInfo = new UserInfo();

	public UserInfo getUserInfo() {
		return userInfo;
	}

	protected void parseBody(JSONObject obj) {
		// A new UserInfo each parse, so fields absent from this reply are null, not left from the
		// last.
		userInfo = new UserInfo();
		userInfo.setUserType(text(obj, "userType"));
		userInfo.setAuthFlag(text(obj, "authFlag"));
		userInfo.setCertType(text(obj, "certType"));
		userInfo.setRealName(text(obj, "realName"));
		userInfo.setCertPid(text(obj, "certPid"));
		userInfo.setBranchId(text(obj, "branchId"));
		userInfo.setEmail(text(obj, "email"));
		userInfo.setRemark(text(obj, "remark"));
	}
}
