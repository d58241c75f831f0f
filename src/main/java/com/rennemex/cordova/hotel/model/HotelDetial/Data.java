package com.rennemex.cordova.hotel.model.HotelDetial;

/**
 * The result of a hotel-detail reply and the hotel it describes.
 */
public class Data {
    /**
     * The reply's result comes in two places: resultCode and resultMsg here, and retCode and
     * retMsg inside hotelDetailResponse.
     */
    String resultCode;
    String resultMsg;
    HotelDetailResponse hotelDetailResponse;

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public void setHotelDetailResponse(HotelDetailResponse hotelDetailResponse) {
        this.hotelDetailResponse = hotelDetailResponse;
    }
}
