/*
 * Loads the user's bound cards from the server and shows them as a tappable list, with one extra
 * final row for the merged account, so a caller can pick the card to pay with. onCreate stages a
 * GetUserCardList request with the phone number and sends it through startAction. handleResult
 * then hands the parsed list to updateCardInfoListData, which inflates one row per card plus the
 * merged-account row. A tap on a row returns that card, or a new CardInfo carrying only the
 * merged-account alias, to the launching screen and finishes. The add button opens
 * CardBindActivity, whose returned card list string rebuilds the rows the same way.
 */
package com.vallanor.impay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.data.CardInfo;
import com.vallanor.impay.protocol.CardInfoListResponse;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.util.ArrayList;

/**
 * 类名称：CommonPayCardListActivity 类描述： 获取用户绑的卡信息
 * 用于预付卡付款或者查询预付卡余额
 */
public class CommonPayCardListActivity extends BaseActivity {

    /** The add button starts card binding; the bound card list comes back as the result. */
    private Button mBtnAdd;
    /**
     * Every inflated row is appended here and never removed by a rebuild; only onDestroy empties
     * it.
     */
    private ArrayList<View> cardInfoViews = new ArrayList<View>();// 装载银行卡信息的视图

    private LinearLayout cardInfoLayout = null;// 卡片线性布局

    /**
     * Starts as the server's card count, but updateCardInfoListData leaves it one higher, so that
     * cardNum - 1 is the index of the merged-account row.
     */
    private int cardNum = 0;// 绑定卡的个数

    /**
     * Index into cardInfoList whose card id is paired with the balance reply in handleResult.
     */
    private int lastIndex = 0;// 上次点击查询余额的卡的索引

    private LayoutInflater layoutInflater; // 将layout定义成视图xml

    private ArrayList<CardInfo> cardInfoList;// 银行卡列表信息

    private ButtonOnClickListener listener_btn = null;// 按钮监听器

    /**
     * One object created in onCreate and refilled for each balance reply before it is sent to
     * CardBalanceActivity.
     */
    private CardInfo resultInfo = null;// 用户使用的卡信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_list);
        initTitle(R.string.title_card_list);
        initNetwork();
        resultInfo = new CardInfo();

        listener_btn = new ButtonOnClickListener();

        // The action string is staged before startAction sends the request, and handleResult
        // branches on it to decide what the reply means.
        payInfo.setDoAction("GetUserCardList");
        AddHashMap("mobileNo", payInfo.getPhoneNum());

        this.mBtnAdd = (Button) findViewById(R.id.btn_add_card);
        this.mBtnAdd.setOnClickListener(listener_btn);

        this.cardInfoLayout = (LinearLayout) findViewById(R.id.rlframe);
        // Kept hidden until a card list has been parsed and the rows exist.
        cardInfoLayout.setVisibility(View.GONE);

        startAction(getResources().getString(R.string.msg_wait_to_query), false);
    }

    /**
     * 监听系统返回的消息事件
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Switches on resultCode rather than requestCode, so a result from any child screen is
        // handled the same way.
        switch (resultCode) {
            case RESULT_OK:// 成功
                if (data != null) {
                    // On success the bind screen returns the refreshed card list as a string,
                    // which is parsed and redrawn in place.
                    updateCardInfoListData(data.getExtras().getString("cardInfo"));
                }
                break;
            case 128:// 退出
                // 128 is passed on up the chain so the whole payment flow closes.
                setResult(128);
                finish();
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 页面销毁时
    @Override
    protected void onDestroy() {
        isRunning = false;
        if (cardInfoViews != null) {
            cardInfoViews.clear();
        }
        if (cardInfoList != null) {
            for (CardInfo cards : cardInfoList) {
                if (cards != null) {
                    cards.clear();
                }
            }
            cardInfoList.clear();
        }
        this.listener_btn = null;
        if (this.payInfo != null) {
            this.payInfo.clear();

        }
        this.payInfo = null;
        super.onDestroy();
    }

    /**
     * 更新银行卡绑定信息
     */
    private void updateCardInfoListData(String resultStr) {
        if (cardInfoList != null) {
            cardInfoList.clear();
        }
        // Empties the previous list before the newly parsed list replaces it.
        CardInfoListResponse cardListResponse = new CardInfoListResponse();
        cardListResponse.parserCardInfoList(resultStr);
        cardInfoList = cardListResponse.getCardList();
        cardNum = cardListResponse.getCardCount();
        cardInfoLayout.setVisibility(View.VISIBLE);
        layoutInflater = getLayoutInflater();
        cardInfoLayout.removeAllViews();
        // The loop builds one row more than there are cards. For example, with 2 cards rows 0 and
        // 1 show alias plus card id and row 2 is the merged account. With 0 cards only the
        // merged-account row appears.
        for (int i = 0; i <= cardNum; i++) {
            View cardInfoView = layoutInflater.inflate(
                    R.layout.card_info, null);
            cardInfoViews.add(cardInfoView);
            // 卡名称
            TextView cardInfo_name = (TextView) cardInfoView
                    .findViewById(R.id.tvcl_cardname);
            if (i < cardNum) {
                cardInfo_name.setText(cardInfoList.get(i).getCardAliasName() + cardInfoList.get(i).getCardId());
            } else {// 最后一项为合并账户
                cardInfo_name.setText(getResources().getString(R.string.text_union_account));

            }
            // The row index is stored as the tag so onClick can tell which card was chosen.
            cardInfo_name.setTag(i);
            cardInfo_name.setOnClickListener(listener_btn);
            // 卡行为按钮
            RadioButton cardInfo_btn_drop = (RadioButton) cardInfoView
                    .findViewById(R.id.rdbtncl_drop);
            cardInfo_btn_drop.setOnClickListener(listener_btn);
            cardInfo_btn_drop.setTag(i);

            // 卡解绑
            RelativeLayout rl_unbind = (RelativeLayout) cardInfoView.findViewById(R.id.rlsub02);
            // The unbind section is hidden in every row, so this screen only selects a card.
            rl_unbind.setVisibility(View.GONE);
            cardInfoLayout.addView(cardInfoView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // With 2 cards cardNum becomes 3, so a tapped tag of 2 equals cardNum - 1 and is treated
        // as the merged account.
        cardNum = cardNum + 1;

    }

    // 按钮监听器
    class ButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // 点击卡名称
            if (v.getId() == R.id.rdbtncl_drop
                    || v.getId() == R.id.tvcl_cardname) {
                int index = (Integer) (v.getTag());
                Intent it = getIntent();
                // The last row has no CardInfo in the list, so a new one is built carrying only
                // the merged-account alias. The caller recognises it by that alias.
                if (index == cardNum - 1) {
                    CardInfo card = new CardInfo();
                    card.setCardAliasName(getResources().getString(R.string.text_union_account));
                    it.putExtra("cardInfo", card);
                } else {
                    it.putExtra("cardInfo", cardInfoList.get(index));
                }
                // The choice is returned on this screen's own launching intent under "cardInfo".
                setResult(RESULT_OK, it);
                finish();

            } else if (v.getId() == R.id.btn_add_card) {// 绑卡
                Intent intent = new Intent();
                intent.setClass(CommonPayCardListActivity.this,
                        CardBindActivity.class);
                startActivityForResult(intent, 0);
            }

        }

    }

    @Override
    protected void handleResult(EpaymentXMLData xmlData) {
        // The reply is interpreted by the action that was sent, not by its content.
        if (payInfo.getDoAction().equals("GetUserCardList")) {
            updateCardInfoListData(xmlData.getCardInfoList());
            LogUtil.printInfo("isRunning = false");
            isRunning = false;
        } else if (payInfo.getDoAction().equals("UserCardBalanceEnquiry")) {// 卡余额查询
            Intent intent = new Intent();
            intent.setClass(CommonPayCardListActivity.this,
                    CardBalanceActivity.class);
            // Card id comes from the locally held list at lastIndex, while name and balance come
            // from the server reply.
            resultInfo.setCardId(cardInfoList.get(lastIndex).getCardId());
            resultInfo.setCardAliasName(xmlData.getName());
            resultInfo.setCardBalance(xmlData.getBalanceValue());
            intent.putExtra("cardInfo", resultInfo);
            startActivity(intent);
            isRunning = false;

        } else if (payInfo.getDoAction().equals("UserCardUnBind")) {// 卡解绑
            isRunning = false;
            // Unbind, and any action not listed, end by reloading the card list so the rows match
            // the server.
            payInfo.setDoAction("GetUserCardList");
            startAction(getResources().getString(R.string.msg_wait_to_query_cardinfo), false);
        } else {
            isRunning = false;
            payInfo.setDoAction("GetUserCardList");
            startAction(getResources().getString(R.string.msg_wait_to_query_cardinfo), false);
        }
    }
}
