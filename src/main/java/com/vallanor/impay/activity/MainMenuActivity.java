/*
 * Hosts the home, account and "more" fragments in one container and switches between them by
 * hiding and showing, sending the user to LoginActivity (request code 0) before the account or
 * "more" tab opens while logged out. The header shows login state, a welcome line with the
 * new-notice count taken from cached notice JSON, and a rounded portrait. Background threads post
 * GetBankList and GetUserMugshot requests through HttpsUtils and hand replies to myMessageHandler,
 * which caches them in mSettings; a third thread fetches user guide data. The static tab and
 * currTab indexes, the isRunning flag and the isLogin, BINDPHONENUM and "USERMUGSHOT" plus phone
 * preference keys tie these paths together.
 */
package com.vallanor.impay.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.base.Constants;
import com.vallanor.impay.data.NoticeInfo;
import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.data.UpdateInfo;
import com.vallanor.impay.https.HttpsUtils;
import com.vallanor.impay.protocol.IntroduceResponse;
import com.vallanor.impay.protocol.MugshotResponse;
import com.vallanor.impay.protocol.NoticeResponse;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.Base64Utils;
import com.vallanor.impay.utils.CryptoUtils;
import com.vallanor.impay.utils.DataSaveTool;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.utils.ToolsUtil;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.parser.ParseException;

/**
 * EPAY主界面
 *
 */
public class MainMenuActivity extends BaseActivity {

    /**
     * Tab the user last asked for, recorded before any login check so onActivityResult can open it
     * once login succeeds; static, so it is shared by every instance of the activity.
     */
    private static int tab = 0;
    /**
     * Index of the fragment now visible; showTab hides fragments.get(currTab) first, so this must
     * always match what is on screen.
     */
    public static int currTab = 0;
    private ImageView ivV;
    private ImageView imgMessageNumber;

    /**
     * The fragment list starts empty and is filled with three entries in onCreate before the first
     * showTab call, which indexes into it.
     */
    public MainMenuActivity() {
        isLogin = false;
        mHttpsUtil = null;
        mEXMLData = null;
        strException = "";
        introList = null;
        fragments = new ArrayList<>();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login screen's request code 0 with returned data refreshes login state from
        // preferences; for example, tab 1 after a successful login opens the account fragment, and
        // a failed login falls back to tab 0.
        if (data != null && requestCode == 0) {
            // 登陆成功刷新界面
            isLogin = mSettings.getBoolean("isLogin", false);
            if (isLogin) {
                showTab(tab);
            } else {
                showTab(0);
            }
            updateMessage();
        } else if (requestCode != 0) {
            // Backing out of the login screen leaves the home tab that onRestart chose.
            showTab(tab);
        }
        // The base class is called last, after the tab and header are already updated.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 修改消息中心
     */
    private void updateMessage() {
        // The notice count is read from JSON cached in preferences under "notice" plus the bound
        // phone number, and no network request is made here.
        String bindPhoneNum;
        if (isLogin) {
            bindPhoneNum = mSettings.getString("BINDPHONENUM", "");
            int newNoticeCount = 0;
            String response = mSettings.getString("notice" + bindPhoneNum, "");
            if (!StringUtils.isBlank(response)) {
                NoticeResponse mNoticeResponse = new NoticeResponse();
                try {
                    mNoticeResponse.parseResponse(response);
                    // noticeNum is a field, so when the cache is blank or fails to parse it keeps
                    // the value from the previous call and only the log line shows it.
                    noticeNum = mNoticeResponse.getList().size();
                    for (int i = 0; i < noticeNum; i++) {
                        // Notices with tag 1 count as new; for tags 1, 0, 1 the badge shows 2
                        // while noticeNum is 3.
                        if (((NoticeInfo) mNoticeResponse.getList().get(i)).getTag() == 1) {
                            newNoticeCount++;// 遍历获取是否存在新通知
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            LogUtil.printInfo(Integer.toString(noticeNum));
            nav_message_num.setText("" + newNoticeCount);
            imgMessageNumber.setImageResource(R.drawable.notice_alert1);
            imgMessageNumber.setClickable(true);
            // With no bound phone number the welcome text gets an empty string in the first
            // placeholder.
            if (StringUtils.isBlank(bindPhoneNum)) {
                tv_info.setText(MessageFormat.format(getResources().getString(R.string.text_welcome_back),
                        "", Integer.toString(newNoticeCount)));
            } else {
                // The welcome text shows the last four characters of the phone number, so
                // "13800001234" yields "1234"; the stored number must have at least four
                // characters or substring throws.
                tv_info.setText(MessageFormat.format(getResources().getString(R.string.text_welcome_back),
                        bindPhoneNum.substring(bindPhoneNum.length() - 4, bindPhoneNum.length()), Integer.toString(newNoticeCount)));
            }
        } else {
            // When logged out the badge resets to zero and the notice icon stops taking clicks, so
            // NoticeManageActivity can only be opened after login.
            nav_message_num.setText("0");
            imgMessageNumber.setImageResource(R.drawable.notice_alert0);
            imgMessageNumber.setClickable(false);
        }

    }

    /**
     * Nothing is written to outState and super is not called, so the framework's own view and
     * fragment state is not saved through this method.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    private AlertDialog.Builder builder;
    private RelativeLayout rlnav;
    private TextView btn_login;
    private TextView tv_info;
    private TextView tv_user_login;
    private TextView welcome_use;
    private TextView tv_user_login_mobile;
    private ImageView nav_img_main;
    private TextView nav_message_num;

    /**
     * Set by upDateClient before the dialog is shown and read by the dialog's confirm button.
     */
    private String strUrl = "";
    private final String strMsg = "";
    private boolean isLogin = false;

    /**
     * The order matters: networking is set up before any request, the three fragments are added
     * before showTab(0) reads the list, and rlnav is found before showTab changes its visibility.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Log.i(getLocalClassName(), "dip:" + metrics.density);
        initNetwork();
        mHttpsUtil = HttpsUtils.getInstance();
        upDateClient();
        fragments.add(new HomeActivity());
        fragments.add(new AccountManageActivity());
        fragments.add(new MoreActivityFragment());
        findViewById(R.id.ll_home).setOnClickListener(onClickListener);
        findViewById(R.id.ll_account).setOnClickListener(onClickListener);
        findViewById(R.id.ll_more).setOnClickListener(onClickListener);

        rlnav = (RelativeLayout) findViewById(R.id.rlnav);
        btn_login = (TextView) findViewById(R.id.tv_user_login);// 登陆 未登陆
        btn_login.setOnClickListener(onClickListener);
        tv_info = (TextView) findViewById(R.id.tv_info);// 未登陆时文字描述
        tv_user_login = (TextView) findViewById(R.id.tv_user_login);
        tv_user_login.setOnClickListener(onClickListener);
        nav_message_num = (TextView) findViewById(R.id.nav_message_num);
        nav_message_num.setOnClickListener(onClickListener);
        welcome_use = (TextView) findViewById(R.id.welcome_use);
        tv_user_login_mobile = (TextView) findViewById(R.id.tv_user_login_mobile);
        nav_img_main = (ImageView) this.findViewById(R.id.nav_img_main);
        imgMessageNumber = (ImageView) findViewById(R.id.img_message_num);
        imgMessageNumber.setOnClickListener(onClickListener);
        showTab(0);
        // 初始化认证Flag
        ivV = (ImageView) findViewById(R.id.iv_v);
        // Runs on its own thread; the cached "intro" JSON below is parsed straight away, without
        // waiting for that thread.
        getUserInstruction();
        if (!StringUtils.isBlank(mSettings.getString("intro", ""))) {
            IntroduceResponse mIntroduceResponse = new IntroduceResponse();
            try {
                mIntroduceResponse.parseResponse(mSettings.getString("intro", ""));
                introList = mIntroduceResponse.getList();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Starts a network request only when no bank list is cached yet.
        getBanklist();// 交易限额缓存银行列表
    }

    private void upDateClient() {
        // 接收客户端升级消息
        UpdateInfo mBean = (UpdateInfo) getIntent().getSerializableExtra("updateInfo");
        if (mBean != null) {
            if (!StringUtils.isBlank(mBean.getUpdateUrl())) {
                Log.i("UpdateInfo", mBean.getVersion());
                Log.i("UpdateInfo", mBean.getUpdateUrl());
                final ArrayList<String> mList = mBean.getUpdateContent();
                String list = "";
                // Each content line is prefixed with a newline, so ["A", "B"] becomes "\nA\nB" and
                // the mandatory message puts "A" on its own line after the version.
                for (int i = 0; i < mList.size(); i++) {
                    list = list + "\n" + mList.get(i).toString();
                }
                // A mandatory update gives no cancel button and cannot be dismissed, so the only
                // way out is confirm, which opens the URL in a viewer and finishes this activity.
                if (mBean.getMustUpdate()) {
                    strUrl = mBean.getUpdateUrl();
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("提示信息");
                    builder.setMessage("检查到新版本:V" + mBean.getVersion() + list + "\n\n是否立即更新？");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse(strUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            MainMenuActivity.this.finish();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    // An optional update adds a cancel button whose listener does nothing except
                    // let the dialog close.
                    strUrl = mBean.getUpdateUrl();
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("提示信息");
                    builder.setMessage("检查到新版本:V" + mBean.getVersion() + "\n" + list + "\n\n是否立即更新？");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse(strUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            MainMenuActivity.this.finish();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    /**
     * 查询头像的方法
     */
    private void queryPortrait() {
        // Fills a request with device data and the bound phone number; the request is only sent
        // when the portrait must be refreshed.
        PayInfo payInfo = new PayInfo();
        mSettings = this.getSharedPreferences("SETTINGINFOS", 0);
        payInfo.setIMEI(mSettings.getString("imei", ""));
        payInfo.setIPAddress(mSettings.getString("ip_address", ""));
        payInfo.setPhoneNum(mSettings.getString("BINDPHONENUM", ""));
        mSettings = this.getSharedPreferences("SETTINGINFOS", 0);
        // Logged-out users get no portrait request, and the image view is left as it is.
        if (mSettings.getBoolean("isLogin", false)) {// 判断是否登录
            // 按绑定手机号读取本地头像
            Bitmap bp = ToolsUtil.getBitmapByPath(mSettings.getString("BINDPHONENUM", ""));
            // The "USERMUGSHOT" plus phone flag defaults to true, meaning a refresh is needed;
            // saveUserMugshot sets it to false, and onDestroy and the exit path set it back to
            // true. When no local file exists but the flag is false, neither branch runs and the
            // image view is left unchanged.
            if (bp != null && !mSettings.getBoolean("USERMUGSHOT" + (mSettings.getString("BINDPHONENUM", "")), true)) {// 本地头像存在且无需刷新时不再请求
                nav_img_main.setImageBitmap(ToolsUtil.getRoundedCornerBitmap(bp));
            } else if (mSettings.getBoolean("USERMUGSHOT" + (mSettings.getString("BINDPHONENUM", "")), true)) {// 否则请求用户头像
                LogUtil.printInfo("main  queryPortrait");
                LogUtil.printInfo("=============================main  queryPortrait" + mSettings.getBoolean("USERMUGSHOT" + (mSettings.getString("BINDPHONENUM", "")), true));
                // Shows the default portrait while the request is in flight.
                nav_img_main.setImageBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.account_user_pic)).getBitmap());
                payInfo.setDoAction("GetUserMugshot");
                // isRunning must be true before the thread starts, or actionThread1 drops its
                // reply.
                isRunning = true;
                ArrayList<HashMap<String, Object>> list = new ArrayList<>();
                AddHashMap(list, "mobileNo", mSettings.getString("BINDPHONENUM", ""));
                payInfo.setParam(list);
                Thread actionThread = new Thread(new actionThread1(payInfo));
                actionThread.start();
            }
        }
    }

    /**
     * Listeners
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        // Reassigned on every click to a LoginActivity intent, which the account and "more" cases
        // launch when not logged in.
        Intent intent = null;

        @Override
        public void onClick(View v) {
            intent = new Intent(getApplicationContext(), LoginActivity.class);
            switch (v.getId()) {
                case R.id.tv_user_login: // 登陆按钮
                    Intent it = new Intent(MainMenuActivity.this, LoginActivity.class);
                    // Request code 0 routes the result to the refresh branch in onActivityResult.
                    startActivityForResult(it, 0);
                    break;
                case R.id.img_message_num:
                    // 启动消息管理Activity
                    Intent noticeIntent = new Intent(MainMenuActivity.this, NoticeManageActivity.class);
                    startActivity(noticeIntent);
                    break;
                case R.id.ll_home: // 首页
                    // tab is set even for home, so a later login result reopens whichever tab was
                    // last chosen.
                    tab = 0;
                    showTab(0);
                    break;
                case R.id.ll_account: // 账户管理
                    tab = 1;
                    // Login state is read from preferences at click time rather than from the
                    // isLogin field, which is only refreshed in the lifecycle methods.
                    if (!mSettings.getBoolean("isLogin", false)) {
                        startActivityForResult(intent, 0);
                    } else {
                        showTab(1);
                    }
                    break;
                case R.id.ll_more: // 更多
                    tab = 2;
                    if (!mSettings.getBoolean("isLogin", false)) {
                        startActivityForResult(intent, 0);
                    } else {
                        showTab(2);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private static final int bankInfoWhat = 858;

    /**
     * Fragments are added once to R.id.tabcontent and afterwards only hidden and shown, so each
     * keeps its views between switches; idx must be 0 to 2, since fragments.get throws for any
     * other index.
     */
    private void showTab(int idx) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = fragments.get(idx);
        ft.hide(fragments.get(currTab));

        if (fragment.isAdded()) {
            ft.show(fragment);
        } else {
            ft.add(R.id.tabcontent, fragment);
            ft.show(fragment);
        }
        ft.addToBackStack(null);
        // Commits even after state may have been saved, which lets this method be called from
        // onActivityResult and onRestart.
        ft.commitAllowingStateLoss();
        currTab = idx;

        // Only the home tab shows the rlnav header; exactly one tab icon is enabled to mark the
        // selection, and img_card is disabled in every branch.
        if (idx == 0) {
            rlnav.setVisibility(View.VISIBLE);
            findViewById(R.id.img_home).setEnabled(true);
            findViewById(R.id.img_account).setEnabled(false);
            findViewById(R.id.img_card).setEnabled(false);
            findViewById(R.id.img_more).setEnabled(false);
        } else if (idx == 1) {
            rlnav.setVisibility(View.GONE);
            findViewById(R.id.img_home).setEnabled(false);
            findViewById(R.id.img_account).setEnabled(true);
            findViewById(R.id.img_card).setEnabled(false);
            findViewById(R.id.img_more).setEnabled(false);
        } else {
            rlnav.setVisibility(View.GONE);
            findViewById(R.id.img_home).setEnabled(false);
            findViewById(R.id.img_account).setEnabled(false);
            findViewById(R.id.img_card).setEnabled(false);
            findViewById(R.id.img_more).setEnabled(true);
        }
    }

    @Override
    protected void onRestart() {
        // A user who logged out elsewhere is put back on the home tab, since the other two tabs
        // need a login.
        isLogin = mSettings.getBoolean("isLogin", false);
        if (isLogin) {
            // The iv_v image is shown only when the stored authFlag is "5"; this code never hides
            // it again.
            if (mSettings.getString("authFlag", "").equals("5")) {
                ivV.setVisibility(View.VISIBLE);
            }
        } else {
            showTab(0);
        }
        updateMessage();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 查看当前用户是否登录
        isLogin = mSettings.getBoolean("isLogin", false);
        // The welcome line uses the stored real name, falling back to the default welcome string
        // when none is saved.
        if (isLogin) {
            welcome_use.setText(" " + mSettings.getString("realName", getString(R.string.welcome_use_rennemex)));

            tv_user_login.setVisibility(View.GONE);
            tv_user_login_mobile.setVisibility(View.VISIBLE);
            tv_user_login_mobile.setText(mSettings.getString("BINDPHONENUM", ""));

            imgMessageNumber.setClickable(true);
        } else {
            welcome_use.setText(getString(R.string.welcome_use_rennemex));
            tv_user_login.setVisibility(View.VISIBLE);
            tv_user_login_mobile.setVisibility(View.GONE);
            imgMessageNumber.setClickable(false);
        }
        // Runs on every resume, so a portrait cleared for refresh is requested again whenever the
        // screen returns.
        queryPortrait();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    protected void onPause() {
        System.gc();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Marks cached data for refresh and the portrait for reload on the next start, and clears
        // isRunning so request threads still running do not post replies.
        mSettings.edit().putBoolean("needFlush", true).commit();
        mSettings.edit().putBoolean("USERMUGSHOT" + (mSettings.getString("BINDPHONENUM", "")), true).commit();
        isRunning = false;
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 监听退出键
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back press handling: exitTime starts at 0, so the first press always shows the
            // toast; a press at 10000 ms followed by one at 11500 ms exits, while one at 12500 ms
            // only shows the toast again.
            if (System.currentTimeMillis() - exitTime > 2000) {
                Toast.makeText(getApplicationContext(), R.string.text_confirm_exit,
                        Toast.LENGTH_LONG).show();
                exitTime = System.currentTimeMillis();

            } else {
                // The same flags as onDestroy are written before System.exit, which ends the
                // process and may keep onDestroy from running.
                mSettings.edit().putBoolean("needFlush", true).commit();
                mSettings.edit().putBoolean("USERMUGSHOT" + (mSettings.getString("BINDPHONENUM", "")), true).commit();
                finish();
                System.exit(0);
            }
            // Back is always consumed, so the base class never gets it.
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private Bitmap byteArrayToImage(byte[] byteArrayIn) {
        // decodeByteArray returns null for bytes that are not an image, and that null is passed on
        // to the caller.
        Bitmap bitmapImageOut = BitmapFactory.decodeByteArray(byteArrayIn, 0,
                byteArrayIn.length, null);
        if (bitmapImageOut == null) {
            bitmapImageOut = null;
        }
        return bitmapImageOut;
    }

    private void getBanklist() {
        PayInfo payInfo = new PayInfo();
        mSettings = this.getSharedPreferences("SETTINGINFOS", 0);
        payInfo.setIMEI(mSettings.getString("imei", ""));
        payInfo.setIPAddress(mSettings.getString("ip_address", ""));
        payInfo.setPhoneNum("");
        // An empty cached string means no list has been stored; the handler stores one only after
        // a successful reply.
        if (mSettings.getString(Constants.bankHeadListString, "").equals("")) {
            payInfo.setDoAction("GetBankList");
            ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            list.clear();
            isRunning = true;
            payInfo.setParam(list);
            Thread actionThread = new Thread(new actionThread1(payInfo));
            actionThread.start();
        }
    }

    /**
     * 获取用户指南数据
     */
    private void getUserInstruction() {
        // Runs entirely on a background thread, and DataSaveTool receives the preferences to store
        // the result; any exception is printed and dropped.
        new Thread() {
            public void run() {
                super.run();
                PayInfo payInfo = new PayInfo();
                mSettings = MainMenuActivity.this.getSharedPreferences(
                        "SETTINGINFOS", 0);
                payInfo.setIMEI(mSettings.getString("imei", ""));
                payInfo.setIPAddress(mSettings.getString("ip_address", ""));
                payInfo.setPhoneNum("");
                // The transaction log number is loaded from preferences into CryptoUtils before
                // the request is built.
                CryptoUtils.getInstance().setTransLogNo(mSettings.getLong("TRANS_LOG_NO", 0));
                payInfo.setDoAction("GetUserInstruction2");
                if (StringUtils.isBlank(mSettings
                        .getString("introduce_code", ""))) {
                    mSettings.edit().putString("introduce_code", "0.0.0.0")
                            .commit();
                }
                ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                AddHashMap(list, "mobileNo", mSettings.getString("BINDPHONENUM", ""));
                AddHashMap(list, "instrVersion", mSettings.getString("introduce_code", ""));
                payInfo.setParam(list);
                try {
                    DataSaveTool dataSaveTool = new DataSaveTool();
                    dataSaveTool.saveUserInstrotion(mEXMLData, payInfo, mSettings);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /* 开启线程进行网络请求 */
    class actionThread1 implements Runnable {
        /**
         * Holds the request built by getBanklist or queryPortrait; the action name chooses both
         * the server call and the message code.
         */
        PayInfo payInfo;

        public actionThread1(PayInfo payInfo) {
            this.payInfo = payInfo;
        }

        @Override
        public void run() {
            // strException is cleared before each attempt and set only when HttpsPost throws, so
            // an empty value means the call returned.
            strException = "";
            EpaymentXMLData reply = null;
            try {
                mHttpsUtil = HttpsUtils.getInstance();
                reply = mHttpsUtil.HttpsPost(true, payInfo.getDoAction(), payInfo);
            } catch (Exception e) {
                // On failure, the error text comes from HttpsUtils and the message carries no
                // reply.
                strException = mHttpsUtil.getExceptionMsg();
                e.printStackTrace();
            }
            // The reply is dropped once isRunning is false, for example after onDestroy.
            if (isRunning) {
                Message m = new Message();
                // Message.what defaults to 0, so any action other than these two is handled as a
                // bank list reply.
                if (payInfo.getDoAction().equals("GetBankList")) {
                    m.what = 0;
                }
                if (payInfo.getDoAction().equals("GetUserMugshot")) {
                    m.what = 1;
                }
                // Each reply travels in its own message, as the bank list and portrait requests
                // run at the same time.
                m.obj = reply;
                myMessageHandler.sendMessage(m);
            }
        }
    }

    /**
     * Created on the main thread, so handleMessage runs there and can touch views and preferences.
     */
    Handler myMessageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        // A failed request posts a null reply; getResultValue then throws, and the
                        // catch swallows it, so nothing is cached.
                        mEXMLData = (EpaymentXMLData) msg.obj;
                        // Only a result value of "0000" with non-empty JSON gets cached.
                        if (mEXMLData.getResultValue().equals("0000") && !"".equals(mEXMLData.getJSONData())) {
                            // 缓存成功标记
                            isRunning = false;
                            mSettings.edit().putString(Constants.bankHeadListString, mEXMLData.getJSONData()).commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        mEXMLData = (EpaymentXMLData) msg.obj;
                        // A successful portrait reply is decoded, saved and shown by
                        // saveUserMugshot on this thread.
                        if (mEXMLData.getResultValue().equals("0000") && !"".equals(mEXMLData.getJSONData())) {
                            // 缓存成功标记
                            isRunning = false;
                            saveUserMugshot(mEXMLData);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 0x0107:
                    Thread.currentThread().interrupt();
                    // When a reply exists and no exception text was recorded, a toast appears only
                    // if the result value is null; otherwise the recorded exception text is shown.
                    if (isRunning) {
                        isRunning = false;
                        if (mEXMLData != null && strException.equals("")) {
                            if (mEXMLData.getResultValue() == null) {
                                Toast.makeText(MainMenuActivity.this, getResources().getString(R.string.msg_error_net_no_response),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(MainMenuActivity.this,
                                    strException, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Returning here skips super.handleMessage for this message.
                        return;
                    }
                    break;

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Turns the portrait JSON into a URL-decoded Base64 string, saves it to a file keyed by phone
     * number, decodes it to bytes and shows it rounded; a parse failure leaves getData null and
     * skips all of this.
     */
    private void saveUserMugshot(EpaymentXMLData mEXMLData) {
        String getData = "";
        MugshotResponse mugshotResponse = new MugshotResponse();
        try {
            getData = mugshotResponse.parseData(mEXMLData.getJSONData());
        } catch (Exception e) {
            e.printStackTrace();
            getData = null;
        }
        if (getData != null) {
            try {
                getData = URLDecoder.decode(getData);
                ToolsUtil.saveImg(mSettings.getString("BINDPHONENUM", " "), getData, true);
                mContent = Base64Utils.decode(getData);
                // Setting the flag to false lets queryPortrait use the saved file instead of
                // requesting it again.
                mSettings.edit().putBoolean("USERMUGSHOT" + (mSettings.getString("BINDPHONENUM", "")), false).commit();
                Bitmap img_header_bp = byteArrayToImage(mContent);
                nav_img_main.setImageBitmap(ToolsUtil.getRoundedCornerBitmap(img_header_bp));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Count of notices from the last successful parse, kept between updateMessage calls.
     */
    private int noticeNum = 0;
    /**
     * Fragment chosen by handleResult to receive a reply.
     */
    private int fragmentTab = 0;
    private long exitTime = 0;
    private byte[] mContent = null;
    private RadioButton rdbtn_device;
    /**
     * True while a request thread may post its reply; set before each thread starts and cleared on
     * the first successful reply or on destroy.
     */
    public boolean isRunning = false;

    public List<Fragment> fragments; // 保存每个Tab对应的Fragment

    private HttpsUtils mHttpsUtil;
    public EpaymentXMLData mEXMLData;

    public String strException;
    public ArrayList<NoticeInfo> introList;

    private BroadcastReceiver headsetPlugReceiver;

    /**
     * Routes a reply to a fragment: replies to the RenneMexAcctEnquiry action always go to the
     * account fragment at index 1, and any other reply goes to the current tab. payInfo here is
     * the inherited field, not an actionThread1 request.
     */
    @Override
    protected void handleResult(EpaymentXMLData mEXMLDataTime) {

        // 通知对应的fragment进行数据更新
        if (payInfo.getDoAction().equals("RenneMexAcctEnquiry")) {
            fragmentTab = 1;
        } else {
            fragmentTab = currTab;
        }
        if (fragmentTab == 0) {
            ((HomeActivity) fragments.get(fragmentTab)).getData(mEXMLDataTime);
        } else if (fragmentTab == 1) {
            ((AccountManageActivity) fragments.get(fragmentTab)).getData(mEXMLDataTime);
        } else if (fragmentTab == 2) {
            ((MoreActivityFragment) fragments.get(fragmentTab)).getData(mEXMLDataTime);
        }

    }

    @Override
    public void onError(EpaymentXMLData mEXMLDataTime, String strCode, String errorMsg) {
        // After the base handling, a failed RenneMexAcctEnquiry sets needFlush so the account data
        // is fetched again.
        super.onError(mEXMLDataTime, strCode, errorMsg);
        if (payInfo.getDoAction().equals("RenneMexAcctEnquiry"))
            mSettings.edit().putBoolean("needFlush", true).commit();

    }

}
