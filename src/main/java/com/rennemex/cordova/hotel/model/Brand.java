package com.rennemex.cordova.hotel.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * ORM row of the brand table: a hotel brand.
 */
public class Brand {
    /**
     * Each field maps to a column of the same name; ORMLite builds rows through the default
     * constructor.
     */
    @DatabaseField
    String id;
    @DatabaseField
    String name;
}
