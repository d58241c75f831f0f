/*
 * Callbacks from the audio card reader: whether a device is present (plugged, detected or
 * missing), the swipe or chip read itself, and errors, timeouts or interruptions. An
 * implementation must provide every method, even as an empty body.
 */
package com.newland.cswiper;

/**
 * What a Newland reader tells while it is found and reads a card.
 */
public interface CNLSwiperListener {
    void onCardSwipeDetected();
    void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length, int track3Length, String randomNumber, String maskedPAN, String expiryDate, String cardHolderName, String cardMAC, String arg11, String icData, boolean isIc);
    void onDecodeError();
    void onDecodingStart();
    void onDetectIcc();
    void onDeviceDetected();
    void onDevicePlugged();
    void onDeviceUnplugged();
    void onError(int arg0, String arg1);
    void onGetKsnCompleted(String ksn);
    void onInterrupted();
    void onNoDeviceDetected();
    void onTimeout();
    void onWaitingForCardSwipe();
    void onWaitingForDevice();
}
