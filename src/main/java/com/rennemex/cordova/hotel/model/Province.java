/*
 * Maps one row of the province table that ORMLite names after the class: tid, provincename and
 * orderid are its columns, and getProvinceList serializes these same fields into JSON with Gson.
 */
package com.rennemex.cordova.hotel.model;

import com.j256.ormlite.field.DatabaseField;

public class Province {
    @DatabaseField
    int tid;
    @DatabaseField
    String provincename;
    @DatabaseField
    int orderid;

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public String getProvincename() {
        return provincename;
    }

    public void setProvincename(String provincename) {
        this.provincename = provincename;
    }

    public int getOrderid() {
        return orderid;
    }

    public void setOrderid(int orderid) {
        this.orderid = orderid;
    }
}
