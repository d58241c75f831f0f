/*
 * Data holder for one room type of a hotel, filled through setters and listing the rate plans
 * offered for that room type.
 */
package com.rennemex.cordova.hotel.model.HotelDetial;

import java.util.List;

/**
 * A room type of a hotel and its rate plans.
 */
public class Room {
    String roomTypeId;
    String name;
    String imageUrl;
    /**
     * Floor, broadband and bed type are free text as set, not codes checked here.
     */
    String floor;
    String broadnet;
    String bedType;
    String description;
    String comments;
    /**
     * Held by reference as set; it stays null until setRatePlans is called, since the field has no
     * initial value.
     */
    List<RatePlan> ratePlans;

    public void setRoomTypeId(String roomTypeId) {
        this.roomTypeId = roomTypeId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public void setBroadnet(String broadnet) {
        this.broadnet = broadnet;
    }

    public void setBedType(String bedType) {
        this.bedType = bedType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setRatePlans(List<RatePlan> ratePlans) {
        this.ratePlans = ratePlans;
    }
}
