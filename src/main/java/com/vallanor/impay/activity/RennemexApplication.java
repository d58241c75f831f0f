/*
 * Keeps app-wide state in public fields of the process's single Application object: request
 * parameter maps, parsed XML data, the last error text, a running flag and a progress thread.
 * onCreate adds nothing to the platform's default startup.
 */
package com.vallanor.impay.activity;

import android.app.Application;

import com.vallanor.impay.https.HttpsUtils;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 定义自己的application类
 * 
 */
public class RennemexApplication extends Application {
	/**
	 * 向服务器端发送的动态参数
	 */
	public ArrayList<HashMap<String, Object>> params = new ArrayList<HashMap<String, Object>>();

	private HttpsUtils mHttpsUtil;
	/**
	 * xml文件数据
	 */
	public EpaymentXMLData mEXMLData = null;
	/**
	 * 报错信息记录
	 */
	public String strException = "";
	/**
	 * 标识整个APP是否在运行当中
	 */
	public boolean isRunning = false;
	/**
	 * 进度条循环
	 */
	public Thread actionThread = null;

	@Override
	public void onCreate() {
		super.onCreate();

	}

}
