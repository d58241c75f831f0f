/*
 * Opens the writable hotel database through HotelDatabaseHelper on the first getInstance call,
 * keeps that handle, and returns the same one on every later call.
 */
package com.rennemex.cordova.hotel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库management
 * 
 */
public class HotelDatabase {
    Context context;
    SQLiteDatabase db;

    public HotelDatabase(Context context) {
        this.context = context;
    }

    public SQLiteDatabase getInstance() {
        if (db == null) {
            db = new HotelDatabaseHelper(context).getWritableDatabase();
        }
        return db;
    }
}
