/*
 * Collects a credit card repayment. It fills the holder name and masked card number from either a
 * "creditcard" or a "bank" intent extra, decides which repayment modes to show, and resolves the
 * bank name and icon. With a card extra it sends a "CardAutoDiscern" request, and handleResult
 * fills bankInfo, name and icon from the JSON reply; with a bank extra the name comes from a bank
 * list cached in settings. The Next button validates the input, builds payInfo and hands it to
 * CommonPayMethodActivity, and a result code of 128 from a started screen closes this one with the
 * same code.
 */
package com.vallanor.impay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.base.Constants;
import com.vallanor.impay.data.BankInfo;
import com.vallanor.impay.data.CreditCardInfo;
import com.vallanor.impay.encoder.MoneyEncoder;
import com.vallanor.impay.protocol.BankQueryResponseMessage;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.utils.StringUtils;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.simple.parser.ParseException;

public class CreditCardRepayActivity extends BaseActivity {

    /**
     * Bank used in the order remark. It is set in onCreate only from a bank extra, holding just
     * the bank ID, or in handleResult from the server reply, and it is read by the Next handler.
     */
    private BankInfo bankInfo;
    private ImageView iv_bank_icon;
    private CheckBox mBtnOffline, mBtnOnline;
    private LinearLayout mRlOnline, mRlOffline;
    private TextView mTvName, mTvCardId, tv_cardname;
    private TextView mTvOnline, mTvOffline;
    private EditText mEtMoney;
    private Button mBtnNext;
    /**
     * isOnline and isOffline mirror the two check boxes and are always assigned as an opposite
     * pair; only isOnline is read at submit to pick the card type and product ID.
     */
    private boolean isOnline = true;
    private boolean isOffline = false;
    private ButtonOnClickListener listener_btn = null;
    /**
     * Filled by parseBank from the cached list; it is kept only as a field and is not reused
     * elsewhere here.
     */
    private ArrayList<BankInfo> bankList = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 128 is passed up with setResult before finishing, so whichever screen started this one
        // also receives 128 and the chain unwinds.
        if (128 == resultCode) {
            setResult(128);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credit_card_repay);
        initTitle(R.string.title_credit_card_repay);
        initNetwork();
        listener_btn = new ButtonOnClickListener();
        mTvName = (TextView) findViewById(R.id.tv_name);
        tv_cardname = (TextView) findViewById(R.id.tv_cardname);
        mTvCardId = (TextView) findViewById(R.id.tv_cardid);
        iv_bank_icon = (ImageView) findViewById(R.id.iv_bank_icon);
        mEtMoney = (EditText) findViewById(R.id.et_amount);
        mBtnNext = (Button) findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(listener_btn);
        mBtnOnline = (CheckBox) findViewById(R.id.btn_online);
        mBtnOffline = (CheckBox) findViewById(R.id.btn_offline);
        mBtnOnline.setOnClickListener(listener_btn);
        mBtnOffline.setOnClickListener(listener_btn);
        mRlOnline = (LinearLayout) findViewById(R.id.ll_repay_online);
        mRlOffline = (LinearLayout) findViewById(R.id.ll_repay_offline);

        LogUtil.printInfo("CreditCardRepayActivity:onCreate");
        // The card extra takes precedence; the bank extra is read only when it is absent, and with
        // neither the screen keeps its layout defaults and sends no request.
        CreditCardInfo ccInfo = (CreditCardInfo) getIntent().getSerializableExtra("creditcard");
        if (ccInfo != null) {
            LogUtil.printInfo("CreditCardRepayActivity: ccInfo");
            // "01" shows both sections with online checked, and "02" hides the online section and
            // checks offline; any other value is treated like "01".
            if (ccInfo.getPayMethod().equals("01")) {
                mRlOnline.setVisibility(View.VISIBLE);
                mRlOffline.setVisibility(View.VISIBLE);
                mBtnOnline.setVisibility(View.VISIBLE);
                mBtnOffline.setChecked(false);
                mBtnOnline.setChecked(true);
                isOnline = true;
                isOffline = false;
            } else if (ccInfo.getPayMethod().equals("02")) {
                mRlOnline.setVisibility(View.GONE);
                mRlOffline.setVisibility(View.VISIBLE);
                isOnline = false;
                isOffline = true;
                mBtnOffline.setChecked(true);
                mBtnOnline.setChecked(false);
            } else {
                mRlOnline.setVisibility(View.VISIBLE);
                mRlOffline.setVisibility(View.VISIBLE);
                mBtnOnline.setVisibility(View.VISIBLE);
                mBtnOffline.setChecked(false);
                mBtnOnline.setChecked(true);
                isOnline = true;
                isOffline = false;
            }
            mTvName.setText(ccInfo.getRealName());
            mTvCardId.setText(StringUtils.disposeBankAccount(ccInfo.getCardId()));
            // The order description gets the full, unmasked card number while the screen shows the
            // masked form; the comment holds the last day, which is later appended to the order
            // remark.
            payInfo.setOrderDesc(ccInfo.getCardId());
            payInfo.setComment(ccInfo.getLastDay());
            LogUtil.printInfo(ccInfo.getLastDay());

            // doAction is set before the request so handleResult can tell that the reply belongs
            // to the card lookup; mobileNo falls back to "" when BINDPHONENUM was never stored.
            payInfo.setDoAction("CardAutoDiscern");
            AddHashMap("mobileNo", mSettings.getString("BINDPHONENUM", ""));
            AddHashMap("cardNo", ccInfo.getCardId());

            // The reply is read by handleResult below, which supplies bankInfo for this path.
            startAction(getResources().getString(R.string.msg_wait_to_query_cardinfo), true);
        } else {
            // This local shadows the field; the field only receives a fresh BankInfo carrying the
            // bank ID.
            BankInfo bankInfo = (BankInfo) getIntent().getSerializableExtra("bank");
            if (bankInfo != null) {
                LogUtil.printInfo("CreditCardRepayActivity: bankInfo");

                // Flag "2": only offline repayment is offered
                if (bankInfo.getFlag().equals("1")) {
                    mRlOnline.setVisibility(View.VISIBLE);
                    mRlOffline.setVisibility(View.VISIBLE);
                    mBtnOnline.setVisibility(View.VISIBLE);
                    mBtnOffline.setChecked(false);
                    mBtnOnline.setChecked(true);
                    isOnline = true;
                    isOffline = false;
                } else if (bankInfo.getFlag().equals("2")) {
                    mRlOnline.setVisibility(View.GONE);
                    mRlOffline.setVisibility(View.VISIBLE);
                    isOnline = false;
                    isOffline = true;
                    mBtnOffline.setChecked(true);
                    mBtnOnline.setChecked(false);
                } else {
                    mRlOnline.setVisibility(View.VISIBLE);
                    mRlOffline.setVisibility(View.VISIBLE);
                    mBtnOnline.setVisibility(View.VISIBLE);
                    mBtnOffline.setChecked(false);
                    mBtnOnline.setChecked(true);
                    isOnline = true;
                    isOffline = false;
                }


                mTvName.setText(bankInfo.getRealName());
                mTvCardId.setText(StringUtils.disposeBankAccount(bankInfo.getAccountNo()));

                // The raw bank ID is shown first as a fallback, and parseBank replaces it with the
                // bank name when the cached list has a match.
                tv_cardname.setText(bankInfo.getBankId());
                parseBank(bankInfo.getBankId());

                // The drawable name is built from the bank ID, e.g. ID "123" looks up bank_123;
                // getIdentifier returns 0 when no such drawable exists, so bank_000 is used
                // instead.
                int id = getResources().getIdentifier("bank_" + bankInfo.getBankId(), "drawable", getPackageName());
                if (id == 0) {
                    id = getResources().getIdentifier("bank_000", "drawable", getPackageName());
                }
                iv_bank_icon.setImageResource(id);
                payInfo.setOrderDesc(bankInfo.getAccountNo());
                // Only the bank ID is copied, which is all the Next handler reads from bankInfo
                // when it builds the order remark.
                this.bankInfo = new BankInfo();
                this.bankInfo.setBankId(bankInfo.getBankId());
            }

        }

    }

    protected void onDestroy() {
        clear();
        super.onDestroy();
    }

    /**
     * A parse failure is only printed, and the list is still read from the message afterwards; a
     * null list skips the lookup. The loop does not break, so if several entries share the ID, the
     * last match sets the text.
     */
    private void parseBank(String bankId) {
        BankQueryResponseMessage bankQuery = new BankQueryResponseMessage();
        try {
            bankQuery.parseResponse(mSettings.getString(Constants.bankHeadListString, " "));
        } catch (ParseException e) {

            e.printStackTrace();
        }
        this.bankList = bankQuery.getBankInfoList();
        if (bankList != null) {
            for (int i = 0; i < bankList.size(); i++) {
                if ((bankId).equals(bankList.get(i).getBankId())) {

                    tv_cardname.setText(bankList.get(i).getBankName());
                }
            }
        }
    }

    /**
     * The reply body is parsed with parseBody2, and a parse error is printed and falls through. A
     * reply without bank info closes the screen. The bank name is updated whenever it is present,
     * but the icon only while doAction is still CardAutoDiscern.
     */
    protected void handleResult(EpaymentXMLData xmlData) {
        LogUtil.printInfo("CreditCardRepayActivity: handleMessage");
        BankQueryResponseMessage bankQueryResponse = new BankQueryResponseMessage();
        try {
            bankQueryResponse.parseBody2(xmlData.getJSONData());
        } catch (ParseException e) {

            e.printStackTrace();
        }
        bankInfo = bankQueryResponse.getBankInfo();
        if (null == bankInfo) {
            finish();
            return;
        }
        if (null != bankInfo.getBankName())
            tv_cardname.setText(bankInfo.getBankName());
        // After Next switches doAction to RequestOrder, a reply reaching here no longer changes
        // the icon.
        if (payInfo.getDoAction().equals("CardAutoDiscern")) {// 根据卡号获取银行ID

            int id = getResources().getIdentifier("bank_" + bankInfo.getBankId(), "drawable", this.getPackageName());
            if (id == 0) {
                id = getResources().getIdentifier("bank_000", "drawable", this.getPackageName());
            }
            iv_bank_icon.setImageResource(id);
        }
    }

    class ButtonOnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Opens the card list with request code 0; onActivityResult acts only on result code
            // 128.
            if (v.getId() == R.id.tv_name || v.getId() == R.id.tv_cardid) {
                Intent it = new Intent(CreditCardRepayActivity.this, CreditCardInfoListActivity.class);
                startActivityForResult(it, 0);
            } else if (v.getId() == R.id.btn_next) {
                // A label still equal to its template formatted with an empty value means no card
                // has been loaded. The checks run in order: card present, amount non-empty, a mode
                // checked, amount within checkTransAmount's limit, and only then submit.
                if (mTvName.getText().toString().equals(MessageFormat.format(getResources().getString(R.string.text_real_name), ""))
                        || mTvCardId.getText().toString()
                        .equals(MessageFormat.format(getResources().getString(R.string.text_credit_card_id), ""))) {
                    Toast.makeText(CreditCardRepayActivity.this, R.string.hint_please_choose_bank_info_first, Toast.LENGTH_SHORT).show();
                } else {
                    if (mEtMoney.getText().toString().length() == 0) {
                        Toast.makeText(CreditCardRepayActivity.this,
                                MessageFormat.format(getResources().getString(R.string.hint_sth_is_null), getResources().getString(R.string.hint_repay_amount)),
                                Toast.LENGTH_SHORT).show();
                    } else if (!(mBtnOffline.isChecked()) && !mBtnOnline.isChecked()) {
                        Toast.makeText(CreditCardRepayActivity.this, getResources().getString(R.string.hint_choose_repayment_method), Toast.LENGTH_SHORT).show();
                    }
                    else if(!StringUtils.checkTransAmount(mEtMoney.getText().toString())){
                        Toast.makeText(CreditCardRepayActivity.this, getResources().getString(R.string.pay_amount_limit_over),
                                Toast.LENGTH_SHORT).show();


                    }


                    else {
                        // The amount is reformatted by MoneyEncoder and written back into the
                        // field, so the formatted text is what becomes the transaction amount
                        // below.
                        mEtMoney.setText(MoneyEncoder.EncodeFormat(mEtMoney.getText().toString()));


                        payInfo.setDoAction("RequestOrder");
                        payInfo.setProductType("信用卡还款");
                        payInfo.setMerchantId("0002000001");
                        // This default is overwritten at once by the mode branch.
                        payInfo.setProductId("0000000000");
                        if (isOnline) {
                            payInfo.setCardType("online");
                            payInfo.setProductId("0000000000");  // 信用卡在线还款
                        } else {
                            payInfo.setCardType("offline");
                            payInfo.setProductId("0000000001");  // 信用卡线下还款
                        }
                        // The remark is name, an empty field, the bank ID twice, then the comment
                        // or nothing, ending in "|". For example, name "A", bank "B" and comment
                        // "15" give "A,,B,B,15|", and a blank comment gives "A,,B,B,|".
                        if (org.apache.commons.lang.StringUtils.isBlank(payInfo.getComment())) {
                            payInfo.setOrderRemark(mTvName.getText().toString() + ",," + bankInfo.getBankId() + "," + bankInfo.getBankId() + "," + "|");
                        } else {

                            payInfo.setOrderRemark(mTvName.getText().toString() + ",," + bankInfo.getBankId() + "," + bankInfo.getBankId() + "," + payInfo.getComment() + "|");
                            LogUtil.printError(payInfo.getComment());
                        }
                        payInfo.setTransactAmount(mEtMoney.getText().toString());
                        Intent intent = new Intent();
                        intent.setClass(CreditCardRepayActivity.this, CommonPayMethodActivity.class);
                        intent.putExtra("payInfo", payInfo);
                        // The request code is 0, so a 128 coming back from the payment flow
                        // finishes this screen through onActivityResult.
                        startActivityForResult(intent, 0);
                    }
                }
            } else if (v.getId() == R.id.btn_online) {
                // Both branches do the same thing: a tap always leaves online checked and offline
                // cleared, so tapping an already checked box keeps it checked and the pair acts
                // like radio buttons.
                if (isOnline) {
                    isOnline = true;
                    mBtnOnline.setChecked(true);
                    isOffline = false;
                    mBtnOffline.setChecked(false);
                } else {
                    isOnline = true;
                    mBtnOnline.setChecked(true);
                    isOffline = false;
                    mBtnOffline.setChecked(false);
                }
            } else if (v.getId() == R.id.btn_offline) {
                // This mirrors the online case: a tap always leaves offline checked and online
                // cleared.
                if (isOffline) {
                    isOffline = true;
                    mBtnOffline.setChecked(true);
                    isOnline = false;
                    mBtnOnline.setChecked(false);
                } else {
                    isOffline = true;
                    mBtnOffline.setChecked(true);
                    isOnline = false;
                    mBtnOnline.setChecked(false);
                }
            }
        }
    }
}
