/*
 * Shows one of three dialogs chosen from the launch extras. When "Negative" is true, an optional
 * update prompt opens UpdateUrl on OK and closes on cancel. Otherwise, when "UpdateNeed" is true,
 * a forced update prompt that cannot be dismissed offers only OK, which opens the URL. In every
 * other case a plain message closes on OK. Every button ends the activity with finish.
 */
package com.vallanor.impay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.vallanor.impay.ui.juyinzhifu.R;

public class AlertActivity extends Activity {
    private String strUrl = "";
    private String strMsg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert);

        Bundle bundle = getIntent().getExtras();
        // The message is read once and used by all three dialogs.
        strMsg = bundle.getString("Message");

        // "Negative" is checked first, so when both flags are true the optional prompt is shown
        // instead of the forced one.
        if (bundle.getBoolean("Negative")) {
            strUrl = bundle.getString("UpdateUrl");
            new AlertDialog.Builder(this)
                    .setTitle("提示信息")
                    .setMessage(strMsg)
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The URL is opened with ACTION_VIEW, so whichever app handles
                                    // that URI, such as a browser for an http link, takes over
                                    // before this activity finishes.
                                    Uri uri = Uri.parse(strUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            uri);
                                    startActivity(intent);
                                    finish();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    // Cancel only closes this screen; no URL is opened.
                    finish();
                }
            }).show();
        } else {
            //强制更新
            if (bundle.getBoolean("UpdateNeed")) {
                strUrl = bundle.getString("UpdateUrl");
                // setCancelable(false) keeps the back key and outside touches from dismissing this
                // dialog, so OK is the only way out.
                new AlertDialog.Builder(this)
                        .setTitle("提示信息")
                        .setMessage(
                                strMsg)
                        .setCancelable(false)
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Uri uri = Uri.parse(strUrl);
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                uri);
                                        startActivity(intent);
                                        finish();
                                    }
                                }).show();
            } else {
                // This dialog stays cancelable, so back dismisses it without calling finish,
                // leaving the activity's own layout on screen.
                new AlertDialog.Builder(this)
                        .setTitle("提示信息")
                        .setMessage(strMsg)
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        finish();
                                    }
                                }).show();
            }
        }
    }
}
