/*
 * Data holder for one hotel in a hotel-detail reply, filled through its setters and carrying its
 * room types, each with its rate plans. Every value, including the star rating and the lowest
 * rate, is kept as text exactly as set, with no parsing or checks.
 */
package com.rennemex.cordova.hotel.model.HotelDetial;

import java.util.List;

/**
 * A hotel and its rooms.
 */
public class HotelDetailResponse {
    /**
     * The hotel's own result code and message, separate from the result code and message of the
     * enclosing Data.
     */
    String retCode;
    String retMsg;
    String hotelId;
    String hotelName;
    String starRate;
    String address;
    String phone;
    String thumbNailUrl;
    String city;
    String district;
    String businessZone;
    /**
     * Kept as a string; callers that need a number must convert it themselves.
     */
    String lowRate;
    String facilities;
    String generalAmenities;
    String traffic;
    List<Room> rooms;

    public void setRetCode(String retCode) {
        this.retCode = retCode;
    }

    public void setRetMsg(String retMsg) {
        this.retMsg = retMsg;
    }

    public void setHotelId(String hotelId) {
        this.hotelId = hotelId;
    }

    public void setHotelName(String hotelName) {
        this.hotelName = hotelName;
    }

    public void setStarRate(String starRate) {
        this.starRate = starRate;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setThumbNailUrl(String thumbNailUrl) {
        this.thumbNailUrl = thumbNailUrl;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setBusinessZone(String businessZone) {
        this.businessZone = businessZone;
    }

    public void setLowRate(String lowRate) {
        this.lowRate = lowRate;
    }

    public void setFacilities(String facilities) {
        this.facilities = facilities;
    }

    public void setGeneralAmenities(String generalAmenities) {
        this.generalAmenities = generalAmenities;
    }

    public void setTraffic(String traffic) {
        this.traffic = traffic;
    }

    /**
     * Stores the list reference it is given, so later changes to that list show here.
     */
    public void setRooms(List<Room> rooms) {
        this.rooms = rooms;
    }
}
