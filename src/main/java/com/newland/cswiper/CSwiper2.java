/*
 * Abstract reader API with one instance per process, always an AudioCSwiper, shared by every
 * caller of newInstance. Callers get it with a listener, then use getKSN, startCSwiper, doEmvApp
 * and doSecondIssuance; deleteCSwiper drops the instance.
 */
package com.newland.cswiper;

import android.content.Context;

import com.newland.mtype.module.common.emv.SecondIssuanceRequest;

/**
 * 刷卡器
 */
public abstract class CSwiper2 {

    public static final String NLMSR_SDK_VERSION = "1.1.0";

    private static CSwiper2 instance = null;

    /**
     * Uses double-checked creation, so context and listener count only on first creation. A later
     * call with a listener that is not equal to the current one stops running work and swaps
     * delegates; the same listener gets the instance unchanged.
     */
    protected static CSwiper2 newInstance(Context context, CNLSwiperListener listener) {
        if (instance == null) {
            synchronized (CSwiper2.class) {
                if (instance == null) {
                    instance = new AudioCSwiper(context, listener);
                }
            }
        } else {
            // instance is not null
            if (!instance.getDelegate().equals(listener)) { // previous listener != new listener
                instance.stopCSwiper();
                instance.setDelegate(listener);
            }
        }
        return instance;
    }

    /**
     * 设置委托者
     */
    protected void setDelegate(CNLSwiperListener delegate) {

    }

    /**
     * 获取当前委托者
     */
    protected CNLSwiperListener getDelegate() {
        return null;
    }

    /**
     * 刷卡器是否连接
     */
    abstract public boolean isDevicePresent();

    /**
     * 停止刷卡
     */
    abstract public void stopCSwiper();

    /**
     * 删除刷卡器
     */
    public void deleteCSwiper(){
        stopCSwiper();
        // Nulling the singleton makes the next newInstance build a fresh reader, which registers
        // its own headset receiver.
        instance = null;
    }

    /**
     * 设置金额
     */
    abstract public void setAmount(String authAmount, String otherAmount, String currencyCode);

    /**
     * 获取ksn
     */
    abstract public void getKSN();

    /**
     * start swipe
     */
    abstract public void startCSwiper(int timeoutSeconds, byte[] aid, byte[] workKey, byte[] f2048AndAid, int workingKeySlotForPin);

    /**
     * EMV execute
     */
    abstract public void doEmvApp();

    /**
     * pboc 二次授权
     */
    abstract public void doSecondIssuance(SecondIssuanceRequest authResp) throws Exception;


}
