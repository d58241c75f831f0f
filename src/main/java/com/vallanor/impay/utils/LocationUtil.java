package com.vallanor.impay.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.vallanor.impay.data.LocationInfo;

/**
 * Where the phone is, from the last position its location providers know.
 */
public class LocationUtil {

	/** The newest last-known position of the GPS or network provider, or null where there is none. */
	public static LocationInfo getLoc(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		// Both providers are asked and the newer fix wins, so an old GPS fix does not hide a
		// fresher network one.
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				Location l = manager.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (SecurityException e) {
				// Without location permission the provider throws; the error is logged and the
				// other provider is still asked.
				LogUtil.printError("LocationUtil", e.toString());
			}
		}
		if (best == null) {
			return null;
		}
		LocationInfo info = new LocationInfo();
		// Kept as decimal text, e.g. "31.2304"; Double.toString writes values below 0.001 in
		// exponent form, such as "1.0E-4".
		info.setLat(Double.toString(best.getLatitude()));
		info.setLon(Double.toString(best.getLongitude()));
		return info;
	}

	/** Notes in the log when the GPS provider is off; the app cannot switch it on itself. */
	public static void openGpsIcon(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Only logs; nothing is turned on or shown to the user.
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			LogUtil.printInfo("LocationUtil", "GPS is off");
		}
	}
}
