/*
 * Fixed error values, each a distinct negative code from -1 to -10 paired with a message.
 * AudioCSwiper stores one in lastError, and its errorRunnable passes the code and message to the
 * listener's onError. Classes in the package read the two fields directly.
 */
package com.newland.cswiper;

final class CSwiperError {
    public static final CSwiperError DEVICE_CONNECT_FAILED = new CSwiperError(-1, "设备连接失败!");
    public static final CSwiperError KSN_FAILED = new CSwiperError(-2, "获取ksn失败!");
    public static final CSwiperError OPEN_READER_FAILED = new CSwiperError(-3, "打开刷卡器失败!");
    public static final CSwiperError SWIPE_FAILED = new CSwiperError(-4, "刷卡失败!");
    public static final CSwiperError EMV_EXCEPTION = new CSwiperError(-5, "EMV执行异常!");
    public static final CSwiperError EMV_TRANSACTION_FAILED = new CSwiperError(-6, "EMV交易失败!");
    public static final CSwiperError EMV_READ_FAILED = new CSwiperError(-7, "EMV读卡失败!");
    public static final CSwiperError READER_NOT_INITIALIZED = new CSwiperError(-8, "刷卡器未初始化!");
    public static final CSwiperError EMV_CONTROLLER_NULL = new CSwiperError(-9, "EmvTransController is null!");
    public static final CSwiperError SECOND_ISSUANCE_FAILED = new CSwiperError(-10, "pboc second issuance failed!");
    public CSwiperError(int code, String message) {
        super();
        this.code = code;
        this.message = message;
    }

    int code;
    String message;
}
