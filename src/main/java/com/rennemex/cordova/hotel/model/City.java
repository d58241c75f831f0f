package com.rennemex.cordova.hotel.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * ORM row of the city table: a city and the province it lies in.
 */
public class City {
    /**
     * Each field maps to a column of the same name; ORMLite builds rows through the default
     * constructor.
     */
    @DatabaseField
    String id;
    @DatabaseField
    String name;
    @DatabaseField
    String provincename;
}
