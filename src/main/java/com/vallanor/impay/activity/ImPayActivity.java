/*
 * Acts as the launch screen: it stores device details in the SETTINGINFOS preferences, sends an
 * analytics app view and runs an update check on a background thread. After a two second pause
 * that thread posts the ClientUpdate2 action over HTTPS. Whether the request succeeded or threw an
 * Exception, it then sends message 263, and the handler reads mEXMLData and strException on the
 * main thread before calling goToNextActivity. NetState watches connectivity changes, closes the
 * network dialogs and, when a check was skipped for lack of network, sends message 0 to start one.
 */
package com.vallanor.impay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.data.UpdateInfo;
import com.vallanor.impay.https.HttpsUtils;
import com.vallanor.impay.protocol.UpdateResponse;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.CryptoUtils;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.utils.StringUtil;
import com.vallanor.impay.xml.EpaymentXMLData;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.net.InetAddress;
import java.util.HashMap;

import org.json.simple.parser.ParseException;

public class ImPayActivity extends Activity {
    /**
     * Written by UpdateClientHandler and read by the handler on message 263; cleanValue is called
     * on it once a reply has been handled.
     */
    public EpaymentXMLData mEXMLData = null;

    private ConnectivityManager connectivityManager;
    private NetworkInfo info;
    private NetState receiver;
    // 消息接收变量
    Handler myUpdateMessageHandler;
    // 后台任务
    private Thread thread;
    private SharedPreferences mSettings;
    private HttpsUtils mHttpsUtil;
    TelephonyManager telMgr;
    private PayInfo payInfo;
    private final String strVersion = "";
    private final String strUrl = "";
    // 服务器连接异常消息
    private String strException = "";
    // 无网络连接对话框
    private Dialog wapDialog = null;
    private Dialog noNetworkDialog = null;
    private final boolean mIsTreadRunnable = true;

    // 判断线程运行状态
    private boolean mRunning = true;


    public ImPayActivity() {
        // The Handler is built while the activity is constructed on the main thread, so
        // handleMessage runs there and may show dialogs and start activities.
        myUpdateMessageHandler = new Handler() {
            // 重写消息处理函数
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Sent by NetState once a network is back after a skipped check; checkNetwork
                    // may show a dialog again and leave mRunning false.
                    case 0:
                        if (checkNetwork()) {
                            mRunning = true;
                            thread = new Thread(
                                    new UpdateClientHandler());
                            thread.start();
                        } else {
                            mRunning = false;
                        }
                        break;
                    // Result of the update thread. Only a reply with no exception message sets
                    // SETTING_ISCLIENTUPDATE. Every path ends in goToNextActivity, and update info
                    // is passed only when both the reply result and the parsed result code are
                    // 0000; for example, reply 0000 with parsed code 1001 still proceeds with
                    // null.
                    case 263:
                        Thread.currentThread().interrupt();
                        if ((null != mEXMLData) && (strException.equals(""))) {
                            mSettings.edit().putBoolean("SETTING_ISCLIENTUPDATE", true).commit();

                            // A reply without a result value proceeds without update info.
                            if (mEXMLData.getResultValue() == null) {
                                goToNextActivity(null);
                            } else if (mEXMLData.getResultValue().equals("0000")) {
                                // 更新检查成功，返回继续操作的消息
                                String jsonStr = mEXMLData.getJSONData();
                                UpdateResponse updateResponse = new UpdateResponse();
                                try {
                                    updateResponse.parseResponse(jsonStr);
                                    UpdateInfo updateInfo = updateResponse.getUpdateInfo();
                                    if (!StringUtil.isBlank(updateResponse.getResultCode())) {
                                        if (updateResponse.getResultCode().equals("0000")) { //如果result code 是0000 则需要提示更新
                                            goToNextActivity(updateInfo);
                                        } else {
                                            goToNextActivity(null);
                                        }

                                    } else {
                                        goToNextActivity(null);
                                    }
                                } catch (org.json.simple.parser.ParseException e) {
                                    e.printStackTrace();
                                    goToNextActivity(null);
                                }

                            } else {
                                goToNextActivity(null);
                            }
                            mEXMLData.cleanValue();
                        } else {
                            goToNextActivity(null);
                        }
                        break;
                }
            }
        };

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Mode 0 is Context.MODE_PRIVATE.
        mSettings = this.getSharedPreferences("SETTINGINFOS", 0);


        // The &cn campaign name parameter is attached to the app view hit sent through
        // EasyTracker.
        HashMap<String, String> campaignData = new HashMap<String, String>();
        campaignData.put("&cn", "juyinzhifu");
        MapBuilder paramMap = MapBuilder.createAppView();
        EasyTracker.getInstance(this).send(paramMap.setAll(campaignData).build());

        telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        // Runs on its own thread because InetAddress.getLocalHost can block on name resolution;
        // the stored text is the InetAddress string form, host name and address joined by a slash.
        new Thread() {
            public void run() {
                try {
                    InetAddress localMachine = InetAddress.getLocalHost();
                    if (localMachine != null) {
                        mSettings.edit().putString("ip_address", localMachine.toString()).commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.start();


        // Each launch records the device id as imei, resets isLogin to false and sets needFlush to
        // true.
        mSettings.edit().putString("imei", telMgr.getDeviceId()).putBoolean("isLogin", false).putBoolean("needFlush", true).commit();

        // Writes auto_detect back so the key is stored explicitly, true on a first run.
        boolean isAuto = mSettings.getBoolean("auto_detect", true);
        mSettings.edit().putBoolean("auto_detect", isAuto).commit();

        // Both dialogs start as unshown Dialog objects so NetState can call isShowing on them
        // before checkNetwork or isNetWorkStatus replaces them with shown alerts.
        wapDialog = new Dialog(this);
        noNetworkDialog = new Dialog(this);

        // Keeps device_type only if it already holds one of the three accepted values; anything
        // else, including 0 on a first run, becomes 0x2001.
        int type = mSettings.getInt("device_type", 0);
        if (type != 0x2001 && type != 0x2002 && type != 0x2004) {
            mSettings.edit().putInt("device_type", 0x2001).commit();
        }

        mHttpsUtil = HttpsUtils.getInstance();

        // The update thread posts payInfo with this action name, so it must be set before onStart
        // starts that thread.
        payInfo = new PayInfo();
        payInfo.setDoAction("ClientUpdate2");
        mSettings = this.getSharedPreferences("SETTINGINFOS", 0);
        payInfo.setIMEI(mSettings.getString("imei", ""));
        payInfo.setIPAddress(mSettings.getString("ip_address", ""));
        payInfo.setPhoneNum("");
        // Restores the transaction log counter saved under TRANS_LOG_NO, or 0 when none was saved.
        CryptoUtils.getInstance().setTransLogNo(
                mSettings.getLong("TRANS_LOG_NO", 0));

        receiver = new NetState();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(receiver, mFilter);
    }


    @Override
    protected void onStart() {
        // Each onStart begins a new update check when the network is usable and no check is
        // running yet; otherwise mRunning=false lets NetState restart it once connectivity returns.
        if (thread != null && thread.isAlive()) {
            // the running check goes on to the next screen
        } else if (checkNetwork()) {
            mRunning = true;
            thread = new Thread(new UpdateClientHandler());
            thread.start();
        } else {
            mRunning = false;
        }

        super.onStart();
    }


    @Override
    protected void onDestroy() {
        // Pairs with the registration at the end of onCreate.
        this.unregisterReceiver(receiver);
        super.onDestroy();
    }


    /**
     * Chooses the next screen from the launch counter preference: 0 or less goes to
     * IntroduceMainActivity and anything higher to MainMenuActivity, with a non-null info passed
     * as updateInfo. This screen finishes either way and the counter grows by one, so 0 becomes 1
     * and the next launch goes to the menu.
     */
    public void goToNextActivity(UpdateInfo info) {


        int launchCount = mSettings.getInt("isFirstLaunch3.2.3", 0);
        if (launchCount <= 0) {

            if (info == null) {
                Intent it = new Intent(this, IntroduceMainActivity.class);
                startActivity(it);
                this.finish();
            } else {
                Intent it = new Intent(this, IntroduceMainActivity.class);
                it.putExtra("updateInfo", info);
                startActivity(it);
                this.finish();
            }

        } else {
            if (info == null) {
                Intent it = new Intent(this, MainMenuActivity.class);

                startActivity(it);
                this.finish();
            } else {
                Intent it = new Intent(this, MainMenuActivity.class);
                it.putExtra("updateInfo", info);
                startActivity(it);
                this.finish();
            }
        }
        launchCount++;
        mSettings.edit().putInt("isFirstLaunch3.2.3", launchCount).commit();

    }


    // 当返回按键按下时处理是否退出程序
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen and ends the whole process with System.exit(0), which also
        // stops a running update thread.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            System.gc();
            System.exit(0);
        }
        return super.onKeyDown(keyCode, event);

    }

    // 检测网络连接是否正常
    public boolean checkNetwork() {
        boolean flag = false;
        // Usable means an available network that is Wi-Fi or is not on a ctwap mobile APN. A ctwap
        // connection shows a dialog leading to wireless settings and returns false; an unavailable
        // network has already shown isNetWorkStatus's own dialog.
        if (isNetWorkStatus()) {
            // For example, a mobile connection on an APN named ctnet gives false from isWIFI and
            // false from isCMWAP, so the network counts as usable.
            if (isWIFI() || !isCMWAP()) {
                flag = true;
            } else {
                AlertDialog.Builder wapDialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.hint_info)
                        .setMessage(R.string.msg_error_wap_used)
                        .setPositiveButton(R.string.button_confirm_btc,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        dialog.cancel();
                                        // The settings result is not read; when the user comes
                                        // back, onStart runs again and repeats the check.
                                        startActivityForResult(new Intent(
                                                        android.provider.Settings.ACTION_WIRELESS_SETTINGS),
                                                0);
                                    }
                                });
                wapDialog = wapDialogBuilder.show();
            }
        }

        return flag;
    }

    /**
     * 判断是否有网络连接
     */
    private boolean isNetWorkStatus() {
        boolean networkAvailable = false;
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as unavailable.
        if (manager.getActiveNetworkInfo() != null) {
            networkAvailable = manager.getActiveNetworkInfo().isAvailable();
        }
        if (!networkAvailable) {
            AlertDialog.Builder noNetworkDialogBuilder = new AlertDialog.Builder(this).setTitle(
                    "没有可用的网络").setMessage("是否对网络进行设置？");

            noNetworkDialogBuilder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    startActivityForResult(new Intent(
                                    android.provider.Settings.ACTION_WIRELESS_SETTINGS),
                            0);
                }
            }).setNeutralButton("否",

                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            dialog.cancel();
                            // Choosing "否" ends the process instead of waiting for a network.
                            finish();
                            System.exit(0);

                        }

                    });
            noNetworkDialog = noNetworkDialogBuilder.show();
        }
        return networkAvailable;
    }

    /**
     * 判断当前移动网络接入点是否为 CTWAP
     */
    private boolean isCMWAP() {
        ConnectivityManager conManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = conManager.getActiveNetworkInfo();
        boolean isCtwap = false;
        if (null != activeNetworkInfo && activeNetworkInfo.isAvailable()) {
            // The mobile connection's extra info holds the APN name, matched case-insensitively
            // against "ctwap".
            NetworkInfo info = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            String currentAPN = info == null ? null : info.getExtraInfo();

            if ((null == currentAPN) || (currentAPN == "")
                    || (currentAPN.toLowerCase().indexOf("ctwap") == -1)) {
                isCtwap = false;
            } else {
                isCtwap = true;
            }
        }
        return isCtwap;
    }

    /**
     * 判断是否是WIFI
     */
    private boolean isWIFI() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                // Only TYPE_WIFI returns true; mobile and every other type return false.
                int netType = info.getType();
                if (netType == ConnectivityManager.TYPE_WIFI) {
                    return true;
                } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * 网络状态监听类
     */
    private class NetState extends BroadcastReceiver {
        /**
         * On an available network it closes both dialogs and, only when the last check was skipped
         * (mRunning false), sends message 0 to retry. A lost network is only logged.
         */
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(
                    ConnectivityManager.CONNECTIVITY_ACTION)) {
                connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                info = connectivityManager.getActiveNetworkInfo();

                if (info != null && info.isAvailable()) {
                    String name = info.getTypeName();
                    LogUtil.printInfo("当前网络名称：" + name);
                    if (wapDialog.isShowing()) {
                        wapDialog.dismiss();
                    }
                    if (noNetworkDialog.isShowing()) {
                        noNetworkDialog.dismiss();
                    }
                    if (mRunning == false) {
                        myUpdateMessageHandler.sendEmptyMessage(0);
                    }
                } else {
                    LogUtil.printInfo("没有可用网络");
                }
            }
        }
    }

    /**
     * 实现应用更新检查线程
     */
    class UpdateClientHandler implements Runnable {
        public void run() {
            try {
                // The request starts two seconds after the thread does, so the launch screen moves
                // on no sooner than that.
                Thread.sleep(2 * 1000);
                // Cleared before each request so an earlier failure does not make the handler
                // ignore this reply.
                strException = "";
                mEXMLData = mHttpsUtil.HttpsPost(true, payInfo.getDoAction(), payInfo);

            } catch (Exception e) {
                // A non-empty message here makes the handler skip the reply and proceed without
                // update info.
                strException = mHttpsUtil.getExceptionMsg();
            }

            // 发送UI消息
            Message message = new Message();
            // 263 matches the case in myUpdateMessageHandler that reads the reply.
            message.what = 263;
            myUpdateMessageHandler.sendMessage(message);
        }

    }
}
