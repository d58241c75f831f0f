/*
 * Receives an intent whose data is an order URL, parses it into a PartnerInfo with SDKParamsUtils
 * and starts the activity that matches its sdk_method. onHandleIntent does this work; it first
 * reads the InApp extra, which openActivity uses to decide whether the target's task is cleared.
 */
package com.vallanor.impay.sdk;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.vallanor.impay.data.PartnerInfo;
import com.vallanor.impay.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class SDKManagerService extends IntentService {
	String TAG = "SDKManagerService";
	private String requestUrl = "";
	 boolean inApp = false;
     /**
      * Created once in onCreate and reused for every request, so setClassName and setFlags replace
      * earlier values on each use.
      */
     Intent nextIntent;
     PartnerInfo partnerInfo;
     ArrayList<HashMap<String,Object>> requestParamsMap;
 	SDKParamsUtils sdkParamsUtils;

	public SDKManagerService() {
		super("SDKManagerService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.printInfo(TAG, "SDKManagerService onBind");
		return null;
	}

	public void onCreate() {
		super.onCreate();
         nextIntent=new Intent();
		LogUtil.printInfo(TAG, "SDKManagerService onCreate");
		sdkParamsUtils = new SDKParamsUtils();
	}
	
	@SuppressLint("InlinedApi") @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.printInfo(TAG, "SDKManagerService onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null sdk_method is stored as "pay", so the started activity sees it, and goes to
	 * SDKMangerActivity. "MobileRecharge" goes to MobileRechargeActivity, and any other value
	 * starts nothing.
	 */
	private void open(PartnerInfo partnerInfo){
		String method = partnerInfo.getSdk_method();
		if(method == null){
			partnerInfo.setSdk_method("pay");
		}
		
		if(method == null || method.equals("pay")){
			openActivity("com.vallanor.impay.sdk.SDKMangerActivity", partnerInfo);
		}else if(method.equals("MobileRecharge")){
			openActivity("com.vallanor.impay.activity.MobileRechargeActivity", partnerInfo);
		}
	}
	
	@SuppressLint("InlinedApi")  
    public void openActivity(String longActivityName, PartnerInfo partnerInfo) {  
   	  
        nextIntent.setClassName(getPackageName(), longActivityName);  
        Bundle b = new Bundle();
        b.putSerializable("partnerInfo", partnerInfo);
        nextIntent.putExtras(b);
        
        // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK. When not in the app,
        // FLAG_ACTIVITY_CLEAR_TASK also clears any existing task of that activity first.
        if (inApp)  
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        else  
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);  
        startActivity(nextIntent );   
    }  
	
	@Override
	protected void onHandleIntent(Intent intent) {
		LogUtil.printInfo(TAG, "SDKManagerService onHandleIntent");
		// inApp must be read before open, because openActivity uses it. The intent must carry data
		// for getData().toString() to work.
		inApp = intent.getBooleanExtra("InApp",false);
		requestUrl = intent.getData().toString();
		LogUtil.printInfo("requestURL:"+requestUrl);
		LogUtil.printInfo(TAG, "intent package:"+intent.getPackage());

		partnerInfo = new SDKParamsUtils().parseUrl(requestUrl);
		open(partnerInfo);
		LogUtil.printInfo(TAG, "sdk_method:"+partnerInfo.getSdk_method());
		LogUtil.printInfo(TAG, partnerInfo.toString());
	}
}
