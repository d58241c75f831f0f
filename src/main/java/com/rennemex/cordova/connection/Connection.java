/*
 * Bridges a web page's "safeAjax" calls to the hosting BaseActivity's network request handling.
 * execute routes the call to safeAjax, which reads a URL and a JSON object of parameters. On the
 * UI thread, safeAjax then waits until the activity is idle, copies the parameters chosen by the
 * "application" name into the activity's map, and calls startAction with the page's callback. The
 * activity, its payInfo and its settings are captured once in initialize, while each request reads
 * payInfo again after initNetwork. A failure while copying parameters answers the page with an
 * error instead of starting a request.
 */
package com.rennemex.cordova.connection;

import android.content.SharedPreferences;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.utils.StringUtils;

import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Connection extends CordovaPlugin {	
	/**
	 * Set from argument 0 of each safeAjax call, so each call overwrites the previous call's URL.
	 */
	String url;
	/**
	 * Holds only the most recent call's callback; each request itself uses the callback captured
	 * by its own posted Runnable.
	 */
	private CallbackContext callback;
	private PayInfo payInfo;
	private SharedPreferences mSettings;
	private BaseActivity activity;
	
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// The cast requires the host activity to be a BaseActivity; any other activity throws
		// ClassCastException here, before the plugin can take calls.
		activity = (BaseActivity)cordova.getActivity();	
		activity.initNetwork();
		// payInfo and mSettings are copied once here, while safeAjax reads the activity's payInfo
		// afresh for every request instead of this field.
		payInfo = activity.payInfo;
		mSettings =activity.mSettings;
		
	}
	
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		if(action.equals("safeAjax")){
			safeAjax(args,callbackContext);
			callback = callbackContext;
		}
		return true;
	}
	
	private void safeAjax(JSONArray inputs, final CallbackContext callbackContext)throws JSONException {
		// A missing or wrongly typed argument 0 or 1 throws JSONException here, before anything is
		// posted, and the exception leaves execute.
		url = inputs.getString(0);
		final JSONObject data = inputs.getJSONObject(1);
		
		// Filling the map and starting the request run on the UI thread, after initNetwork. The
		// map is built in full before startAction reads it. The activity keeps one request's
		// payInfo and reply, so a request waits while an earlier one is still running.
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// While a request runs, the same Runnable is posted again after 100 ms on a
				// Handler bound to the UI thread, with no limit on retries; a request lasting one
				// second is checked about ten times.
				if (activity.isRunning) {
					new android.os.Handler().postDelayed(this, 100);
					return;
				}
				activity.initNetwork();	
				// This local shadows the field and is read after initNetwork, so it is the payInfo
				// the activity holds at that moment.
				PayInfo payInfo = activity.payInfo;
				try {
					// A missing "application" key throws, and a non-string value fails the cast.
					// Both land in the catch below, which answers the page with an error and
					// sends nothing.
					String doAction = (String) data.get("application");	
					LogUtil.printInfo("plungin application:"+doAction);
					// A blank "application" value skips setDoAction and copies no keys, yet
					// startAction is still called below.
					if (!StringUtils.isBlank(doAction)) {
						payInfo.setDoAction(doAction);
						String item = "";
						// Each known action copies a fixed set of keys. Any key that is missing
						// throws part way through, and the catch below sends nothing.
						if (doAction.equals("GetLotteryCurrentPeriod")) {																												
						}else if (doAction.equals("GetLotteryAwardNumber")) {
							// GetLotteryAwardNumber copies three keys unencoded, while
							// GetLotteryCurrentPeriod and GetUserLotteryInfo add no keys at all.
							activity.AddHashMap("lotteryId", data.getString("lotteryId"));
							activity.AddHashMap("queryFlag", data.getString("queryFlag"));
							activity.AddHashMap("offset", data.getString("offset"));
						} else if (doAction.equals("SaveLotteryBetOrder")) {
							// Only realName and betData are form-encoded as UTF-8 here, so "ab c"
							// is stored as "ab+c"; the other values are stored as given.
							item=URLEncoder.encode(data.getString("realName"), "UTF-8");
							activity.AddHashMap("realName", item);	
							activity.AddHashMap("certType", data.getString("certType"));
							activity.AddHashMap("certPid", data.getString("certPid"));
							activity.AddHashMap("periodId", data.getString("periodId"));
							activity.AddHashMap("lotteryId", data.getString("lotteryId"));
							activity.AddHashMap("bookPeriods", data.getString("bookPeriods"));
							activity.AddHashMap("totalAmt", data.getString("totalAmt"));
							item=URLEncoder.encode(data.getString("betData"), "UTF-8");
							activity.AddHashMap("betData", item);
							activity.AddHashMap("mobileNo", (String) data.get("mobileNo"));
						} else if (doAction.equals("GetUserLotteryInfo")) {
						} else if(doAction.equals("GetUserLotteryBetRecord")||doAction.equals("GetAwardRecord")||doAction.equals("GetUserLotterySuperAdd")){
							// The three record queries share the same two keys, both stored
							// unencoded.
							activity.AddHashMap("offset", data.getString("offset"));
							activity.AddHashMap("mobileNo", (String) data.get("mobileNo"));
						} else if(doAction.equals("GetTrainNumberInfo")){
							// Only the two city names are encoded; the date, train type, page and
							// train number go in raw, and the destination is read and stored under
							// "arrCity".
							String outcity = URLEncoder.encode((String) data.get("outCity"),"UTF-8");//出发站
				    		activity.AddHashMap("outCity", outcity);
							String toCity =  URLEncoder.encode((String) data.get("arrCity"),"UTF-8");//到达站
				    		activity.AddHashMap("arrCity", toCity);
							String timeQuantum =(String) data.get("timeQuantum");
				    		activity.AddHashMap("timeQuantum", timeQuantum);
				    		String mobileNo=(String) data.get("mobileNo");
				    		activity.AddHashMap("mobileNo", mobileNo);
				    		String outDate =(String) data.get("outDate");//出发日期
				    		activity.AddHashMap("outDate", outDate);
				    		String trainType =(String) data.get("trainType");
				    		activity.AddHashMap("trainType", trainType);
				    		String page =(String) data.get("page");
				    		activity.AddHashMap("page", page);
				    		String trainNo =(String) data.get("trainNo");
				    		activity.AddHashMap("trainNo", trainNo);
				    		
						} else if (doAction.equals("GetHistoryOrderList")) {
							// Five keys, all copied unencoded.
							String mobileNo = (String) data
									.get("mobileNo");
							activity.AddHashMap("mobileNo", mobileNo);
							String beginDate = (String) data
									.get("beginDate");
							activity.AddHashMap("beginDate", beginDate);
							String endDate = (String) data
									.get("endDate");
							activity.AddHashMap("endDate", endDate);
							String page = (String) data
									.get("page");
							activity.AddHashMap("page", page);
							String pageSize = (String) data
									.get("pageSize");
							activity.AddHashMap("pageSize", pageSize);
						} else if (doAction.equals("GetStationHouseList")) {
							activity.AddHashMap("houseFlag", (String) data.get("houseFlag"));
						} else if (doAction.equals("GetHistoryLinkManInfo")) {
							activity.AddHashMap("mobileNo", (String) data.get("mobileNo"));
						} else if (doAction.equals("SaveTrainOrderInfo")) {
							// The passenger key is spelled "passenageInfo" both when read and when
							// stored, so the page must send that spelling; mobileNo and expInfo
							// stay unencoded.
							String trainInfo = URLEncoder.encode((String) data.get("trainInfo"),"UTF-8");
							activity.AddHashMap("trainInfo",trainInfo);
							String passengerInfo = URLEncoder.encode((String) data.get("passenageInfo"),"UTF-8");
							activity.AddHashMap("passenageInfo",passengerInfo);
							String mobileNo = (String) data.get("mobileNo");
							activity.AddHashMap("mobileNo", mobileNo);
							String contactInfo = URLEncoder.encode((String) data.get("contactInfo"),"UTF-8");
							activity.AddHashMap("contactInfo",contactInfo);
							String expInfo = (String) data.get("expInfo");
							activity.AddHashMap("expInfo", expInfo);
						} else if (doAction.equals("SaveLinkManInfo")) {
							// Four text fields are encoded here: linkManName, linkManSex, cardType
							// and linkManType; mobileNo, linkManPhone, cardNum and sequenceNum are
							// stored raw.
							String mobileNo = (String) data.get("mobileNo");
							activity.AddHashMap("mobileNo",mobileNo);
							String linkManName = URLEncoder.encode((String) data.get("linkManName"),"UTF-8");
							activity.AddHashMap("linkManName",linkManName);
							String linkManSex = URLEncoder.encode((String) data.get("linkManSex"),"UTF-8");
							activity.AddHashMap("linkManSex", linkManSex);
							String cardType = URLEncoder.encode((String) data.get("cardType"),"UTF-8");
							activity.AddHashMap("cardType",cardType);
							String linkManPhone = (String) data.get("linkManPhone");
							activity.AddHashMap("linkManPhone", linkManPhone);
							String cardNum = (String) data.get("cardNum");
							activity.AddHashMap("cardNum", cardNum);
							String linkManType = URLEncoder.encode((String) data.get("linkManType"),"UTF-8");
							activity.AddHashMap("linkManType", linkManType);
							String sequenceNum = (String) data.get("sequenceNum");
							activity.AddHashMap("sequenceNum", sequenceNum);
						} else if (doAction.equals("UpdateLinkManInfo")) {
							// Same fields and encoding as SaveLinkManInfo, plus linkManNum, stored
							// raw.
							String mobileNo = (String) data.get("mobileNo");
							activity.AddHashMap("mobileNo",mobileNo);
							String linkManNum = (String) data.get("linkManNum");
							activity.AddHashMap("linkManNum",linkManNum);
							String linkManName = URLEncoder.encode((String) data.get("linkManName"),"UTF-8");
							activity.AddHashMap("linkManName", linkManName);
							String linkManSex = URLEncoder.encode((String) data.get("linkManSex"),"UTF-8");
							activity.AddHashMap("linkManSex", linkManSex);
							String cardType = URLEncoder.encode((String) data.get("cardType"),"UTF-8");
							activity.AddHashMap("cardType", cardType);
							String linkManPhone = (String) data.get("linkManPhone");
							activity.AddHashMap("linkManPhone", linkManPhone);
							String cardNum = (String) data.get("cardNum");
							activity.AddHashMap("cardNum", cardNum);
							String linkManType = URLEncoder.encode((String) data.get("linkManType"),"UTF-8");
							activity.AddHashMap("linkManType", linkManType);
							String sequenceNum = (String) data.get("sequenceNum");
							activity.AddHashMap("sequenceNum", sequenceNum);
						} else if (doAction.equals("DeleteLinkManInfo")) {
							// Only mobileNo and linkManNum are stored, both unencoded.
							activity.AddHashMap("mobileNo", (String) data.get("mobileNo"));
							activity.AddHashMap("linkManNum", (String) data.get("linkManNum"));
						} else {
					    	// Any other action copies every key of the data object, the
					    	// "application" key included, through getString and without encoding,
					    	// in the order the key iterator yields them.
					    	Iterator<String> iter = data.keys();
					    	while(iter.hasNext()){
					    	    String key = iter.next();
					    	    String value = data.getString(key);
					    	    LogUtil.printInfo(key+":"+value);
					    	    activity.AddHashMap(key, value);
					    	}
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
					// getMessage can return null, and String.valueOf turns that into the text
					// "null" sent to the page.
					callbackContext.error(String.valueOf(e.getMessage()));
					return;
				}
				// On success this method sends nothing to the page itself; the callback is handed
				// to startAction together with the wait message text.
				activity.startAction(activity.getResources().getString(R.string.msg_wait_to_query), true, false,
						callbackContext);
			}
		});		
	}
}
