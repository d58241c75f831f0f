/*
 * Runs app requests named by the "application" key of the first object in a JSON array, either
 * answering them from the local hotel database or posting the array's fields as a UTF-8 form to a
 * URL on a background thread. doAction chooses the path and may show a progress dialog. Both paths
 * deliver a Bundle whose "result" string goes to myMessageHandler, with what set to 1 only for
 * server replies. isRunning gates requests: doAction sets it, and only closeDialog or cancelling
 * the dialog clears it, so callers must call closeDialog after each result before another doAction
 * is accepted.
 */
package com.vallanor.impay.https;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.vallanor.impay.utils.LogUtil;
import com.rennemex.cordova.hotel.db.HotelDatabaseHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper
{
  public boolean isRunning = false;

  private boolean isShow = true;

  /**
   * Holds the thread of the latest server request. ActionThread compares itself with it so that
   * only that thread posts a result, and the dialog's cancel listener interrupts it.
   */
  public Thread actionThread = null;
  private ProgressDialog mProDialog = null;
  public String strException = "";
  private boolean isCancel = false;
  private final String TAG = "HttpHelper";

  /**
   * Receives every result. As shown it ignores messages; being a public field, it can be
   * reassigned to a handler that reads the "result" string. The no-argument Handler binds to the
   * Looper of the thread that constructs this object.
   */
  public Handler myMessageHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
    }
  };

  Context context;

  public HttpHelper(Context context) {
    this.context = context;
  }

  /**
   * Builds a client that speaks HTTP/1.1 with UTF-8 content on ports 80 and 443, with a
   * thread-safe connection manager and 50000 ms connect and read timeouts. The timeouts are set on
   * params after the manager is built, but they still reach the client because it takes the same
   * params object. If any step throws, a default client without these settings is returned.
   */
  public static HttpClient getNewHttpClient() {
    try {
      SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

      HttpParams params = new BasicHttpParams();
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

      SchemeRegistry registry = new SchemeRegistry();
      registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      registry.register(new Scheme("https", sf, 443));

      ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
      params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 50000);
      // set socket timeout
      params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 50000);
      return new DefaultHttpClient(ccm, params);
    } catch (Exception e) {
    }

    return new DefaultHttpClient();
  }

  public void setCanceled(boolean enable) {
    isCancel = enable;
  }

  private void showProgressDialog(String hintString, boolean cancelable) {
    if(cancelable){
    // The dialog can be dismissed only when cancelable is true, and cancelling it interrupts the
    // worker thread.
    mProDialog = ProgressDialog.show(context, null, hintString, true, cancelable, new DialogInterface.OnCancelListener() {
    	@Override
    	public void onCancel(DialogInterface dialog) {
    		LogUtil.printInfo("thread canceled!!");

    		setCanceled(true);
    		isRunning = false;
    		if (actionThread != null) {
    			actionThread.interrupt();
    		}
    	}
    });
  } else
    mProDialog = ProgressDialog.show(context, null, hintString);
  }

  /**
   * This is the only public way to clear isRunning, so it must be called once each result is
   * handled. The dismiss is skipped when no dialog was ever shown.
   */
  public void closeDialog()
  {
    isRunning = false;

    if (mProDialog != null)
      mProDialog.dismiss();
  }

  public void doAction(String hintString, String url, JSONArray jsonArray, boolean cancelable)
  {
    Message msg = new Message();
    Bundle bundle = new Bundle();
    try {
      // An empty array, or a first element that is not an object, throws here, and the
      // JSONException text is posted as the result. A missing "application" key gives an empty
      // action, so the request is posted to url itself.
      JSONObject receivedJson = jsonArray.getJSONObject(0);
      String action=receivedJson.optString("application");
      LogUtil.printInfo(TAG, "application:"+action);

      // While a request is marked running, further calls are dropped silently and no message is
      // posted.
      if (!isRunning)
      {
        isRunning = true;

        // A hint made only of lowercase letters suppresses the dialog: "loading" shows none,
        // "Loading" shows one.
        if ((!StringUtils.isAllLowerCase(hintString)) && isShow) {
          showProgressDialog(hintString, cancelable);
        }
				// Lookup actions are answered from the local hotel database; anything else goes to the server
				HotelDatabaseHelper databaseHelper=new HotelDatabaseHelper(context);
				String result;
				if(action.equals("getCityList")){
					result=databaseHelper.getCityList();
					bundle.putString("result", result);
					msg.setData(bundle);
					myMessageHandler.sendMessage(msg);
				}else if(action.equals("getProvinceList")){
					result=databaseHelper.getProvinceList();
					bundle.putString("result", result);
					msg.setData(bundle);
					myMessageHandler.sendMessage(msg);
				}else if(action.equals("getLandMarkList")){
					// A missing cityid throws JSONException, which is handled below like any other
					// JSON error.
					String cityid=receivedJson.getString("cityid");
					result=databaseHelper.getLandmarkList(cityid);
					bundle.putString("result", result);
					msg.setData(bundle);
					myMessageHandler.sendMessage(msg);
				}else if(action.equals("getCommercialList")){
					String cityid=receivedJson.getString("cityid");
					result=databaseHelper.getCommercialList(cityid);
					bundle.putString("result", result);
					msg.setData(bundle);
					myMessageHandler.sendMessage(msg);
				}else if(action.equals("getDistrictList")){
					String cityid=receivedJson.getString("cityid");
					result=databaseHelper.getDistrictList(cityid);
					bundle.putString("result", result);
					msg.setData(bundle);
					myMessageHandler.sendMessage(msg);
				}else if(action.equals("queryBrandData")){
					result=databaseHelper.getBrandList();
					bundle.putString("result", result);
					msg.setData(bundle);
					myMessageHandler.sendMessage(msg);
				}else{
        	// The action name is appended to url as is; for example, url "api/" with action
        	// "login" posts to "api/login".
        	String actionUrl = url + action;
        	LogUtil.printInfo(TAG, actionUrl);

          actionThread = new Thread(new ActionThread(actionUrl, jsonArray));
          actionThread.start();
				}
      }
    } catch (JSONException e) {
			e.printStackTrace();
			// Error results use what 0, the same as database results, so a receiver can't tell
			// them apart by what alone.
			bundle.putString("result", e.toString());
			msg.setData(bundle);
			myMessageHandler.sendMessage(msg);
		}
  }

  class ActionThread
  implements Runnable
{
    String url;
    String result;
    JSONArray jsonArray;

    public ActionThread(String url, JSONArray jsonArray)
    {
      this.jsonArray = jsonArray;
      this.url = url;
    }

    public void run() {
      strException = "";

      ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
      try {
        // The cancel cancelable is reset when the thread starts, so a cancel from an earlier request
        // does not carry over.
        setCanceled(false);
        HttpClient httpClient = HttpHelper.getNewHttpClient();
        HttpPost post = new HttpPost(url);
        // Every key except "application" becomes a form field
        for(int i=0;i<jsonArray.length();i++){
        	JSONObject json=jsonArray.getJSONObject(i);
        	json.toString();
          Iterator<String> iter = json.keys();
          while (iter.hasNext()) {
            String key = (String) iter.next();
            if(!key.equals("application")){
            postParameters.add(new BasicNameValuePair(key, json.getString(key)));
            }
          }
        }
        
          LogUtil.printInfo("HttpHelper", "postParameters:"+postParameters.size());
          UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, HTTP.UTF_8);
          post.setEntity(formEntity);
          HttpResponse response = httpClient.execute(post);
          // Any other status leaves result null, and so does an exception; that null is still
          // posted below as the result.
          if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            result = EntityUtils.toString(response.getEntity());
            LogUtil.printInfo("HttpHelper", "result:"+result);
          }
       
      }
      catch (Exception e) {
        e.printStackTrace();
      }

      // Cancelling the dialog or calling closeDialog clears isRunning, so a request that finishes
      // after that posts no message at all, even when a newer request has started since.
      if (!isRunning || actionThread != Thread.currentThread()) {
        return;
      }

      Message m = new Message();
      Bundle b = new Bundle();
      b.putString("result", this.result);
      m.setData(b);
      // A what of 1 marks a server reply; database and error results keep the default of 0.
      m.what = 1;
      myMessageHandler.sendMessage(m);
    }
  }
}
