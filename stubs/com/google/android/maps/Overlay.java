// Stand-in for the map library's com.google.android.maps.Overlay (a layer drawn over the map
// that may take taps).
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** @return true to have the map drawn again at once */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/** @return true when the tap is handled, which stops it reaching the overlays after this one */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
