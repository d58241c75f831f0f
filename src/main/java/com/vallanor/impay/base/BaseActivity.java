/*
 * Base screen for the app's activities. It sends one server request at a time and passes the reply
 * to subclass hooks. A subclass calls initNetwork, fills params with AddHashMap, sets the action
 * on payInfo, then calls a start method. doAction attaches params, may show a progress dialog and
 * runs actionThread, which stores the reply in the static mEXMLData and sends message 263 (XML
 * path) or 264 (JSON path) to myMessageHandler. The handler checks the result codes and calls
 * handleResult, onError, a stored Cordova callback or an SDK result, and the isRunning flag makes
 * it ignore cancelled or finished requests.
 */
package com.vallanor.impay.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.impay.activity.LoginActivity;
import com.vallanor.impay.activity.UserInstructionActivity;
import com.vallanor.impay.cswiper.CSwiperAdapter;
import com.vallanor.impay.data.NoticeInfo;
import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.encoder.MoneyEncoder;
import com.vallanor.impay.https.HttpsUtils;
import com.vallanor.impay.protocol.CommonResponse;
import com.vallanor.impay.protocol.CommonResponse2;
import com.vallanor.impay.protocol.IntroduceResponse;
import com.vallanor.impay.sdk.CommonPayResultCodeSDK;
import com.vallanor.impay.sdk.SDKParamsUtils;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.ByteUtils;
import com.vallanor.impay.utils.CryptoUtils;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.xml.EpaymentXMLData;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.cordova.CallbackContext;
import org.json.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Subclasses must implement handleResult and may override onHandleClick, onError and
 * onTraceSuccessTrans; listener_v forwards clicks to onHandleClick.
 */
public abstract class BaseActivity extends FragmentActivity{
	public ViewOnClickListener listener_v;
	public SharedPreferences mSettings;
	/**
	 * Request parameters, each held in its own one-entry map; AddHashMap appends here, doAction
	 * attaches the list to payInfo, and initNetwork swaps in a new empty list.
	 */
	public ArrayList<HashMap<String, Object>> params = new ArrayList<HashMap<String, Object>>();
	/**
	 * Static, so every screen built on this class shares it: the worker thread stores each reply
	 * here and the handler reads it, so a later request from any screen replaces it.
	 */
	public static EpaymentXMLData mEXMLData = null;
	public static EpaymentXMLData saved_mEXMLData = null;
	/**
	 * The request being built; its doAction names the server action and picks the route in the
	 * handler. It is null after clear, so initNetwork must run again before another start.
	 */
	public PayInfo payInfo = null;
	public static PayInfo saved_payInfo;
	private ProgressDialog mProDialog = null;
	/**
	 * Failure text from the last request; the handler treats a non-null reply with an empty value
	 * here as a good transport.
	 */
	public String strException = "";
	/**
	 * Set only by initNetwork; actionThread and the cancel listener both use it, so initNetwork
	 * must come before any start method.
	 */
	private HttpsUtils mHttpsUtil;
	/**
	 * True from doAction until the handler takes the reply, the dialog is cancelled or clear runs;
	 * the worker posts its message and the handler acts only while it is true.
	 */
	public boolean isRunning = false;
	public Thread actionThread = null;
	/**
	 * Overwritten in every onCreate, so it holds the name of the most recently created screen, not
	 * necessarily this one.
	 */
	public static String TAG = "";
	/**
	 * Set by the start methods: isXML picks message 263 or 264, and isDirect is passed to
	 * HttpsPost.
	 */
	private boolean isXML = true;
	private boolean isDirect = true;
	private boolean isCancel = false;
	/**
	 * Cordova callbacks keyed by action name; the four-argument startAction registers them, and
	 * each is answered once with success or error and then removed.
	 */
	private HashMap<String, CallbackContext> callBackHashMap = new HashMap<String,CallbackContext>();
	/**
	 * Parsers reused for JSON replies on the 264 path; EnquiryOrder uses the second one, every
	 * other action the first.
	 */
	private CommonResponse commonResponse = null;
	private CommonResponse2 commonResponse2 = null;
	/**
	 * When false, onResume skips the quit check.
	 */
	private boolean isCheckStatus = true;

	public void setIsCheckStatus(boolean isCheckStatus) {
		this.isCheckStatus = isCheckStatus;
	}

	/**
	 * Set by the four-argument start path and kept for later requests; when false, no progress
	 * dialog or error toast is shown.
	 */
	public boolean isShow = true;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.printInfo("currentActivity:" + this.getLocalClassName());
		TAG = this.getLocalClassName();
		listener_v = new ViewOnClickListener();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mSettings = getSharedPreferences("SETTINGINFOS", MODE_PRIVATE);
		// Clears the quit flag that onResume checks; it is a shared preference, so this resets it
		// for every screen that reads it.
		mSettings.edit().putBoolean("quit_funtion", false).commit();
		// Restores the transaction log number from preferences when the in-memory counter reads 0;
		// actionThread writes it back whenever it grows.
		long logNo = Long.parseLong(CryptoUtils.getInstance().getTransLogNo());
		if (logNo == 0) {
			CryptoUtils.getInstance().setTransLogNo(mSettings.getLong("TRANS_LOG_NO", 0));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Report the activity start to Analytics
        EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Report the activity stop to Analytics
        EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * Shared click listener handed to views; it only forwards to onHandleClick, which subclasses
	 * override.
	 */
	public class ViewOnClickListener implements View.OnClickListener{

		ViewOnClickListener() {
		}

		@Override
		public void onClick(View v) {
			onHandleClick(v);
		}
	}
	
	@Override
	protected void onResume() {
		// With the quit flag set, the screen closes with result code 128 as soon as it comes back
		// to the front.
		if(isCheckStatus){
			if(mSettings.getBoolean("quit_funtion", false) == true){
				setResult(128);
				finish();
			}
		}
		super.onResume();
	}
	
	/** Runs once the screen's fragments have resumed, after onResume. */
	protected void onResumeFragments() {
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		onResumeFragments();
	}

	/**
	 * clear runs before super.onDestroy, so a late reply finds isRunning false and is ignored.
	 */
	@Override
	protected void onDestroy() {
		clear();
		System.gc();
		super.onDestroy();
	}

	/**
	 * Sends chip card data to the ICWriteBack action on its own thread. It uses a fresh PayInfo
	 * and parameter list, so the screen's payInfo and params are left alone. Order fields are
	 * added only when the reply has an order id, with the amount taken from payInfoOut. Failures
	 * are only printed.
	 */
	public void sendICDataToService(final EpaymentXMLData epaymentXMLData,int resultvalue,final byte[] cardinfo,final byte[] ICdata,final PayInfo payInfoOut){
		LogUtil.printInfo(BaseActivity.TAG,"***********sendICDataToService**********");
		if(epaymentXMLData == null){
			LogUtil.printError("epaymentXMLData is null");
			return;
		}
		new Thread(){
			public void run() {
				PayInfo payInfo = new PayInfo();
				ArrayList<HashMap<String, Object>> params = new ArrayList<HashMap<String, Object>>();
				payInfo.setIMEI(mSettings.getString("imei",""));
				payInfo.setIPAddress(mSettings.getString("ip_address", ""));
				AddHashMap(params, "icData",ByteUtils.byteArray2HexString(ICdata).toUpperCase());
				if(epaymentXMLData.getOrderId() != null){
					AddHashMap(params, "orderId",epaymentXMLData.getOrderId());
					AddHashMap(params, "mobileNo",mSettings.getString("BINDPHONENUM",""));
					AddHashMap(params, "merchantId","0000000000");
					AddHashMap(params, "orderAmt",MoneyEncoder.encodeToPost(payInfoOut.getTransactAmount()));
				}
				if(!payInfo.isFromSDK()){
					payInfo.setPhoneNum(mSettings.getString("BINDPHONENUM",""));
				}
				payInfo.setParam(params);
				try {
					HttpsUtils.getInstance().HttpsPost(true, "ICWriteBack", payInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Writes the server's answer back to the card through the reader adapter on a background
	 * thread. Nothing happens when the adapter is null, reports no write-back need, or has a
	 * device type of 0 or one that cannot be read.
	 */
	public void writeDataBackToIC(final CSwiperAdapter adapter,final int subtype,final EpaymentXMLData mEXMLData){
		if(adapter == null || !adapter.isNeedWriteBackIC())return;
		int deviceType = 0;
		try {
			deviceType = adapter.getDeviceType();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (deviceType > 0) {
			new Thread() {
				public void run() {
					super.run();
					if (mEXMLData != null) {
						String errorCode = mEXMLData.getResultValue();
						String icData = mEXMLData.getJSONData();
						if (icData != null && !icData.equals("")) {
							try {
								// The first two characters of the result code are dropped, so
								// "0000" is sent as "00". The JSON text goes as bytes in the
								// platform default charset. A null result code throws here and is
								// caught below.
								LogUtil.printError("writeDataBackToIC:" + errorCode.substring(2) + " " + mEXMLData.getJSONData());
								adapter.writeBackICData(errorCode.substring(2), mEXMLData.getJSONData().getBytes());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				};
			}.start();
		}
	}

	/**
	 * Shows the help icon, and a tap opens UserInstructionActivity with instructionCode as
	 * INTRO_CODE; the layout must contain iv_user_instruction.
	 */
	public void showUserInstructionBtn(final String instructionCode){
		ImageView btn = (ImageView)findViewById(R.id.iv_user_instruction);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BaseActivity.this,UserInstructionActivity.class);
				intent.putExtra("INTRO_CODE", instructionCode);
				startActivity(intent);
			}
		});
	}
	
	protected void onHandleClick(View v) {
		
	}
	
	private TextView tv_notice;
	/**
	 * Fills tv_notice from the cached intro preference: it parses the list and shows, as HTML, the
	 * first entry whose code equals noticeCode. The view is hidden when the cache is blank,
	 * nothing matches or parsing fails. Screens without the view are skipped.
	 */
	public void initNotice(final String noticeCode) {
		try {
			tv_notice = (TextView) findViewById(R.id.tv_notice);
			if(tv_notice == null)return;
			if (StringUtils.isBlank(mSettings.getString("intro", ""))) {
				tv_notice.setVisibility(View.GONE);
			} else {
				final IntroduceResponse introResponse = new IntroduceResponse();
				try {
					introResponse.parseResponse(mSettings.getString("intro", ""));
					ArrayList<NoticeInfo> introList = introResponse.getList();
					int i = 0;
					for (; i < introList.size(); i++) {
						if (introList.get(i).getCode().equals(noticeCode)) {
							LogUtil.printInfo(introList.get(i).getContent());
							// The stored content holds the literal text backslash-r-backslash-n,
							// which becomes a real line break before HTML rendering.
							String notice = introList.get(i).getContent().replace("\\r\\n", "\n");
							tv_notice.setText(Html.fromHtml(notice));
							break;
						}
					}
					// The loop leaves i at the list size only when no entry matched; for example,
					// 3 entries and no match leave i = 3.
					if (i == introList.size())
						tv_notice.setVisibility(View.GONE);
				} catch (ParseException e1) {
					e1.printStackTrace();
					tv_notice.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same lookup as initNotice, but returns plain text for the Cordova side; a blank cache, no
	 * match or a parse error all give an empty string.
	 */
	public String getCordovaNotice(final String noticeCode) {
		String notice = "";
		if (StringUtils.isBlank(mSettings.getString("intro", ""))) {
			notice = "";
		} else {
			final IntroduceResponse introResponse = new IntroduceResponse();
			try {
				introResponse.parseResponse(mSettings.getString("intro", ""));
				ArrayList<NoticeInfo> introList = introResponse.getList();
				int i = 0;
				for (; i < introList.size(); i++) {
					if (introList.get(i).getCode().equals(noticeCode)) {
						notice = introList.get(i).getContent().replace("\\r\\n", "\n");
						break;
					}
				}
				if (i == introList.size()){
					notice = "";
				}
			} catch (ParseException e1) {
				e1.printStackTrace();
				notice = "";
			}
		}
		return notice;
	}
	
	/**
	 * Resource id 0 leaves the title unchanged; both overloads need tv_title in the layout.
	 */
	public void initTitle(int titleId){
		if(titleId == 0)return;
		TextView tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText(getString(titleId));
	}
	
	public void initTitle(final String szTitle){
		TextView tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText(szTitle);
	}
	
	/**
	 * Must run before any start method. It binds the HTTPS helper, creates payInfo if it is null,
	 * copies device details from preferences and starts a new empty params list.
	 */
	public void initNetwork(){
		mHttpsUtil = HttpsUtils.getInstance();
		if(payInfo == null){
			payInfo = new PayInfo();
		}
		payInfo.setIMEI(mSettings.getString("imei",""));
		payInfo.setIPAddress(mSettings.getString("ip_address", ""));
		// SDK requests keep the phone number their caller set; all others take the bound number.
		if(payInfo.isFromSDK() == false){
			payInfo.setPhoneNum(mSettings.getString("BINDPHONENUM",""));
		}
		
		params = new ArrayList<HashMap<String, Object>>();
	}
	
	/**
	 * Appends a new single-entry map, so a repeated key is kept as a separate entry in call order.
	 */
	public void AddHashMap(final ArrayList<HashMap<String, Object>> params,final String key,final String value) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		params.add(map);
	}
	
	public void AddHashMap(final String key,final String value) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		params.add(map);
	}
	
	public void cleanHashMap(){
		if(params != null){
			params.clear();
		}
	}
	
	/**
	 * Starts a request unless one is already running; a call made while isRunning is true is
	 * dropped silently.
	 */
	private void doAction(final String hintString,boolean cancelable){
		final boolean cancelFlag = cancelable;
		if(!isRunning){
			if (payInfo.isFromSDK() == false) {
				payInfo.setPhoneNum(mSettings.getString("BINDPHONENUM", ""));
			}
			LogUtil.printInfo(mSettings.getString("BINDPHONENUM",""));
			if(params != null){
				payInfo.setParam(params);
			}
			isCancel = cancelFlag;
			isRunning = true;
			// The dialog is skipped when isShow is false or the hint is made only of lowercase
			// letters; for example, the hint "none" runs the request silently.
			if(!StringUtils.isAllLowerCase(hintString) && isShow == true){
				showProgressDialog(hintString, cancelFlag);
			}
			actionThread = new Thread(new actionThread());
			actionThread.start();
		}
	}
	
	/**
	 * XML reply path with direct posting; an exception here, such as one from a null payInfo, is
	 * printed and nothing starts.
	 */
	public void startAction(final String hintString, boolean cancelable){
		try {
			LogUtil.printInfo("doAction=" + payInfo.getDoAction());
			isXML = true;
			isDirect = true;
			doAction(hintString,cancelable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * JSON reply path: the handler gets message 264 and also checks the result code inside the
	 * JSON data.
	 */
	public void startActionForJson(final String hintString, boolean cancelable){
		isXML = false;
		isDirect = true;
		doAction(hintString,cancelable);
	}
	
	/**
	 * XML path posted with isDirect false; its dialog cannot be cancelled.
	 */
	public void startActionForQZ(final String hintString){
		isXML = true;
		isDirect = false;
		doAction(hintString, false);
	}
	
	/**
	 * Plugin entry point: the callback is answered when the reply arrives. showDialog also sets
	 * isShow for later requests.
	 */
	public void startAction(final String hintString, boolean cancelable, boolean showDialog, CallbackContext callbackContext){
		isXML = true;
		isDirect = true;
		doAction(hintString, cancelable, showDialog, callbackContext);
	}
	
	/**
	 * Unlike the two-argument doAction, this one does not check isRunning, so it starts even while
	 * another request is running. The callback is stored under the action name and replaces any
	 * earlier one for that action.
	 */
	private void doAction(final String hintString,boolean cancelable, boolean showDialog, CallbackContext callbackContext){
		final boolean cancelFlag = cancelable;
		isShow = showDialog;
		if(payInfo.isFromSDK() == false){
			payInfo.setPhoneNum(mSettings.getString("BINDPHONENUM",""));
		}
		payInfo.setParam(params);
		callBackHashMap.put(payInfo.getDoAction(),callbackContext);
		isCancel = cancelFlag;
		isRunning = true;
		if(!StringUtils.isAllLowerCase(hintString) && isShow == true){
			showProgressDialog(hintString, cancelFlag);
		}
		actionThread = new Thread(new actionThread());
		actionThread.start();
	}
	
	/**
	 * Worker body: posts payInfo, stores the reply in mEXMLData, saves the log number and then
	 * reports to the handler.
	 */
	public class actionThread implements Runnable{
		@Override
		public void run() {
			Message m;
			strException = "";
			try{				
	            // Clears any cancel left over from an earlier cancelled dialog so this post can go
	            // ahead.
	            mHttpsUtil.setCanceled(false);
	            mEXMLData = mHttpsUtil.HttpsPost(isDirect,payInfo.getDoAction(),payInfo);            
	        }catch (Exception e){
	        	mEXMLData = null; // no reply: an earlier request's data is not this one's
	        	strException = mHttpsUtil.getExceptionMsg();
	            e.printStackTrace();
	        }
			// Saves the log number only when it grew; for example, stored 15 and counter 17 writes
			// 17, and a lower counter never overwrites.
			long curLog = mSettings.getLong("TRANS_LOG_NO", 0);
			if (Long.parseLong(CryptoUtils.getInstance().getTransLogNo()) > curLog) {
				mSettings.edit().putLong("TRANS_LOG_NO", Long.parseLong(CryptoUtils.getInstance().getTransLogNo())).commit();
			}
			// After a cancel or clear, isRunning is false, so no message is sent and the reply is
			// dropped.
			if(isRunning){ 
				m = new Message();
				if(isXML){
					m.what = 263;
				}
				else{
					m.what = 264;
				}
				myMessageHandler.sendMessage(m);
			}
		}
	}
	
	/**
	 * Created during activity construction, so it runs on the main thread and dialogs, toasts and
	 * subclass hooks run there too. Message 263 is the XML path and 264 the JSON path.
	 */
	public Handler myMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(isRunning == false){
				LogUtil.printInfo("isRunning == false");
			}else{
				LogUtil.printInfo("isRunning == true");
			}
			switch (msg.what) {
				case 263:
					Thread.currentThread().interrupt();
					// The dialog is dismissed before any routing, so error dialogs and new screens
					// are not hidden behind it.
					if(mProDialog != null && mProDialog.isShowing()){
			    		mProDialog.dismiss();
			    		mProDialog = null;
			        }
					if(isRunning == true){
						if(payInfo == null){
							LogUtil.printInfo("payInfo==null");
						}
						if(StringUtils.isBlank(payInfo.getDoAction())){
							LogUtil.printInfo("doAction==null");
						}
						isRunning = false;

						// SDK confirm screen: the result goes back to the caller with code 131 and
						// the screen ends. With no reply or no result code, the network error code
						// and the exception text are sent instead.
						if (true == payInfo.isFromSDK()&&getLocalClassName().contains("CommonPayConfirmSDKActivity")) {
							Intent it = getIntent();
							boolean answered = mEXMLData != null && mEXMLData.getResultValue() != null;
							it.putExtra("result", sdkParamsUtils.getSDKResult(answered ? mEXMLData.getResultValue().toUpperCase() : CommonPayResultCodeSDK.RESULTCODE_NET_ERROR,
									answered ? mEXMLData.getResultMessage() : strException,payInfo.getMszAmount().toString(),payInfo.getPartnerInfo().getSdk_sign_key()));
							setResult(131,it);
							finish();
							break;
						}
							// Once the server answered, these actions go to handleResult whatever the
							// result code is. Subclasses handling them must check the result
							// themselves. A request with no reply goes to onError below.
							if (mEXMLData != null && (payInfo.getDoAction().equals("QueryCreditInfo") || 
									payInfo.getDoAction().equals("MallqueryProductByBarCode") ||
									payInfo.getDoAction().equals("getPublicNotice") ||
									(payInfo.getDoAction().equals("RenneMexCardPay") && payInfo.getMerchantId().equals("0002000002")))) { // 信用卡查询接口或商城商品查询接口,可以不用判断返回，直接执行Callback
								onTraceSuccessTrans(mEXMLData);
								handleResult(mEXMLData);
							} else if (mEXMLData != null && strException.equals("")) {
								//解析xml出错时
								if(mEXMLData.getResultValue() == null){
									// A reply without a result code is reported as no response.
									onError(mEXMLData, CommonPayResultCodeSDK.RESULTCODE_NET_NO_RESPONSE, getResources().getString(R.string.msg_error_net_no_response));
								}else if(mEXMLData.getResultValue().equals("0000")){
									// The callback key is the reply's application name without its
									// last four characters; for example, a 14-character name is
									// looked up by its first 10. The callback is removed after
									// success, so onError cannot answer it again.
									if(callBackHashMap.containsKey(mEXMLData.getApplication().substring(0,mEXMLData.getApplication().length()-4))){
										callBackHashMap.get(mEXMLData.getApplication().substring(0,mEXMLData.getApplication().length()-4)).success(packagePluginJSON(mEXMLData));
										callBackHashMap.remove(mEXMLData.getApplication().substring(0,mEXMLData.getApplication().length()-4));
									}
									onTraceSuccessTrans(mEXMLData);
									handleResult(mEXMLData);
								}else if(mEXMLData.getResultValue().equals("0002") ||
										mEXMLData.getResultValue().equals("0001")){
									// Result 0001 or 0002 shows a dialog that cannot be cancelled.
									// On the login screen, OK advances the log number by 100 and
									// stays; elsewhere it opens LoginActivity.
									AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
									builder.setTitle(R.string.hint_info)
									.setIcon(R.drawable.icon_failed)
											.setMessage(R.string.hint_auth_is_expire)
											.setCancelable(false)
											.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													if(BaseActivity.this instanceof LoginActivity){
														CryptoUtils.getInstance().setTransLogNo(Long.parseLong(CryptoUtils.getInstance().getTransLogNo()) + 100);
														return;
													}else{
														Intent it = new Intent(BaseActivity.this, LoginActivity.class);
														BaseActivity.this.startActivity(it);
													}
												}
											}).show();
								}else if(mEXMLData.getResultValue().toUpperCase().equals("00A0")&&payInfo.getDoAction().equals("QueryUserCash")){
									// For QueryUserCash, result 00A0 in any letter case counts as
									// success.
									onTraceSuccessTrans(mEXMLData);
									handleResult(mEXMLData);
								}else{
									onError(mEXMLData,mEXMLData.getResultValue(),mEXMLData.getResultMessage());
									// The SDK manager screen closes after any error result.
									if(getLocalClassName().contains("SDKMangerActivity")){
										finish();
									}
								}
								// Releases the reply's values after handleResult or onError has
								// run, so a subclass has to take what it needs during those calls.
								mEXMLData.cleanValue(); // 释放空间
							} else {
								// Transport failure: onError gets the network error code and
								// strException, and mEXMLData may be null here.
								onError(mEXMLData, CommonPayResultCodeSDK.RESULTCODE_NET_ERROR, strException);
								LogUtil.printInfo("onerror");
							}
			            }else{
			            	return;
			            }
					break;
				case 264:
					Thread.currentThread().interrupt();
					if(mProDialog != null && mProDialog.isShowing()){
			    		mProDialog.dismiss();
			    		mProDialog = null;
			        }
					// Same guard as on the 263 path: a cancelled request is ignored.
					if(isRunning == true){
						isRunning = false;
						if (mEXMLData != null && strException.equals("")) {
							//解析xml出错时
							if(mEXMLData.getResultValue() == null){
								onError(mEXMLData, CommonPayResultCodeSDK.RESULTCODE_NET_NO_RESPONSE, getResources().getString(R.string.msg_error_net_no_response));
								return;
							}else if(mEXMLData.getResultValue().equals("0000")){
								// On the JSON path, success also needs JSON data; missing data
								// counts as no response.
								if(mEXMLData.getJSONData() == null){
									onError(mEXMLData, CommonPayResultCodeSDK.RESULTCODE_NET_NO_RESPONSE, getResources().getString(R.string.msg_error_net_no_response));
									return;
								}
								// These actions only answer the plugin callback. They never reach
								// handleResult or onTraceSuccessTrans. packagePluginJSON keeps a
								// matching list, and the two lists must stay in step.
								if ("GetLotteryCurrentPeriod".equals(payInfo.getDoAction())
										|| "GetLotteryAwardNumber".equals(payInfo.getDoAction())
										|| "SaveLotteryBetOrder".equals(payInfo.getDoAction())
										|| "GetUserLotteryInfo".equals(payInfo.getDoAction())
										|| "GetUserLotteryBetRecord".equals(payInfo.getDoAction())
										|| "GetAwardRecord".equals(payInfo.getDoAction())
										|| "GetTrainNumberInfo".equals(payInfo.getDoAction())
										|| "GetHistoryOrderList".equals(payInfo.getDoAction())
										|| "DeleteLinkManInfo".equals(payInfo.getDoAction())
										|| "SaveLinkManInfo".equals(payInfo.getDoAction())
										|| "UpdateLinkManInfo".equals(payInfo.getDoAction())
									    || "SaveTrainOrderInfo".equals(payInfo.getDoAction())
									    || "GetHistoryLinkManInfo".equals(payInfo.getDoAction())
									    || "GetShopName".equals(payInfo.getDoAction())
									    ||"GetStationHouseList".equals(payInfo.getDoAction())
									    ||"GetUserLotterySuperAdd".equals(payInfo.getDoAction())) {
										if(callBackHashMap.containsKey(payInfo.getDoAction())){
											callBackHashMap.get(payInfo.getDoAction()).success(packagePluginJSON(mEXMLData));
											callBackHashMap.remove(payInfo.getDoAction());
										}
								}else if ("GetPublicNotice".equals(payInfo.getDoAction())||
										"UserInfoQuery".equals(payInfo.getDoAction())) {
									// These two actions reach handleResult without any check of
									// the inner JSON result code.
									onTraceSuccessTrans(mEXMLData);
									handleResult(mEXMLData);
								}else if("EnquiryOrder".equals(payInfo.getDoAction())){
									// A parse failure counts as no response and returns before
									// cleanValue runs.
									if(commonResponse2 ==null){
										commonResponse2 = new CommonResponse2();
									}
									try {
										commonResponse2.parseResponse(mEXMLData.getJSONData());
									} catch (ParseException e) {
										e.printStackTrace();
										onError(mEXMLData, CommonPayResultCodeSDK.RESULTCODE_NET_NO_RESPONSE, getResources().getString(R.string.msg_error_net_no_response));
										return;
									}
									if(commonResponse2.getResultCode().equals("0000")){
										onTraceSuccessTrans(mEXMLData);
										handleResult(mEXMLData);
									}else{
										onError(mEXMLData, commonResponse2.getResultCode(), commonResponse2.getMessage());
									}
								}else{
									if(commonResponse == null){
										commonResponse = new CommonResponse();
									}
									try {
										commonResponse.parseResponse(mEXMLData.getJSONData());
									} catch (ParseException e) {
										e.printStackTrace();
										onError(mEXMLData, CommonPayResultCodeSDK.RESULTCODE_NET_NO_RESPONSE, getResources().getString(R.string.msg_error_net_no_response));
										return;
									}
									// Success only when the inner code is also 0000; otherwise
									// onError gets the inner code and message.
									if(commonResponse.getResultCode().equals("0000")){
										onTraceSuccessTrans(mEXMLData);
										handleResult(mEXMLData);
									}else{
										onError(mEXMLData, commonResponse.getResultCode(), commonResponse.getMessage());
									}
								}
							}else if(mEXMLData.getResultValue().equals("0002") ||
									mEXMLData.getResultValue().equals("0001")){
								// Same expiry dialog as on the XML path: on the login screen the
								// log number goes up by 100, elsewhere LoginActivity opens.
								AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
							builder.setTitle(R.string.hint_info)
							.setIcon(R.drawable.icon_failed)
							.setMessage(R.string.hint_auth_is_expire)
							.setCancelable(false)
							.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if(BaseActivity.this instanceof LoginActivity){
										CryptoUtils.getInstance().setTransLogNo(Long.parseLong(CryptoUtils.getInstance().getTransLogNo()) + 100);
										return;
									}else{
										Intent it = new Intent(BaseActivity.this, LoginActivity.class);
										BaseActivity.this.startActivity(it);
									}
								}
							}).show();
							}else if(mEXMLData.getResultValue().toUpperCase().equals("00A0")&&payInfo.getDoAction().equals("QueryUserCash")){
								onTraceSuccessTrans(mEXMLData);
								handleResult(mEXMLData);
							}else{
								onError(mEXMLData,mEXMLData.getResultValue(),mEXMLData.getResultMessage());
							}
							mEXMLData.cleanValue(); // 释放空间
						} else {
							onError(mEXMLData, CommonPayResultCodeSDK.RESULTCODE_NET_ERROR, strException);
						}
		            }
					break;	        	
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Reports a paid transaction to Analytics for the four payment actions only. The amount comes
	 * from payInfo. When the reply carries a real amount, the difference goes in the shipping
	 * slot: for example, 100.00 paid with a real amount of 102.50 sends 2.5, and with no real
	 * amount 0 is sent.
	 */
	protected void onTraceSuccessTrans(final EpaymentXMLData xmlData){
		if(payInfo.getDoAction().equals("RenneMexCardPay")||payInfo.getDoAction().equals("RenneMexAcctPay")||
				payInfo.getDoAction().equals("PrepaidPay")||payInfo.getDoAction().equals("RenneMexCardPaySDK")){
			Double transAmt = Double.parseDouble(MoneyEncoder.CleanFormat(payInfo.getTransactAmount()));
			Double realAmt = transAmt;
			if(!StringUtils.isBlank(xmlData.getRealAmt())){
				realAmt = Double.parseDouble(MoneyEncoder.CleanFormat(xmlData.getRealAmt()));
			}
			EasyTracker easyTracker = EasyTracker.getInstance(getApplicationContext());
	        easyTracker.send(MapBuilder.createTransaction(payInfo.getOrderId(),"juyinzhifu", transAmt, 0d, realAmt-transAmt, "CNY").build());
	        // Item entry for the same order; the phone number fills the category slot and the
	        // quantity is 1.
	        easyTracker.send(MapBuilder.createItem(payInfo.getOrderId(), payInfo.getOrderDesc(), payInfo.getMerchantId() + "_"+payInfo.getProductId(), payInfo.getPhoneNum(), transAmt, 1L, "CNY").build());
		}
	}
	
	/**
	 * Default failure handling that subclasses may extend. It shows a toast unless the action is
	 * BankCardBalance or isShow is false, resets the per-phone mugshot flag for GetUserMugshot,
	 * and sends the error "fail" to any waiting plugin callback.
	 */
	public void onError(EpaymentXMLData mEXMLData,String errorCode,String errorMsg){
		if(!payInfo.getDoAction().equals("BankCardBalance")){
			if(isShow == true){
				showToast(errorMsg);
			}
		}
		if("GetUserMugshot".equals(payInfo.getDoAction())){
			mSettings.edit().putBoolean("USERMUGSHOT"+mSettings.getString("BINDPHONENUM",""), false).commit();
		}
		if(callBackHashMap.containsKey(payInfo.getDoAction())){
			LogUtil.printInfo("onError");
			callBackHashMap.get(payInfo.getDoAction()).error("fail");
			callBackHashMap.remove(payInfo.getDoAction());
		}
	}
	
	/**
	 * Marks any running request as over for the handler, closes the dialog, drops the callbacks
	 * and sets payInfo to null; onDestroy calls it.
	 */
	public void clear() {
		isRunning = false;
		if(mProDialog != null && mProDialog.isShowing()){
    		mProDialog.dismiss();
    		mProDialog = null;
        }
		if(payInfo != null){
			payInfo.clear();
		}
		if(callBackHashMap!= null || !callBackHashMap.isEmpty()){
			callBackHashMap.clear();
		}
		payInfo = null;
	}
	
	/**
	 * A cancelable dialog stops the request when cancelled: it marks the helper canceled, clears
	 * isRunning so the reply is dropped, and interrupts the worker.
	 */
	private void showProgressDialog(final String hintString,final boolean cancelFlag){
		if (cancelFlag) {
		mProDialog = ProgressDialog.show(this, null, hintString, true, cancelFlag, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					LogUtil.printInfo("thread canceled!!");
					mHttpsUtil.setCanceled(true);
					isRunning = false;
					actionThread.interrupt();
				}
			});
		} else {
			mProDialog = ProgressDialog.show(this, null, hintString);
		}
	}
	
	/**
	 * Puts the failure icon before the text; this needs the toast's view to be a LinearLayout.
	 */
	public void showToast(String text){
		Toast toast=Toast.makeText(this, text, Toast.LENGTH_SHORT);
		LinearLayout toastView = (LinearLayout) toast.getView();
		ImageView imageCodeProject = new ImageView(getApplicationContext());
		imageCodeProject.setImageResource(R.drawable.icon_failed);
		toastView.addView(imageCodeProject,0);
		toast.show();
	}
	
	/**
	 * Receives each reply the handler accepts as success, on the main thread.
	 */
	protected abstract void handleResult(EpaymentXMLData mEXMLData);
	
	/**
	 * Builds the JSON for Cordova callbacks. It adds the reply's header fields, then for the
	 * listed actions the data type, the raw data and every top-level key of the data, then the
	 * transaction and result fields. Later puts overwrite earlier ones, so a data key named
	 * respCode is replaced by the reply's result code. On any exception, the object built so far
	 * is returned.
	 */
	private JSONObject packagePluginJSON(EpaymentXMLData xmlData){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("application", xmlData.getApplication());
			jsonObject.put("version", xmlData.getVersion());
			jsonObject.put("osType", xmlData.getOsType());
			jsonObject.put("appUser", xmlData.getAppUser());
			jsonObject.put("mobileSerialNum", xmlData.getIMEI());
			jsonObject.put("clientType", xmlData.getClientType());
			if(payInfo.getDoAction().equals("GetLotteryCurrentPeriod")
					||payInfo.getDoAction().equals("GetLotteryAwardNumber")
					||payInfo.getDoAction().equals("SaveLotteryBetOrder")
					||payInfo.getDoAction().equals("GetUserLotteryInfo")
					||payInfo.getDoAction().equals("GetUserLotteryBetRecord")
					||payInfo.getDoAction().equals("GetAwardRecord")
					||payInfo.getDoAction().equals("GetTrainNumberInfo")
					||"DeleteLinkManInfo".equals(payInfo.getDoAction())
					||"GetStationHouseList".equals(payInfo.getDoAction())
					||"SaveLinkManInfo".equals(payInfo.getDoAction())
					||"SaveTrainOrderInfo".equals(payInfo.getDoAction())
					||"UpdateLinkManInfo".equals(payInfo.getDoAction())
					||"GetShopName".equals(payInfo.getDoAction())
					||"GetHistoryLinkManInfo".equals(payInfo.getDoAction())
					||payInfo.getDoAction().equals("GetHistoryOrderList")
					||payInfo.getDoAction().equals("GetUserLotterySuperAdd")
					||payInfo.getDoAction().equals("UserInfoQuery")){
				jsonObject.put("dataType", xmlData.getDataType());
				jsonObject.put("data", xmlData.getJSONData());
				// The data must be a JSON object; anything else throws and ends the build early.
				JSONObject resultJSON = new JSONObject(xmlData.getJSONData());
				for (Iterator<?> keys  = resultJSON.keys(); keys.hasNext(); )  {
					String key = (String) keys.next();
					jsonObject.put(key, resultJSON.get(key));
				}
			}
			jsonObject.put("transDate", xmlData.getTransDate());
			jsonObject.put("transTime", xmlData.getTransTime());
			jsonObject.put("transLogNo", xmlData.getTransLogNo());
			jsonObject.put("respCode", xmlData.getResultValue());
			jsonObject.put("respDesc", xmlData.getResultMessage());
			jsonObject.put("sign", xmlData.getSign());
			
		} catch (Exception e) {
			return jsonObject;
		}
		LogUtil.printInfo("result json = "+jsonObject.toString());
		return jsonObject;
	}
	
	/**
	 * Hides the keyboard for the window holding the given view; with HIDE_NOT_ALWAYS it stays open
	 * if it was shown with SHOW_FORCED.
	 */
	protected void hideKeyboard(View view) {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	/**
	 * Used by the handler's SDK confirm branch to build the result extra.
	 */
	SDKParamsUtils sdkParamsUtils = new SDKParamsUtils();
}
