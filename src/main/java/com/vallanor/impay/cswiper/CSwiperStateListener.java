/*
 * Callbacks a reader driver uses to report connection, detection, decoding and chip events to the
 * app. onDecodeCompleted carries the swipe or chip results.
 */
package com.vallanor.impay.cswiper;

public interface CSwiperStateListener {

    void onWaitingForCardSwipe();

	void onTradeCancel();
	
    void onBluetoothBonding();

	void onBluetoothBonded();

    void onDetectError();

    void onDeviceUnplugged();

    void onDecodeError();

    void onInterrupted();

    void onDetectStart();

    void onNoDeviceDetected();

    void onTimeout();

    void onDevicePlugged();

    void onDetected();

    void onDecodingStart();

    void onDecodeCompleted(String formatID, String ksn,
                           String encTracks, int track1Length,
                           int track2Length, int track3Length, String randomNumber,
                           String maskedPAN, String expiryDate, String cardHolderName,
                           String mac, String iccdata, boolean isIcc);

    void onError(int errorCode, String msg);
    void onGetKsnCompleted(String ksn);
    
    void onWaitingForDevice();
    void onDetectIcc();
    void onDetectNoBlueTooth();
    /**
     * type separates kinds of chip response: the Pinpos driver passes 0 for batch data and 1 for
     * reversal data, each with a null resCode.
     */
    void onICResponse(int type,byte[] resCode, byte[] iccdata);
    void onCardSwipeDetected();
}
