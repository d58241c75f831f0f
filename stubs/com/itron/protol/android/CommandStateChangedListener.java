package com.itron.protol.android;

/**
 * Stand-in for the itron FSK reader library: the callbacks its command controller sends.
 */
public interface CommandStateChangedListener {
    void OnDevicePresent();
    void OnDeviceUnPresent();
    void OnWaitingcard();
    void OnWaitingPin();
    void OnWaitingOper();
    void OnPrinting();
    void OnTimeout();
    void OnCheckCRCErr();
    void OnConnectErr();
    void OnKeyError();
    void OnDeviceUnPlug();
    void onGetKsn(String info);
    void OnNoAck();
    void OnDevicePlug();
    void onGetCardNo(String info);
}
