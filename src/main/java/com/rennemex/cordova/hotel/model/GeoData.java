package com.rennemex.cordova.hotel.model;

/**
 * The id and name of a landmark, district or business area, as the lookups answer them.
 */
public class GeoData {
    /**
     * Filled only through the setters; the fields are package-private with no getters.
     */
    String id;
    String name;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
