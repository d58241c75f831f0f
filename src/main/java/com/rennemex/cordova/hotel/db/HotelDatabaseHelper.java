/*
 * Gives read access to a prebuilt SQLite database that ships in the app's assets. The constructor
 * first copies that file into the app's database folder if it is not there yet, then builds one
 * ORMLite DAO per table. Each list method runs a query through its DAO and returns the rows as
 * Gson JSON. The landmark, district and commercial lookups select only id and name for one city,
 * while the other lists return whole entities. A list method returns an empty string instead of
 * JSON when its query throws SQLException.
 */
package com.rennemex.cordova.hotel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;
import com.rennemex.cordova.hotel.model.Brand;
import com.rennemex.cordova.hotel.model.City;
import com.rennemex.cordova.hotel.model.Commercial;
import com.rennemex.cordova.hotel.model.District;
import com.rennemex.cordova.hotel.model.GeoData;
import com.rennemex.cordova.hotel.model.Landmark;
import com.rennemex.cordova.hotel.model.Province;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HotelDatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * This value goes to the open helper. Because onUpgrade does nothing and installDatabase skips
     * a file that already exists, raising it would neither migrate nor replace an installed copy.
     */
    public static final int databaseVersion = 1;
    public Dao<City, String> cityDao;
    public Dao<Commercial, String> commercialDao;
    public Dao<Province, String> provinceDao;
    public Dao<Landmark, String> landmarkDao;
    public Dao<District, String> districtsDao;
    public Dao<Brand, String> brandsDao;

    public HotelDatabaseHelper(Context context) {
        super(context, "hotel.db", null, databaseVersion);
        // The copy must land before the database is first opened. Otherwise the open helper would
        // create an empty hotel.db, onCreate would add no tables, and the file's presence would
        // block any later copy.
        installDatabase(context);
        try {
            cityDao = DaoManager.createDao(this.connectionSource, City.class);
            commercialDao = DaoManager.createDao(this.connectionSource,
                    Commercial.class);
            provinceDao = DaoManager.createDao(this.connectionSource,
                    Province.class);
            landmarkDao = DaoManager.createDao(this.connectionSource,
                    Landmark.class);
            districtsDao = DaoManager.createDao(this.connectionSource,
                    District.class);
            brandsDao = DaoManager
                    .createDao(this.connectionSource, Brand.class);
        } catch (SQLException e) {
            // If a createDao call throws, only a stack trace is printed, and that DAO and the ones
            // after it stay null.
            e.printStackTrace();
        }
    }

    /**
     * Copies the hotel.db that the app ships in its assets to where the helper opens it, unless
     * a copy is there already.
     */
    static void installDatabase(Context context) {
        File target = context.getDatabasePath("hotel.db");
        if (target.exists()) {
            return;
        }
        // getDatabasePath does not create the databases folder, so it is made here before the copy
        // writes into it.
        target.getParentFile().mkdirs();
        try {
            InputStream in = context.getAssets().open("hotel.db");
            OutputStream out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop, and each pass writes only the
            // n bytes just read.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Left empty because the tables and rows come from the copied asset, not from code.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
            int oldVersion, int newVersion) {
    }

    public String getCityList(String provincename) {
        String json = "";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("provincename", provincename);
        try {
            // ORMLite turns the map into an equality match on the provincename column, so a name
            // with no match yields "[]" rather than an empty string.
            List<City> citys = cityDao.queryForFieldValues(map);
            Gson gson = new Gson();
            json = gson.toJson(citys);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return json;
    }

    public String getCityList() {
        String json = "";
        try {
            List<City> citys = cityDao.queryForAll();
            Gson gson = new Gson();
            json = gson.toJson(citys);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return json;
    }

    public String getLandmarkList(String cityid) {
        String json = "";

        try {
            // The raw query returns each row as strings in select order, so strs[0] is id and
            // strs[1] is name. cityid is bound to the ? placeholder rather than spliced into the
            // SQL.
            GenericRawResults<String[]> rawResults = landmarkDao
                    .queryRaw("select id,name from landmark where cityid=?",
                            cityid);
            List<String[]> results = rawResults.getResults();
            List<GeoData> datas = new ArrayList<GeoData>();
            // Each row becomes one GeoData, so a city with two landmark rows gives a two-element
            // JSON array and a city with none gives "[]".
            for (String[] strs : results) {
                GeoData landmark = new GeoData();
                landmark.setId(strs[0]);
                landmark.setName(strs[1]);
                datas.add(landmark);
            }
            Gson gson = new Gson();
            json = gson.toJson(datas);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getDistrictList(String cityid) {
        String json = "";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("cityid", cityid);
        try {
            // Uses the same id-and-name projection as getLandmarkList, run against the district
            // table with cityid bound as the parameter.
            GenericRawResults<String[]> rawResults = districtsDao
                    .queryRaw("select id,name from district where cityid=?",
                            cityid);
            List<String[]> results = rawResults.getResults();
            List<GeoData> datas = new ArrayList<GeoData>();
            for (String[] strs : results) {
                GeoData bean = new GeoData();
                bean.setId(strs[0]);
                bean.setName(strs[1]);
                datas.add(bean);
            }
            Gson gson = new Gson();
            json = gson.toJson(datas);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Unlike the city-filtered lists, takes no argument and serializes whole Brand rows.
     */
    public String getBrandList() {
        String json = "";
        try {
            List<Brand> datas = brandsDao.queryForAll();
            Gson gson = new Gson();
            json = gson.toJson(datas);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getCommercialList(String cityid) {
        String json = "";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("cityid", cityid);
        try {
            // Uses the same projection and GeoData mapping as the district and landmark lookups,
            // on the commercial table.
            GenericRawResults<String[]> rawResults = commercialDao
                    .queryRaw("select id,name from commercial where cityid=?",
                            cityid);
            List<String[]> results = rawResults.getResults();
            List<GeoData> datas = new ArrayList<GeoData>();
            for (String[] strs : results) {
                GeoData bean = new GeoData();
                bean.setId(strs[0]);
                bean.setName(strs[1]);
                datas.add(bean);
            }
            Gson gson = new Gson();
            json = gson.toJson(datas);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getProvinceList() {
        String json = "";
        try {
            // The JSON keeps tid, provincename and orderid for each row, in the order the table
            // returns them, since no sort is requested.
            List<Province> datas = provinceDao.queryForAll();
            Gson gson = new Gson();
            json = gson.toJson(datas);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return json;
    }
}
