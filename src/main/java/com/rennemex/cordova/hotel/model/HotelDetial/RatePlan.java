/*
 * Data holder for one priced offer of a room type, filled through setters, with every amount,
 * count and day limit stored as text.
 */
package com.rennemex.cordova.hotel.model.HotelDetial;

/**
 * A rate plan of a room type.
 */
public class RatePlan {
    String ratePlanId;
    String ratePlanName;
    String status;
    String roomTypeId;
    /**
     * The rates and the minimum amount stay strings; no setter parses or checks them, so an empty
     * or non-numeric value is kept as it is.
     */
    String totalRate;
    String averageRate;
    String currentAlloment;
    String minAmount;
    /**
     * minDays and maxDays are independent strings; nothing here checks that the minimum does not
     * exceed the maximum.
     */
    String minDays;
    String maxDays;

    public void setRatePlanId(String ratePlanId) {
        this.ratePlanId = ratePlanId;
    }

    public void setRatePlanName(String ratePlanName) {
        this.ratePlanName = ratePlanName;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRoomTypeId(String roomTypeId) {
        this.roomTypeId = roomTypeId;
    }

    public void setTotalRate(String totalRate) {
        this.totalRate = totalRate;
    }

    public void setAverageRate(String averageRate) {
        this.averageRate = averageRate;
    }

    public void setCurrentAlloment(String currentAlloment) {
        this.currentAlloment = currentAlloment;
    }

    public void setMinAmount(String minAmount) {
        this.minAmount = minAmount;
    }

    public void setMinDays(String minDays) {
        this.minDays = minDays;
    }

    public void setMaxDays(String maxDays) {
        this.maxDays = maxDays;
    }
}
