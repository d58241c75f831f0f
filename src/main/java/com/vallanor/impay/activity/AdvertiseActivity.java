/*
 * Shows a two-page swipeable intro. Tapping the image on the second page opens the main menu and
 * closes this screen. Update details from the launch extras are kept in fields and passed on to
 * the main menu under the same keys.
 */
package com.vallanor.impay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.widget.ScrollLayout;

public class AdvertiseActivity extends Activity {
    private ScrollLayout curPage;
    private String updateUrl;
    private String message;
    private boolean updateNeed;
    private boolean negative;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advertise);
        //获取强制或非强制更新版本信息
        Bundle bundle = getIntent().getExtras();
        // Without extras, the fields stay null and false.
        if (bundle != null) {
            message = bundle.getString("Message");
            updateUrl = bundle.getString("UpdateUrl");
            updateNeed = bundle.getBoolean("UpdateNeed", false);
            negative = bundle.getBoolean("Negative", false);
        }
        curPage = (ScrollLayout) findViewById(R.id.src);
        curPage.setPageListener(new ScrollLayout.PageListener() {
            @Override
            public void page(int page) {
                setCurPage(page);
            }
        });


        // Pages are shown in the order they are added, so this layout is the first page.
        View introduceView1 = getLayoutInflater().inflate(R.layout.introduce_1, null);
        curPage.addView(introduceView1);

        View introduceView2 = getLayoutInflater().inflate(R.layout.introduce_2, null);
        curPage.addView(introduceView2);

        // Only this image on the second page leads on to the main menu.
        ImageView img_last = (ImageView) introduceView2.findViewById(R.id.imageView1);
        img_last.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AdvertiseActivity.this, MainMenuActivity.class);
                //传递更新信息
                if (getIntent().getExtras() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("Message", message);
                    bundle.putBoolean("UpdateNeed", updateNeed);
                    bundle.putString("UpdateUrl", updateUrl);
                    bundle.putBoolean("Negative", negative);
                    intent.putExtras(bundle);
                }
                startActivity(intent);

                // Finishing here keeps the back key from returning to the intro.
                finish();
            }
        });
    }

    public void setCurPage(int page) {
        curPage.getPage();
    }
}
