/*
 * Turns a transaction-list reply into TransactionInfo objects in transactionInfoList, with
 * transactionCount and an isLast flag. parseBody reads a JSON body in which each field carries its
 * value after a '|', extracted by getData, and it rebuilds the list and count from scratch.
 * parserTransactionInfoList reads a plain string of '|'-separated records with ','-separated
 * fields and hands each record to parserTransactionInfo. That path zeroes the count but appends to
 * any list already present, creating one only if none exists.
 */
package com.vallanor.impay.protocol;

import com.vallanor.impay.data.TransactionInfo;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class TransactionListResponse extends QZResponseMessage2 {

	private String isLast;
	private int transactionCount=0;
	/**
	 * Null until one of the parse methods runs, so the getter can return null before then.
	 */
	private ArrayList<TransactionInfo> transactionInfoList = null;
	
	public String getIsLast(){
		return isLast;
	}
	
	public void setIsLast(String isLast){
		this.isLast = isLast;
	}
	
	public ArrayList<TransactionInfo> getTransactionInfoList() {
		
		return transactionInfoList;
	}

	public int  getTransactionCount()
	{
		return transactionCount;
	}
	
	/**
	 * isLast is taken from summary before resultBean2 is checked, so it is set even when the
	 * method then throws ParseException because the array is missing.
	 */
	protected void parseBody(JSONObject obj) throws ParseException {
		JSONArray resultBean = (JSONArray)obj.get("resultBean2");
		JSONObject summary = (JSONObject) obj.get("summary");
		setIsLast((String)(summary.get("isLast")));
		
		if(resultBean == null){
			throw new ParseException(2);
		}
		transactionCount = 0;
		transactionInfoList = new ArrayList<TransactionInfo>();
		for(int i=0; i<resultBean.size();i++)
		{
			JSONObject trans = (JSONObject)resultBean.get(i);
			TransactionInfo transactionInfo = new TransactionInfo();
			// Each JSON field goes through getData, so a missing field becomes a single space
			// rather than null; bizAmount, amount and account2 go into transAmount, totalAmount
			// and transNumber.
			transactionInfo.setTransAmount(getData((String)(trans.get("bizAmount"))));
			transactionInfo.setFee(getData((String)(trans.get("fee"))));
			transactionInfo.setTotalAmount(getData((String)(trans.get("amount"))));
			transactionInfo.setPayTag(getData((String)(trans.get("payTag"))));
			transactionInfo.setTransType(getData((String)(trans.get("payType"))));
			transactionInfo.setTransDate(getData((String)(trans.get("localDate"))));
			transactionInfo.setTransName(getData((String)(trans.get("transName"))));
			transactionInfo.setTransAccount(getData((String)(trans.get("account"))));
			transactionInfo.setTransTime(getData((String)(trans.get("localTime"))));
			transactionInfo.setTransNumber(getData((String)(trans.get("account2"))));
			transactionInfo.setOrderId(getData((String)(trans.get("orderId"))));
			transactionInfo.setLocalLogNo(getData((String)(trans.get("localLogNo"))));
			transactionInfo.setStatus(getData((String)(trans.get("status"))));
			transactionInfo.setMerchantId(getData((String)(trans.get("merchantId"))));
			transactionInfo.setProductId(getData((String)(trans.get("productId"))));
			transactionInfo.setBackStatus(getData((String)(trans.get("backStatus"))));
			
			transactionInfoList.add(transactionInfo);
			transactionCount++;
		}
	}
 
	/**
	 * Returns the text after the first '|': "01|Paid" gives "Paid" and "a|b|c" gives "b". Null,
	 * text without '|', and "01|" all give a single space; for "01|", split drops the trailing
	 * empty part and leaves one element.
	 */
	private String getData(String str){
		String value;
		if(str ==null)
		{
			value=" ";
		}
		else 
		{
			String[] parts = str.split("\\|");
			if (parts.length == 1) {
				value = " ";
			} else {
				value = parts[1];
			}
		}
		
		return value;
	}
	
	private String getData1(String str){
		String value;
		if(str ==null)
		{
			value=" ";
		}
		else 
		{
			String[] parts = str.split("\\|");
			if (parts.length == 1) {
				value = " ";
			} else {
				value = parts[0];
			}
		}
		
		return value;
	}
	
	
	public void parserTransactionInfoList(String resultStr){

		String rest=null;
		transactionCount =0;
		if(resultStr == null || resultStr.equals("")){
			return;
		}
		
		// The closing '|' lets the loop treat the last record like the others: "A,1|B,2" becomes
		// "A,1|B,2|" and yields the records "A,1" and "B,2".
		if('|' != resultStr.charAt(resultStr.length()-1)){
			rest = resultStr+"|";
		}else{
			rest = resultStr;
		}
		int nStart = 0;
		int nEnd = rest.indexOf("|");
		
		while (nEnd != -1) {
			String transactionInfoStr = rest.substring(nStart, nEnd);
			
			parserTransactionInfo(transactionInfoStr);
			
			nStart = nEnd + 1;
			rest = rest.substring(nStart);

			nEnd = rest.indexOf("|");
			nStart = 0;
		}
		
		return;
	}
	
	/**
	 * Fields map by position: 0 name, 1 amount, 2 fee, 3 total, 4 date, 5 account, and any later
	 * fields are skipped. The record's last character is read, so the record must be non-empty.
	 * For example, "N,100,1,101" fills name, amount, fee and total and leaves date and account
	 * unset.
	 */
	private void parserTransactionInfo(String transactionInfoStr){
		String rest = null;
		TransactionInfo transactionInfo = new TransactionInfo();
		if(transactionInfoList==null){
			transactionInfoList = new ArrayList<TransactionInfo>();
		}
		if(','!=transactionInfoStr.charAt(transactionInfoStr.length()-1)){
			rest = transactionInfoStr+",";
		}else{
			rest = transactionInfoStr;
		}
		
		int nStart = 0;
		int nEnd = rest.indexOf(",");
		
		int nTag = 0;
		while (nEnd != -1) {
			
			String infoStr = rest.substring(nStart, nEnd);
			
			if( nTag == 0 ){
				transactionInfo.setTransName(infoStr);
			}else if( nTag == 1 ){
				transactionInfo.setTransAmount(infoStr);
			}else if( nTag == 2 ){
				transactionInfo.setFee(infoStr);
			}else if( nTag == 3 ){
				transactionInfo.setTotalAmount(infoStr);
			}else if( nTag == 4 ){
				transactionInfo.setTransDate(infoStr);
			}else if( nTag == 5 ){
				transactionInfo.setTransAccount(infoStr);
			}
			nStart = nEnd + 1;
			rest = rest.substring(nStart);

			nEnd = rest.indexOf(",");
			nStart = 0;
			nTag++;
		}
		transactionCount ++;
		transactionInfoList.add(transactionInfo);
	}
}
