package com.rennemex.cordova.hotel.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * ORM row of the landmark table: a landmark of a city.
 */
public class Landmark {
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
