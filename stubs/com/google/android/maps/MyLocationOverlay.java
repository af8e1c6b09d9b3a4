// Stand-in for the map library's com.google.android.maps.MyLocationOverlay: takes fixes from the
// "gps" provider while enabled and draws the last one through drawMyLocation.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class MyLocationOverlay extends Overlay {
	private final LocationManager locationManager;
	private final MapView mapView;
	private Location lastFix;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			lastFix = location;
			mapView.invalidate();
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation() {
		// Only the "gps" provider is asked here, while the library's overlay also takes network
		// fixes.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener,
				Looper.getMainLooper());
		// Always true here, while the library's method returns false when no provider could be
		// enabled.
		return true;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(listener);
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		if (!shadow && lastFix != null) {
			GeoPoint point = new GeoPoint((int) (lastFix.getLatitude() * 1E6),
					(int) (lastFix.getLongitude() * 1E6));
			drawMyLocation(canvas, mapView, lastFix, point, when);
		}
		return false;
	}

	/** Draws a blue dot at the fix. */
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix,
			GeoPoint myLocation, long when) {
		Point p = mapView.getProjection().toPixels(myLocation, null);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xff3366ff);
		canvas.drawCircle(p.x, p.y, 8, paint);
	}
}
