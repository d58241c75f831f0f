/*
 * Serializable pair of a province and a city, each a code and a name stored as given, with no
 * check that the city belongs to the province.
 */
package com.vallanor.impay.data;

import java.io.Serializable;

/**
 * A city of a province, as the bank branch lists name them.
 */
public class CityInfo implements Serializable {

	/**
	 * Fixed so serialized copies stay readable across builds while the fields remain compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String provinceCode;
	private String provinceName;
	private String cityCode;
	private String cityName;

	public String getProvinceCode() {
		return provinceCode;
	}

	public void setProvinceCode(String provinceCode) {
		this.provinceCode = provinceCode;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
}
