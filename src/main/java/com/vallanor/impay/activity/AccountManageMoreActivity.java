/*
 * Shows the account menu. Most registered rows either open another screen directly or set a
 * network action on payInfo and call startAction; handleResult then routes the reply by comparing
 * payInfo's current action name with those same strings. The "authFlag" setting is read again by
 * setAuthStatus on every onResume. It picks the text and color of the real-name status label and
 * decides which screen a tap on that row opens. The exit button works from raw touch events: a
 * press changes its look, and a release restores it and asks for confirmation before going back to
 * login.
 */
package com.vallanor.impay.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.base.Constants;
import com.vallanor.impay.protocol.MySwiperResponse;
import com.vallanor.impay.protocol.QueryUserInfoResponse;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.xml.EpaymentXMLData;

import org.json.simple.parser.ParseException;

public class AccountManageMoreActivity extends BaseActivity {

    /**
     * Real-name status code set only by setAuthStatus. It holds the parsed "authFlag" setting, or
     * 39321 when that text is not a number; the click branches and the status label both switch on
     * it.
     */
    private int authFlag;

    private Button btnSafeExit;

    private int id = 0;
    /**
     * Tapping this label takes the same branch as tapping the real-name row.
     */
    TextView fillResultTextView;

    /**
     * Status text for the real-name row. It keeps its previous value when authFlag matches no
     * branch in setAuthStatus, so 39321 on the first call leaves the label empty.
     */
    private String remark = "";

    View.OnClickListener clickListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_modify) {// 密码修改
                Intent intent = new Intent(AccountManageMoreActivity.this, ModifyPwdActivity.class);
                startActivity(intent);
            } else if (v.getId() == R.id.rl_fill_userInfo || v.getId() == R.id.tv_fill_result) {// 实名认证资料填写
                // Value 0 opens the info form in editable mode.
                if (authFlag == 0) {// 尚未填写实名资料
                    Intent intent = new Intent(AccountManageMoreActivity.this, FillUserInfoActivity.class);
                    intent.putExtra("readOnlyFlag", false);
                    startActivity(intent);
                } else if (1 == authFlag) {// 只读查看已填写资料
                    Intent intent = new Intent(AccountManageMoreActivity.this, FillUserInfoActivity.class);
                    intent.putExtra("readOnlyFlag", true);
                    startActivity(intent);
                } else if (2 == authFlag || 3 == authFlag || 4 == authFlag || 5 == authFlag
                        || 6 == authFlag || 7 == authFlag || 8 == authFlag) {
                    // Values 2 to 8 open the status screen, which receives the flag so it can show
                    // the matching state.
                    Intent intent = new Intent(AccountManageMoreActivity.this, ShowUserInfoActivity.class);
                    intent.putExtra("authFlag", authFlag);
                    startActivity(intent);
                } else if (authFlag == 39321) {
                    new AlertDialog.Builder(AccountManageMoreActivity.this)
                            .setTitle(R.string.app_name)
                            .setIcon(R.drawable.icon)
                            .setMessage("当前用户不可用，请联系客服:\n" + Constants.SERVICE_TEL)
                            .setNegativeButton(R.string.button_cancel, null)
                            .setPositiveButton("拨打客服电话",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        @SuppressLint("InlinedApi")
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {

                                            Uri uri = Uri.parse("tel:"
                                                    + Constants.SERVICE_TEL);
                                            // ACTION_DIAL opens the dialer with the number filled
                                            // in, without placing the call. This activity is then
                                            // finished.
                                            Intent intent = new Intent(
                                                    Intent.ACTION_DIAL,
                                                    uri);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }).show();
                }
            } else if (v.getId() == R.id.rl_my_swiper) {// 绑定刷卡器终端查询
                // The action name must match the string tested in handleResult, or the reply is
                // ignored there.
                payInfo.setDoAction("QueryBindTerminalAndCard");
                // The phone number comes from BINDPHONENUM; when it is not stored, an empty string
                // is sent.
                AddHashMap("mobileNo", mSettings.getString("BINDPHONENUM", ""));
                startAction(getResources().getString(R.string.msg_wait_to_load), true);
            } else if (v.getId() == R.id.btn_safe_exit) {
            } else if (v.getId() == R.id.rl_prepaid_card_manage) {// 预付卡管理
                Intent intent = new Intent(AccountManageMoreActivity.this, CardInfoListActivity.class);
                startActivity(intent);
            } else if (v.getId() == R.id.rl_my_drawing_act) {// 绑定银行卡查询(提现)
                // The same card type, index and count values are set on payInfo and also added as
                // request parameters in the lines below.
                payInfo.setDoAction("GetBankCardList2");
                payInfo.setCardType("01");
                payInfo.setCardIdx("00");
                payInfo.setCardNum("20");
                AddHashMap("mobileNo", payInfo.getPhoneNum());
                AddHashMap("bindType", "01");
                AddHashMap("cardIdx", "00");
                AddHashMap("cardNum", "20");
                // isRunning is reset right before this query only; the other request branch leaves
                // it as it is.
                isRunning = false;
                startAction(getResources().getString(R.string.msg_wait_to_query), true);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_manage_more);
        initTitle(R.string.title_me);
        initNetwork();
        findViewById(R.id.rl_modify).setOnClickListener(clickListener);
        findViewById(R.id.rl_my_swiper).setOnClickListener(clickListener);
        findViewById(R.id.rl_prepaid_card_manage).setOnClickListener(clickListener);
        findViewById(R.id.rl_my_drawing_act).setOnClickListener(clickListener);
        fillResultTextView = (TextView) findViewById(R.id.tv_fill_result);
        fillResultTextView.setOnClickListener(clickListener);
        findViewById(R.id.rl_fill_userInfo).setOnClickListener(clickListener);
        // This call must come after fillResultTextView is assigned, because setAuthStatus writes
        // to that view.
        setAuthStatus();

        btnSafeExit = (Button) findViewById(R.id.btn_safe_exit);
        // A touch listener is used instead of the shared click listener. Because it returns true
        // for every event, the button never receives a click, and the dialog opens on any
        // ACTION_UP, even one after the finger slid off.
        btnSafeExit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Pressed look: white text on the pressed background.
                    btnSafeExit.setTextColor(getResources().getColor(R.color.WHITE));
                    btnSafeExit.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_safe_exit_a));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The released look is restored before the confirmation dialog is shown.
                    btnSafeExit.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    btnSafeExit.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_safe_exit));

                    new AlertDialog.Builder(AccountManageMoreActivity.this)
                            .setTitle(R.string.app_name)
                            .setIcon(R.drawable.icon)
                            .setMessage(R.string.hint_logout)
                            .setNegativeButton(R.string.button_cancel, null)
                            .setPositiveButton(R.string.button_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        @SuppressLint("InlinedApi")
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            Intent intent = new Intent(AccountManageMoreActivity.this,
                                                    LoginActivity.class);
                                            // Both flags are written before LoginActivity starts.
                                            // The second key is "USERMUGSHOT" followed by the
                                            // stored bound phone number, or just "USERMUGSHOT"
                                            // when none is stored.
                                            mSettings.edit().putBoolean("needFlush", true).commit();//设置标志，需要显示刷新卡列表
                                            mSettings.edit().putBoolean("USERMUGSHOT"+mSettings.getString("BINDPHONENUM", ""), true).commit();//设置标志，需要显示刷新头像
                                            startActivity(intent);

                                            //登出到登陆页面，需finish，否则返回键可返回此页面
                                            finish();
                                        }
                                    }).show();
                }

                return true;
            }
        });
    }


    @Override
    protected void onResume() {

        // The status is refreshed before super.onResume, so changes saved while another screen was
        // open, such as a new authFlag, show when the user returns.
        setAuthStatus();
        super.onResume();
    }


    public void setAuthStatus() {
        try {
            // A missing setting defaults to "0", which gives authFlag 0. Non-numeric text such as
            // "abc" throws NumberFormatException, which is caught and turned into 39321.
            authFlag = Integer.parseInt(mSettings.getString("authFlag", "0"));
        } catch (Exception e) {
            e.printStackTrace();
            authFlag = 39321;
        }

        if (authFlag == 0) {
            remark = "请完成实名认证";
            fillResultTextView.setTextColor(Color.rgb(255, 0, 0));
        } else if (authFlag == 1) {
            remark = "请完成实名认证";
            fillResultTextView.setTextColor(Color.rgb(255, 0, 0));
        } else if (authFlag == 2 || authFlag == 5||authFlag == 6) {
            remark = "正在审核...";
            fillResultTextView.setTextColor(Color.rgb(0, 0, 255));
        } else if (3 == authFlag || 8 == authFlag) {
            remark = "审核通过";
            fillResultTextView.setTextColor(Color.rgb(0, 0, 255));
        } else if (4 == authFlag||7==authFlag) {
            remark = "审核失败";
            fillResultTextView.setTextColor(Color.rgb(255, 0, 0));
        }

        // The text is set even when no branch matched, which shows the remark left from earlier.
        fillResultTextView.setText(remark);
    }

    /**
     * 处理联网结果
     *
     * @param xmlData 联网返回的数据
     */
    @Override
    protected void handleResult(EpaymentXMLData xmlData) {

        // The branch is chosen by the action last set on payInfo. The first two branches read the
        // JSON from mEXMLData, and the third reads it from the xmlData parameter.
        if (payInfo.getDoAction().equals("UserInfoQuery")) {

            String jsonStr = mEXMLData.getJSONData(); // 获取到json字符串
            LogUtil.printInfo(jsonStr);
            QueryUserInfoResponse queryUserResponse = new QueryUserInfoResponse();
            try {
                queryUserResponse.parseResponse(jsonStr);

                // The new authFlag and remark are saved to settings, where setAuthStatus reads
                // them on the next onResume. The label itself is not updated here.
                remark = queryUserResponse.getUserInfo().getRemark();
                mSettings.edit().putString("authFlag", queryUserResponse.getUserInfo().getAuthFlag()).
                        putString("reMark", queryUserResponse.getUserInfo().getRemark()).commit();
            } catch (ParseException e1) {
                // A parse failure is only printed, and the settings keep their old values.
                e1.printStackTrace();
            }
        } else if (payInfo.getDoAction().equals("QueryBindTerminalAndCard")) {// 绑定刷卡器终端查询

            String jsonStr = mEXMLData.getJSONData(); // 获取到json字符串
            LogUtil.printInfo(jsonStr);
            MySwiperResponse swiperResponse = new MySwiperResponse();
            try {
                swiperResponse.parseResponse(jsonStr);
            } catch (ParseException e1) {
                e1.printStackTrace();
                // A parse failure shows a toast and returns without opening the terminal list.
                Toast.makeText(this, "服务器响应异常", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, MyswiperListActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("mswiperlist", swiperResponse.getMySwiperList());
            intent.putExtras(mBundle);
            startActivity(intent);

        } else if (payInfo.getDoAction().equals("GetBankCardList2")) {// 我的银行卡信息提现

            Intent intent = new Intent(this, RecvBankListActivity.class);
            // realName and cashAmt are forwarded from the intent that opened this activity, and
            // they are null when it did not carry them.
            intent.putExtra("realName", getIntent().getStringExtra("realName"));
            intent.putExtra("cashAmt", getIntent().getStringExtra("cashAmt"));
            intent.putExtra("bankInfo", xmlData.getJSONData());
            intent.putExtra("bindType", "01");

            intent.putExtra("itemFailure", true);

            // The bank list is started for a result with request code 0.
            startActivityForResult(intent, 0);
        }
    }

}
