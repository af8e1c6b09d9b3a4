// Stand-in for the map library's com.google.android.maps.Projection: Web Mercator with 256-pixel
// tiles, the map centre at the middle of the view.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final double worldSize;
	private final double centerX, centerY;
	private final int halfWidth, halfHeight;

	Projection(GeoPoint center, int zoom, int width, int height) {
		worldSize = 256.0 * (1 << zoom);
		centerX = worldX(center.getLongitudeE6() / 1E6);
		centerY = worldY(center.getLatitudeE6() / 1E6);
		halfWidth = width / 2;
		halfHeight = height / 2;
	}

	private double worldX(double longitude) {
		return (longitude + 180) / 360 * worldSize;
	}

	private double worldY(double latitude) {
		double lat = Math.toRadians(latitude);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize;
	}

	/** Fills out, or a new Point when out is null, with the point's pixel in the view. */
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		out.x = (int) Math.round(worldX(in.getLongitudeE6() / 1E6) - centerX + halfWidth);
		out.y = (int) Math.round(worldY(in.getLatitudeE6() / 1E6) - centerY + halfHeight);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double wx = centerX + x - halfWidth;
		double wy = centerY + y - halfHeight;
		double longitude = wx / worldSize * 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize))));
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}
}
