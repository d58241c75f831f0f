/*
 * Collects the fields of one payment request as a mutable, serializable, cloneable bean: device
 * and IP data, phone number, passwords, amount, order text, card data, partner details, slip
 * values and a list of parameter maps. Most members just store or return a field. Several
 * transform the value instead: setIMEI pads or cuts to 40 characters, setOrderDesc and
 * setOrderRemark URL-encode, and setPwd, setNewPwd and getCardPwd build a timestamped block and
 * return or store its RSAHelper encryption. Many fields have two accessor pairs, a raw mszX pair
 * and a pair that may transform, and both pairs share one field. clear() resets only the
 * per-request fields.
 */
package com.vallanor.impay.data;

import com.vallanor.impay.encoder.RSAHelper;
import com.vallanor.impay.utils.LogUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class PayInfo implements Serializable, Cloneable{

	private static final long serialVersionUID = 1L;
	// 用于标识是否为SDK
	private boolean fromSDK = false;
	private PartnerInfo partnerInfo;
	private String mszDoAction = null;
	private String ipAddress = null;// IP
	private String mszSysType = null;
	private String mszIMEI = null;
	private String mszPhoneNum = null;// 电话号码
	private String mszPwd = null;// 密码
	private String mszNewPwd = null;// 新密码
	private String mszAmount = null;
	private String mszValidateCode = null;
	private String mszTransDate = null;
	private String mszTransTime = null;
	private String mszTransLogNo = null;
	private String mszCardType = null;
	private String mszCardIdx = null;
	private String cardNum = null;
	private String partnerId = null;
	private String productId = null;
	private String orderDesc = null;
	private String orderRemark = null;
	private String payTool = null;
	private String orderId = null;
	private String realAmt = null;
	private String merchantName = null;
	private String mszProductType = null;
	private String mszComment = null;
	private NetRateEx rateEx = null;
	/**
	 * setDoAction empties this list in place, so any caller that got it from getParams sees it
	 * emptied too.
	 */
	private ArrayList<HashMap<String, Object>> params = null;
	private String termIdSlip;
	private String merchantIdSlip;
	private String cardBankSlip;
	private String merchantBankSlip;
	private String cardIdSlip;
	
	//电子签名水单中要传的参数
	private String transTypeSlip;
	private String periodTimeSlip;
	private String cardTeamSlip;
	private String lotIdSlip;
	private String dateSlip;
	private String timeSlip;
	private String serialIdSlip;
	private String accreditIdSlip;
	private String amountSlip;
	private String merchantNameSlip;
	
	private String systemId;

	public boolean isFromSDK() {
		return fromSDK;
	}

	public void setFromSDK(boolean fromSDK) {
		this.fromSDK = fromSDK;
	}
	
	public PartnerInfo getPartnerInfo() {
		return partnerInfo;
	}

	public void setPartnerInfo(PartnerInfo partnerInfo) {
		this.partnerInfo = partnerInfo;
	}

	public String getMszDoAction() {
		return mszDoAction;
	}

	public void setMszDoAction(String mszDoAction) {
		this.mszDoAction = mszDoAction;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getMszSysType() {
		return mszSysType;
	}

	public void setMszSysType(String mszSysType) {
		this.mszSysType = mszSysType;
	}

	public String getMszIMEI() {
		return mszIMEI;
	}

	/**
	 * Stores the value unchanged and skips the 40-character normalising that setIMEI applies;
	 * getIMEI and getMszIMEI return the same field.
	 */
	public void setMszIMEI(String mszIMEI) {
		this.mszIMEI = mszIMEI;
	}

	public String getMszPhoneNum() {
		return mszPhoneNum;
	}

	public void setMszPhoneNum(String mszPhoneNum) {
		this.mszPhoneNum = mszPhoneNum;
	}

	public String getMszPwd() {
		return mszPwd;
	}

	/**
	 * Stores the text as given, while setPwd stores an encrypted block; getPwd and getMszPwd both
	 * return whichever was written last.
	 */
	public void setMszPwd(String mszPwd) {
		this.mszPwd = mszPwd;
	}

	public String getMszNewPwd() {
		return mszNewPwd;
	}

	public void setMszNewPwd(String mszNewPwd) {
		this.mszNewPwd = mszNewPwd;
	}

	public String getMszAmount() {
		return mszAmount;
	}

	public void setMszAmount(String mszAmount) {
		this.mszAmount = mszAmount;
	}

	public String getMszValidateCode() {
		return mszValidateCode;
	}

	public void setMszValidateCode(String mszValidateCode) {
		this.mszValidateCode = mszValidateCode;
	}

	public String getMszTransDate() {
		return mszTransDate;
	}

	public void setMszTransDate(String mszTransDate) {
		this.mszTransDate = mszTransDate;
	}

	public String getMszTransTime() {
		return mszTransTime;
	}

	public void setMszTransTime(String mszTransTime) {
		this.mszTransTime = mszTransTime;
	}

	public String getMszTransLogNo() {
		return mszTransLogNo;
	}

	public void setMszTransLogNo(String mszTransLogNo) {
		this.mszTransLogNo = mszTransLogNo;
	}

	public String getMszCardType() {
		return mszCardType;
	}

	public void setMszCardType(String mszCardType) {
		this.mszCardType = mszCardType;
	}

	public String getMszCardIdx() {
		return mszCardIdx;
	}

	public void setMszCardIdx(String mszCardIdx) {
		this.mszCardIdx = mszCardIdx;
	}
	
	public String getMszProductType() {
		return mszProductType;
	}

	public void setMszProductType(String mszProductType) {
		this.mszProductType = mszProductType;
	}

	public String getMszComment() {
		return mszComment;
	}

	public void setMszComment(String mszComment) {
		this.mszComment = mszComment;
	}
	
	public String getTermIdSlip() {
		return termIdSlip;
	}

	public void setTermIdSlip(String termIdSlip) {
		this.termIdSlip = termIdSlip;
	}

	public String getMerchantIdSlip() {
		return merchantIdSlip;
	}

	public void setMerchantIdSlip(String merchantIdSlip) {
		this.merchantIdSlip = merchantIdSlip;
	}
	
	public String getCardBankSlip() {
		return cardBankSlip;
	}

	public void setCardBankSlip(String cardBankSlip) {
		this.cardBankSlip = cardBankSlip;
	}

	public String getMerchantBankSlip() {
		return merchantBankSlip;
	}

	public void setMerchantBankSlip(String merchantBankSlip) {
		this.merchantBankSlip = merchantBankSlip;
	}

	public String getCardIdSlip() {
		return cardIdSlip;
	}

	public void setCardIdSlip(String cardIdSlip) {
		this.cardIdSlip = cardIdSlip;
	}
	
	public String getTransTypeSlip() {
		return transTypeSlip;
	}

	public void setTransTypeSlip(String transTypeSlip) {
		this.transTypeSlip = transTypeSlip;
	}

	public String getPeriodTimeSlip() {
		return periodTimeSlip;
	}

	public void setPeriodTimeSlip(String periodTimeSlip) {
		this.periodTimeSlip = periodTimeSlip;
	}

	public String getCardTeamSlip() {
		return cardTeamSlip;
	}

	public void setCardTeamSlip(String cardTeamSlip) {
		this.cardTeamSlip = cardTeamSlip;
	}

	public String getLotIdSlip() {
		return lotIdSlip;
	}

	public void setLotIdSlip(String lotIdSlip) {
		this.lotIdSlip = lotIdSlip;
	}

	public String getDateSlip() {
		return dateSlip;
	}

	public void setDateSlip(String dateSlip) {
		this.dateSlip = dateSlip;
	}

	public String getTimeSlip() {
		return timeSlip;
	}

	public void setTimeSlip(String timeSlip) {
		this.timeSlip = timeSlip;
	}

	public String getSerialIdSlip() {
		return serialIdSlip;
	}

	public void setSerialIdSlip(String serialIdSlip) {
		this.serialIdSlip = serialIdSlip;
	}

	public String getAccreditIdSlip() {
		return accreditIdSlip;
	}

	public void setAccreditIdSlip(String accreditIdSlip) {
		this.accreditIdSlip = accreditIdSlip;
	}

	public String getAmountSlip() {
		return amountSlip;
	}

	public void setAmountSlip(String amountSlip) {
		this.amountSlip = amountSlip;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public void setRateEx(NetRateEx rateEx) {
		this.rateEx = rateEx;
	}
	
	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	/**
	 * 清空缓存数据
	 */
	public void clear() 
	{
		// Resets only the fields listed here. fromSDK, partnerInfo, ipAddress, orderId, cardNum,
		// partnerId, payTool, realAmt, merchantId, cardId, cardPwd, orderRemarkHash, systemId,
		// rateEx, params and every Slip field keep their values.
		mszDoAction = null;
		mszSysType = null;
		mszIMEI = null;
		mszPhoneNum = null;
		mszPwd = null;
		mszNewPwd = null;
		mszProductType = null;
		productId = null;
		orderDesc = null;
		orderRemark = null;
		merchantName = null;
		mszAmount = null;
		mszValidateCode = null;
		mszTransDate = null;
		mszTransTime = null;
		mszTransLogNo = null;
		mszComment = null;
		mszCardType = null;
		mszCardIdx = null;
	}

	/**
	 * Empties params in place, which is the same list object and not a new one, before storing the
	 * action, so parameters from an earlier action are dropped; setMszDoAction stores the action
	 * and leaves params alone.
	 */
	public void setDoAction(String action) {
		if (null != params)
			params.clear();
		mszDoAction = action;
	}

	public String getDoAction() {
		return mszDoAction;
	}

	/**
	 * Both getters return fixed literals and read no instance state.
	 */
	public String getClientType() {
		return "02";
	}

	public String getClientVersion() {
		return "3.2.3";
	}

	/**
	 * Normalises to exactly 40 characters. Null becomes empty, longer input keeps its first 40,
	 * and shorter input is right-padded with '0'; for example "ABC" becomes "ABC" followed by 37
	 * zeros.
	 */
	public void setIMEI(String imei) {
		mszIMEI = imei;
		if (mszIMEI == null) {
			mszIMEI = "";
		}
		if (mszIMEI.length() > 40) {
			mszIMEI = mszIMEI.substring(0, 40);
		} else if (mszIMEI.length() < 40) {
			while (mszIMEI.length() < 40) {
				mszIMEI += "0";
			}
		}
	}

	public String getIMEI() {
		return mszIMEI;
	}

	public void setIPAddress(String address) {
		ipAddress = address;
	}

	public String getIPAddress() {
		return ipAddress;
	}

	public void setPhoneNum(String phoneNum) {
		mszPhoneNum = phoneNum;
	}

	public String getPhoneNum() {
		return mszPhoneNum;
	}

	/**
	 * Builds eight '0' characters, the password length written with an even digit count, the
	 * password, the current yyyyMMddHHmmss time and then mszPhoneNum, and stores the RSA
	 * encryption of that block with 1 as the second argument. The phone number must be set first,
	 * and a null pwd throws NullPointerException at the length check.
	 */
	public void setPwd(String pwd) {
		RSAHelper crypto = new RSAHelper();
		String pwdBlock = "00000000";
		// Length 6 gives "6", which has an odd digit count and becomes "06"; length 12 stays "12";
		// length 100 becomes "0100". For "123456" the block starts with "0000000006123456".
		if(Integer.toString(pwd.length()).length()%2==1)
		{
			pwdBlock += "0" + Integer.toString(pwd.length());
		}else
		{
			pwdBlock += Integer.toString(pwd.length());
		}
		pwdBlock += pwd;
	    // The time is read at call time in the default time zone, so setting the same password
	    // twice gives different blocks.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	    Date date = new Date();
		pwdBlock += sdf.format(date);
		pwdBlock += mszPhoneNum;
		this.mszPwd = crypto.EncryptByRSAPublicKey(pwdBlock, 1);
		LogUtil.printInfo(this.mszPwd);
	}

	public String getPwd() {
		return mszPwd;
	}

	/**
	 * Uses the same block layout and encryption as setPwd and stores the result in mszNewPwd; it
	 * also reads mszPhoneNum, so the phone number must be set before this call.
	 */
	public void setNewPwd(String newPwd) {
		RSAHelper crypto = new RSAHelper();
		String str1 = "00000000";
		if(Integer.toString(newPwd.length()).length()%2==1)
		{
			str1 += "0" + Integer.toString(newPwd.length());
		}else
		{
			str1 += Integer.toString(newPwd.length());
		}
		str1 += newPwd;
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	    Date date = new Date();
		str1 += sdf.format(date);
		str1 += mszPhoneNum;
		this.mszNewPwd = crypto.EncryptByRSAPublicKey(str1, 1);
		LogUtil.printInfo(this.mszNewPwd);
	}

	public String getNewPwd() {
		return mszNewPwd;
	}

	public void setSysType(String sysType) {
		mszSysType = sysType;
	}

	public String getSysType() {
		return mszSysType;
	}

	public void setProductType(String productType) {
		mszProductType = productType;
	}
	
	public String getProductType() {
		return mszProductType;
	}
	
	public void setProductId(String mszProductId)
	{
		productId = mszProductId;
	}
	
	public String getProductId()
	{
		return productId;
	}
	
	/**
	 * Stores the UTF-8 URL-encoded form, so "a b&c" comes back from getOrderDesc as "a+b%26c". If
	 * the encoding exception is thrown, the previous value is kept.
	 */
	public void setOrderDesc(String mszOrderDesc)
	{
		try {
			this.orderDesc = URLEncoder.encode(mszOrderDesc, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public String getOrderDesc()
	{
		return orderDesc;
	}
	
	/**
	 * Encodes the same way as setOrderDesc; getOrderRemark returns the encoded text.
	 */
	public void setOrderRemark(String mszOrderRemark)
	{
		try {
			this.orderRemark = URLEncoder.encode(mszOrderRemark, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public String getOrderRemark()
	{
		return orderRemark;
	}

	/**
	 * Writes the same field as setMszAmount and getMszAmount, with no formatting.
	 */
	public void setTransactAmount(String amount) 
	{
		mszAmount = amount;
	}

	public String getTransactAmount() {
		return mszAmount;
	}

	public void setValidateCode(String validateCode) {
		mszValidateCode = validateCode;
	}

	public String getValidateCode() {
		return mszValidateCode;
	}

	public void setTransDate(String transDate) {
		mszTransDate = transDate;
	}

	public String getTransDate() {
		return mszTransDate;
	}

	public void setTransTime(String transTime) {
		mszTransTime = transTime;
	}

	public String getTransTime() {
		return mszTransTime;
	}

	public void setTransLogNo(String transLogNo) {
		mszTransLogNo = transLogNo;
	}

	public String getTransLogNo() {
		return mszTransLogNo;
	}

	public String getCardIdx() {
		return mszCardIdx;
	}

	public void setCardIdx(String cardIdx) {
		mszCardIdx = cardIdx;
	}

	public String getCardType() {
		return mszCardType;
	}

	public void setCardType(String cardType) {
		mszCardType = cardType;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	/**
	 * Each call builds "FFFFFFFF", a 16-character card field, cardPwd and the current
	 * yyyyMMddHHmmss time, and returns the RSA encryption with 2 as the second argument. setCardId
	 * and setCardPwd must come first, and a null cardId throws NullPointerException. The stored
	 * cardPwd itself is never returned.
	 */
	public String getCardPwd() {
		RSAHelper crypto = new RSAHelper();
		String str1 = "FFFFFFFF";
		// Longer card numbers keep their last 16 characters, so "1234567890123456789" gives
		// "4567890123456789". Shorter ones are left-padded with '0', so "12345" gives eleven zeros
		// followed by "12345".
		if(cardId.length() >= 16)
		{
			str1 += cardId.substring(cardId.length()-16, cardId.length());
		}else
		{
			for(int i = 0;i < 16-cardId.length();i++)
			{
				str1 += "0";
			}
			str1 += cardId;
		}
		str1 += cardPwd;
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	    Date date = new Date();
		str1 += sdf.format(date);
		String pwd = crypto.EncryptByRSAPublicKey(str1, 2);
		LogUtil.printInfo(pwd);
		return pwd;
	}

	public void setCardPwd(String cardPwd) {
		this.cardPwd = cardPwd;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getPayTool() {
		return payTool;
	}

	public void setPayTool(String payTool) {
		this.payTool = payTool;
	}

	public String getRealAmt() {
		return realAmt;
	}

	public void setRealAmt(String realAmt) {
		this.realAmt = realAmt;
	}

	public String getCardNum() {
		return cardNum;
	}

	public void setCardNum(String cardNum) {
		this.cardNum = cardNum;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}
	
	public String getMerchantName() {
		return merchantName;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public String getPartnerId() {
		return partnerId;
	}
	public String getComment()
	{
		return mszComment;
	}
	public void setComment(String comment)
	{
		this.mszComment = comment;
	}

	/**
	 * Creates an empty NetRateEx on first access, so this never returns null, even after
	 * setRateEx(null).
	 */
	public NetRateEx getRateEx() {
		if (null == rateEx) {
			rateEx = new NetRateEx();
		}
		return rateEx;
	}

	/**
	 * Keeps the caller's list reference, so later setDoAction calls empty that caller's list.
	 */
	public void setParam(ArrayList<HashMap<String, Object>> param) {
		params = param;
	}

	public ArrayList<HashMap<String, Object>> getParams() {
		return params;
	}

	/**
	 * cardId and cardPwd feed getCardPwd. merchantId is touched only by its own accessors, and
	 * declaring fields this late has no effect on behaviour.
	 */
	private String merchantId;
	private String cardId;
	private String cardPwd;
	private String orderRemarkHash;//订单备注(商户服务器)的签名数据
	
	public String getOrderRemarkHash() {
		return orderRemarkHash;
	}

	public void setOrderRemarkHash(String orderRemarkHash) {
		this.orderRemarkHash = orderRemarkHash;
	}

	public String getMerchantNameSlip() {
		return merchantNameSlip;
	}

	public void setMerchantNameSlip(String merchantNameSlip) {
		this.merchantNameSlip = merchantNameSlip;
	}

	/**
	 * Makes a shallow copy through Object.clone. The Strings are shared, which does no harm since
	 * they are immutable, but partnerInfo, rateEx and params stay shared with the original, so
	 * emptying params through either instance empties it for both. The null return happens only if
	 * CloneNotSupportedException is thrown, and implementing Cloneable prevents that.
	 */
	@Override
	public Object clone() {
        PayInfo o = null;
        try {
            o = (PayInfo)super.clone();
        } catch(CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
