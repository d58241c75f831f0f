/*
 * Holds one transaction record as eighteen string fields for amounts, identifiers, status, timing
 * and description. Setters store values as given, except setTransDate and setTransTime, which
 * insert separators when the input has an exact length. Several accessors are named differently
 * from their fields: the TransId pair uses id and the TransName pair uses name. toString prints
 * every field.
 */
package com.vallanor.impay.data;

import java.io.Serializable;

public class TransactionInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	private String name;//名称
	private String type;//类型
	private String date;//日期
	private String status;//状态
	private String amount;//本次交易金额
	private String time;//时间
	private String account;//账号
	private String description;//描述
	private String id;//交易流水号
	private String totalAmount;//累计已交款
	private String fee;//手续费
	private String number;//期数
	private String orderId;//平台流水号
	private String localLogNo;//商户订单号
	private String productId;//产品号
	private String merchantId;//商户号
	private String payTag;//支付工具标识
	private String backStatus;//退货状态

	public String getBackStatus() {
		return backStatus;
	}
	public void setBackStatus(String backStatus) {
		this.backStatus = backStatus;
	}
	public String getPayTag() {
		return payTag;
	}
	public void setPayTag(String payTag) {
		this.payTag = payTag;
	}
	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public String getMerchantId() {
		return merchantId;
	}
	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}
	/**
	 * getStatus and setStatus read and write the same status field as getTransStatus and
	 * setTransStatus.
	 */
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getLocalLogNo() {
		return localLogNo;
	}
	public void setLocalLogNo(String localLogNo) {
		this.localLogNo = localLogNo;
	}
	/**
	 * 获取平台流水号
	 * @return
	 */
	public String getOrderId() {
		return orderId;
	}
	/**
	 * 设置平台流水号
	 * @param orderId
	 */
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	/**
	 * 设置交易Id（交易流水号）
	 * @param id
	 */
	public void setTransId(String id)
	{
		// The transaction id lives in the field named id, and toString prints it under that name.
		this.id = id;
	}
	/**
	 * 返回交易Id（交易流水号）
	 * @return
	 */
	public String getTransId()
	{
		return this.id;
	}
	/**
	 * 设置交易名称
	 * @param name
	 */
	public void setTransName(String name) {
		this.name = name;
	}
	/**
	 * 获取交易名称
	 * @return
	 */
	public String getTransName() {
		return name;
	}
	/**
	 * 设置交易类型
	 * @param type
	 */
	public void setTransType(String type) {
		this.type = type;
	}
	/**
	 * 获取交易类型
	 * @return
	 */
	public String getTransType() {
		return type;
	}
	/**
	 * 设置交易日期
	 * @param date
	 */
	public void setTransDate(String date)
	{
		// Only a value of exactly eight characters is split 4/2/2 with slashes, so "12345678"
		// becomes "1234/56/78". Any other length is stored unchanged, the characters are not
		// checked, and null throws NullPointerException.
		if(date.length() == 8)
		{
			this.date = date.substring(0, 4);
			this.date += "/";
			this.date += date.substring(4, 6);
			this.date += "/";
			this.date += date.substring(6, 8);
		}else
		{
			this.date = date;
		}
	}
	/**
	 * 获取交易日期
	 * @return
	 */
	public String getTransDate()
	{
		return this.date;
	}
	/**
	 * 设置交易状态
	 * @param status
	 */
	public void setTransStatus(String status) {
		this.status = status;
	}
	/**
	 * 获取交易状态
	 * @return
	 */
	public String getTransStatus() {
		return status;
	}
	/**
	 * 设置交易金额
	 * @param amount
	 */
	public void setTransAmount(String amount) {
		this.amount = amount;
	}
	/**
	 * 获取交易金额
	 * @return
	 */
	public String getTransAmount() {
		return amount;
	}
	/**
	 * 设置账户号
	 * @param account
	 */
	public void setTransAccount(String account) {
		this.account = account;
	}
	/**
	 * 获取账户号
	 * @return
	 */
	public String getTransAccount() {
		return account;
	}
	/**
	 * 设置交易时间
	 * @param time
	 */
	public void setTransTime(String time)
	{
		// Only a value of exactly six characters is split 2/2/2 with colons, so "123456" becomes
		// "12:34:56". Other lengths are stored as given, and null throws NullPointerException.
		if(time.length() == 6)
		{
			this.time = time.substring(0, 2);
			this.time += ":";
			this.time += time.substring(2, 4);
			this.time += ":";
			this.time += time.substring(4, 6);
		}else
		{
			this.time = time;
		}
		
	}
	/**
	 * 获取交易时间
	 * @return
	 */
	public String getTransTime()
	{
		return this.time;
	}
	/**
	 * 设置交易描述
	 * @param description
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * 获取交易描述
	 * @return
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * 设置累计已交款
	 * @param totalAmount
	 */
	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}
	/**
	 * 获取累计已交款
	 * @return
	 */
	public String getTotalAmount()
	{
		return totalAmount;
	}
	/**
	 * 设置交易手续费
	 * @param fee
	 */
	public void setFee(String fee)
	{
		this.fee = fee;
	}
	/**
	 * 获取交易手续费
	 * @return
	 */
	public String getFee()
	{
		return fee;
	}
	/**
	 * 获取期数
	 * @return
	 */
	public String getTransNumber()
	{
		return number;
	}
	/**
	 * 设置期数
	 * @param number
	 */
	public void setTransNumber(String number)
	{
		this.number = number;
	}
	/**
	 * Prints the stored values, so the date and time appear in their reformatted form when the
	 * setters changed them.
	 */
	@Override
	public String toString() {
		return "TransactionInfo [name=" + name + ", type=" 
				+ type + ", date=" + date + ", status=" + status 
				+ ", amount=" + amount + ", time=" + time 
				+ ", account=" + account + ", description=" + description 
				+ ", id=" + id + ", totalAmount=" + totalAmount 
				+ ", fee=" + fee + ", number=" + number 
				+ ", orderId=" + orderId + ", localLogNo=" + localLogNo 
				+ ", productId=" + productId + ", merchantId=" + merchantId 
				+ ", payTag=" + payTag + ", backStatus=" + backStatus + "]";
	}
}
