package com.vallanor.impay.data;

import java.io.Serializable;

/**
 * Where a payment was signed, latitude and longitude in degrees.
 */
public class LocationInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Degrees kept as text; nothing here parses them or checks their range.
	 */
	private String lat;
	private String lon;

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}
}
