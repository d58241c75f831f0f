package com.shxy.cardswiper;

/**
 * Stand-in for the shxy reader library: the callbacks its reader sends while it reads a card.
 */
public interface CSwiperStateListener {
    void onCardSwipeDetected();
    void onDecodeCompleted(String strFormatID, String strKSN, String ter_sn, String strEncTracks, int iTrack1Length, int iTrackBLength, int iTrackELength, String randomNumber, String maskedPAN, String expiryDate, String cardHolderName, String cardMAC, String icData, boolean icc);
    void onDecodeError();
    void onDecodingStart();
    void onDetectIcc();
    void onDetectStart();
    void onDetecteError();
    void onDetected();
    void onDevicePlugged();
    void onDeviceUnplugged();
    void onError(int error, String errorMessage);
    void onGetKsnCompleted(String ksn);
    void onICResponse(int errorCode, byte[] ic55Datas, byte[] icSerialDatas);
    void onInterrupted();
    void onNoDeviceDetected();
    void onTimeout();
    void onWaitingForCardSwipe();
    void onWaitingForDevice();
}
