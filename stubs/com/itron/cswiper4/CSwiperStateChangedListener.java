package com.itron.cswiper4;

/**
 * Stand-in for the itron audio reader library: the callbacks its reader sends while it reads a card.
 */
public interface CSwiperStateChangedListener {
    void onCardSwipeDetected();
    void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length, int track2Length, int track3Length, String randomNumber, String maskedPAN, String pan, String expiryDate, String cardHolderName, String mac, int cardType, byte[] cardSeriNo, byte[] ic55Data);
    void onDecodeError(DecodeResult arg0);
    void onDecodingStart();
    void onDevicePlugged();
    void onDeviceUnplugged();
    void onError(int arg0, String arg1);
    void onInterrupted();
    void onNoDeviceDetected();
    void onTimeout();
    void onWaitingForCardSwipe();
    void onWaitingForDevice();
    void EmvOperationWaitiing();
    void onICResponse(int type, byte[] dispdata, byte[] cardseq);
}
