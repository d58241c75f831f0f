package com.rennemex.cordova.hotel.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * ORM row of the district table: a district of a city.
 */
public class District {
    /**
     * Each field maps to a column of the same name; ORMLite builds rows through the default
     * constructor.
     */
    @DatabaseField
    String id;
    @DatabaseField
    String name;
    @DatabaseField
    String cityid;
}
