/*
 * Adapts a card-reader driver to the app's CSwiperAdapter contract. Calls from the app go to the
 * wrapped CShxySwiper, and the driver's callbacks come back through the inner PosStateListener,
 * which relays them to the app's CSwiperStateListener. Connecting asks the driver for the KSN, and
 * the driver's KSN-completed callback is what reports onDetected to the app. A transaction sets
 * the amount on the driver and then starts the read, and writeBackICData hands the host's response
 * back to the card.
 */
package com.vallanor.impay.cswiper;

import android.content.Context;
import android.os.Handler;

import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.encoder.MoneyEncoder;
import com.vallanor.impay.utils.ByteUtils;
import com.vallanor.impay.utils.LogUtil;
import com.shxy.cardswiper.CSHXYSwiperController;
import com.shxy.cardswiper.CShxySwiper;

/***
 * 翔远刷卡器操作类
 *
 */
public class CXiangyuanSwiper extends CSwiperAdapter {

    /**
     * App-side listener that receives the events PosStateListener relays; it is package-private,
     * so the inner class reads it directly.
     */
    CSwiperStateListener listener;
    private Context context;
    /**
     * Fully qualified because this class itself extends a different CSwiperAdapter with the same
     * simple name.
     */
    private com.shxy.cardswiper.CSwiperAdapter cSwiper;

    public CXiangyuanSwiper(Context context, CSwiperStateListener listener, Handler mHandler) {
        this.context = context;
        this.listener = listener;
        PosStateListener stateListener = new PosStateListener();
        // The driver gets the inner PosStateListener, not the app listener, so driver callbacks
        // can be remapped before they reach the app.
        cSwiper = new CShxySwiper(context, stateListener, mHandler);
    }

    @Override
    public void connectCSwiper() {
        super.connectCSwiper();
        LogUtil.printInfo(getClass().getSimpleName(), "connectCSwiper CXiangyuanSwiper");
        // Only the KSN request is made here; its completion arrives in onGetKsnCompleted, which
        // the app sees as onDetected.
        cSwiper.getKSN();
    }

    @Override
    public int getDeviceType() {
        // Fixed device-type code for this reader; it is not among DeviceTool's codes, so
        // DeviceTool.getDeviceName returns null for it.
        return 8208;
    }

    @Override
    public void getKSN() {
        cSwiper.getKSN();
    }

    @Override
    public String getKsn() {
        return cSwiper.getKsn();
    }

    @Override
    public boolean isDevicePresent() {
        // Returns false in every case, without asking the driver.
        return false;
    }

    @Override
    public void releaseCSwiper() {
        super.releaseCSwiper();
        cSwiper.releaseCSwiper();
    }

    @Override
    public String startCSwiperEx(byte[] strPwordRet, byte[] strPOnlineAmountRet, String strAppTimeOut) {
        return cSwiper.startCSwiperEx(strPwordRet, strPOnlineAmountRet, strAppTimeOut);
    }

    @Override
    public void writeBackICData(String responseCode, byte[] strIC55) {
        // The base class sees the response first, then the code and the IC data as hex are logged,
        // and last the driver receives both.
        super.writeBackICData(responseCode, strIC55);
        LogUtil.printError("responseCode:" + responseCode + " writeBackICData:"
                + ByteUtils.byteArray2HexString(strIC55));
        cSwiper.sendOnlineProcessResult(responseCode, strIC55);
    }

    @Override
    public void startCSwiper(String strAmount, String strTransType, PayInfo payInfo) {
        // Only the two-argument base method is called, so the base class never receives payInfo.
        super.startCSwiper(strAmount, strTransType);
        LogUtil.printError(getClass().getSimpleName(), "startCSwiper CXiangyuanSwiper");
        try {
            // Blocks the calling thread for 500 ms before the amount is set; an interrupt is only
            // printed and the method carries on.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // 银行卡余额查询
        if ("BankCardBalance".equals(payInfo.getDoAction())) {
            cSwiper.setAmount("0", "cashbackAmount", "0156",
                    CSHXYSwiperController.TransactionType.TRANSTYPE_INQUIRY);
        } else {
            String money = MoneyEncoder.encodeToIcc(payInfo.getTransactAmount());
            LogUtil.printInfo(getClass().getSimpleName(), "money:"+money);
            cSwiper.setAmount(MoneyEncoder.encodeToIcc(payInfo.getTransactAmount()), "cashbackAmount",
                    "0156", CSHXYSwiperController.TransactionType.TRANSTYPE_GOODS);
        }
        // The read starts after setAmount, using the caller's strAmount and strTransType rather
        // than values from payInfo.
        cSwiper.startCSwiper(strAmount, strTransType);
    }

    /**
     * Non-static inner class so each callback can reach the outer listener; most forward
     * one-to-one, a few are remapped.
     */
    class PosStateListener implements com.shxy.cardswiper.CSwiperStateListener {

        @Override
        public void onCardSwipeDetected() {
            listener.onCardSwipeDetected();
        }

        @Override
        public void onDecodeCompleted(String strFormatID, String strKSN, String ter_sn, String strEncTracks,
                                      int iTrack1Length, int iTrackBLength, int iTrackELength, String randomNumber,
                                      String maskedPAN,

                                      String expiryDate, String cardHolderName, String cardMAC, String icData,
                                      boolean icc) {
            // The terminal serial number is dropped here; the app listener takes the KSN.
            listener.onDecodeCompleted(strFormatID, strKSN, strEncTracks, iTrack1Length, iTrackBLength,
                    iTrackELength, randomNumber, maskedPAN, expiryDate, cardHolderName, cardMAC, icData, icc);

        }

        @Override
        public void onDecodeError() {
            listener.onDecodeError();
        }

        @Override
        public void onDecodingStart() {
            listener.onDecodingStart();
        }

        @Override
        public void onDetectIcc() {
            listener.onDetectIcc();
        }

        @Override
        public void onDetectStart() {
            LogUtil.printInfo("xaingyuan onDetectStart");
            listener.onDetectStart();
        }

        @Override
        public void onDetecteError() {
            // A detect error from the driver reaches the app as a decode error.
            listener.onDecodeError();
        }

        @Override
        public void onDetected() {
            listener.onDetected();
        }

        @Override
        public void onDevicePlugged() {
            listener.onDevicePlugged();
        }

        @Override
        public void onDeviceUnplugged() {
            listener.onDeviceUnplugged();
        }

        @Override
        public void onError(int error, String errorMessage) {
            LogUtil.printError(getClass().getSimpleName(), "error:" + error + " message:" + errorMessage);
            listener.onError(error, errorMessage);
        }

        @Override
        public void onGetKsnCompleted(String ksn) {
            // The KSN is only logged; the app is told the device was detected and reads the value
            // through getKsn.
            LogUtil.printInfo("====onGetKsnCompleted====:" + ksn);
            listener.onDetected();
        }

        @Override
        public void onICResponse(int errorCode, byte[] ic55Datas, byte[] icSerialDatas) {
            listener.onICResponse(errorCode, ic55Datas, icSerialDatas);
        }

        @Override
        public void onInterrupted() {
            listener.onInterrupted();
        }

        @Override
        public void onNoDeviceDetected() {
            // No device found reaches the app as a detect error.
            listener.onDetectError();
        }

        @Override
        public void onTimeout() {
            listener.onTimeout();
        }

        @Override
        public void onWaitingForCardSwipe() {
            listener.onWaitingForCardSwipe();
        }

        @Override
        public void onWaitingForDevice() {
            listener.onWaitingForDevice();
        }

    }

}
