// Stand-in for the map library's com.google.android.maps.ItemizedOverlay: draws one marker per
// item and hands a tap on a marker to onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	/** Pixels around a marker that still count as a hit. */
	private static final int HIT_SLOP = 10;

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the marker's bounds so that its bottom centre is on the item's point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items through createItem; call once all are added. */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		Point p = new Point();
		for (Item item : items) {
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	/** The topmost (last drawn) marker under the tap takes it. */
	@Override
	public boolean onTap(GeoPoint tapped, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(tapped, null);
		Point p = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			projection.toPixels(items.get(i).getPoint(), p);
			Rect hit = new Rect(defaultMarker.getBounds());
			hit.offset(p.x, p.y);
			hit.inset(-HIT_SLOP, -HIT_SLOP);
			if (hit.contains(tap.x, tap.y))
				return onTap(i);
		}
		return false;
	}
}
