package selririo.android.util;

import com.google.android.maps.GeoPoint;

import gps.GpsController;

public class Distance {

	/**
	 * Great-circle distance in metres between two map points.
	 */
	public static double between(GeoPoint a, GeoPoint b) {
		return GpsController.distBetween(a.getLatitudeE6() / 1E6, a.getLongitudeE6() / 1E6,
				b.getLatitudeE6() / 1E6, b.getLongitudeE6() / 1E6);
	}
}
