/*
 * Starts an order enquiry for a partner order handed in by the launching Intent, then forwards to
 * the payment-method screen when the answer arrives. onCreate reads the PartnerInfo extra, copies
 * its fields into payInfo and the request map, sets the action to "EnquiryOrder2" and starts the
 * query. handleResult reads the same action and the same partnerInfo field. If the response has a
 * non-blank order status, it merges the response's fee code, order id and amount into partnerInfo,
 * passes it to CommonPayMethodSDKActivity and finishes this screen.
 */
package com.vallanor.impay.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.data.PartnerInfo;
import com.vallanor.impay.protocol.EnquiryOrder2ResponseMessage;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.StringUtil;
import com.vallanor.impay.xml.EpaymentXMLData;

import org.json.simple.parser.ParseException;

public class SDKMangerActivity extends BaseActivity {
    /**
     * Set in onCreate from the "partnerInfo" extra; it stays null only when that extra is absent,
     * and then no query is started.
     */
    PartnerInfo partnerInfo;

    @Override
    protected void handleResult(EpaymentXMLData xmlData) {

        // Matches the action set in onCreate, so only the enquiry response is handled here.
        if ("EnquiryOrder2".equals(payInfo.getDoAction())) {
            EnquiryOrder2ResponseMessage enquiryOrderRsp = new EnquiryOrder2ResponseMessage();
            try {
                enquiryOrderRsp.parseResponse(xmlData.getJSONData());
                // A blank or missing order status does nothing: no navigation, and this screen
                // stays open.
                if(!StringUtil.isBlank(enquiryOrderRsp.getOrderStatus())){
                    // Only non-null response values overwrite the caller's values, e.g. a response
                    // with an order id but no fee code keeps the fee code that came in with the
                    // Intent.
                    if (null != enquiryOrderRsp.getFeeCode()) {
                        partnerInfo.setFeeCode(enquiryOrderRsp.getFeeCode());
                    }
                    if (null != enquiryOrderRsp.getOrderId()) {
                        partnerInfo.setOrder_id(enquiryOrderRsp.getOrderId());
                    }
                    if (null != enquiryOrderRsp.getOrderAmt()) {
                        partnerInfo.setAmount(enquiryOrderRsp.getOrderAmt());
                    }
                    Intent intent = new Intent(SDKMangerActivity.this,
                            CommonPayMethodSDKActivity.class);
                    Bundle b = new Bundle();
                    // Uses the same "partnerInfo" key that onCreate reads, so the next screen can
                    // unpack it the same way.
                    b.putSerializable("partnerInfo", partnerInfo);
                    intent.putExtras(b);
                    startActivity(intent);
                    // Finishing here removes this screen from the back stack once the payment
                    // screen is shown.
                    SDKMangerActivity.this.finish();
                }
            } catch (ParseException e) {
                // A parse failure is only logged, and the user stays on this screen.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initNetwork();

        partnerInfo = (PartnerInfo) getIntent()
                .getSerializableExtra("partnerInfo");
        if (partnerInfo != null) {
            payInfo.setDoAction("EnquiryOrder2");

            // Must run after the null check, because setPayInfo clones partnerInfo.
            setPayInfo();

            // Each value may be null if the incoming URL lacked the matching parameter.
            this.AddHashMap("orderURL", partnerInfo.getOrderURL());
            this.AddHashMap("orderId", partnerInfo.getOrder_id());
            this.AddHashMap("merchantId", partnerInfo.getMerchant_id());
            this.AddHashMap("mobileNo", partnerInfo.getUser_phone_number());
            this.AddHashMap("orderAmt", partnerInfo.getAmount());

            if ("pay".equals(partnerInfo.getSdk_method())) {

            }

            startAction(this.getResources().getString(R.string.msg_wait_to_query), false);
        }

    }

    private void setPayInfo() {
        // Most fields are read from the clone, but the remark and the stored PartnerInfo reference
        // come from the original object.
        PartnerInfo partner = (PartnerInfo) partnerInfo.clone();
        payInfo.setMerchantId(partner.getMerchant_id());
        payInfo.setTransactAmount(partner.getAmount());
        payInfo.setOrderId(partner.getOrder_id());
        payInfo.setFromSDK(true);
        payInfo.setPhoneNum(partner.getUser_phone_number());
        payInfo.setPartnerId(partner.getPartner_id());
        payInfo.setProductId(partner.getProduct_id());
        payInfo.setOrderRemark(partnerInfo.getOrderRemark());
        payInfo.setPartnerInfo(partnerInfo);
    }
}
