package com.vallanor.impay.protocol;

import com.vallanor.impay.data.CityInfo;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * The cities of res/raw/bank_cities: {"resultBean":[{"provinceCode","provinceName","cityCode","cityName"}]}.
 */
public class CityResponse extends QZResponseMessage2 {

	private ArrayList<CityInfo> list = new ArrayList<CityInfo>();

	public ArrayList<CityInfo> getList() {
		return list;
	}

	protected void parseBody(JSONObject obj) throws ParseException {
		JSONArray resultBean = list(obj, "resultBean");
		// Replaced only after resultBean is found, so a reply without it throws and keeps the
		// earlier list.
		list = new ArrayList<CityInfo>();
		for (int i = 0; i < resultBean.size(); i++) {
			JSONObject city = (JSONObject) resultBean.get(i);
			CityInfo info = new CityInfo();
			// Absent keys give null; numbers in the JSON become their text.
			info.setProvinceCode(text(city, "provinceCode"));
			info.setProvinceName(text(city, "provinceName"));
			info.setCityCode(text(city, "cityCode"));
			info.setCityName(text(city, "cityName"));
			list.add(info);
		}
	}
}
