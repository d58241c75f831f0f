/*
 * Holds one Data value, read and replaced through its getter and setter.
 */
package com.rennemex.cordova.hotel.model.HotelDetial;

public class ParentData {

    Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
    
}
