// Stand-in for the map library's com.google.android.maps.MapView: no map tiles, a plain
// background with the overlays drawn on it. A short tap (down and up without moving) goes to the
// overlays in list order until one handles it; a long press goes to the view's long-click handling.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int MAP_COLOR = 0xffe8e4d8;
	private static final int SATELLITE_COLOR = 0xff3c4a32;

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final int touchSlop;
	private boolean satellite;
	private float downX, downY;
	private boolean tapping;

	/**
	 * The apiKey is ignored here; the library's MapView uses it to load map tiles, and this view
	 * draws none.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
		setBackgroundColor(MAP_COLOR);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return new Projection(controller.center, controller.zoom, getWidth(), getHeight());
	}

	public GeoPoint getMapCenter() {
		return controller.center;
	}

	public boolean isSatellite() {
		return satellite;
	}

	/**
	 * Only the background colour changes here, while the library's view switches to satellite
	 * imagery.
	 */
	public void setSatellite(boolean on) {
		satellite = on;
		setBackgroundColor(on ? SATELLITE_COLOR : MAP_COLOR);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(0, 0, r - l, b - t);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		long when = System.currentTimeMillis();
		boolean again = false;
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true, when);
			again |= overlay.draw(canvas, this, false, when);
		}
		super.dispatchDraw(canvas);
		if (again)
			invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		super.onTouchEvent(event);
		// Unlike the library's MapView, a drag does not pan the map here; movement only cancels
		// the tap.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			tapping = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)
				tapping = false;
			break;
		case MotionEvent.ACTION_UP:
			if (tapping && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
				GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
				for (Overlay overlay : new ArrayList<Overlay>(overlays))
					if (overlay.onTap(p, this))
						break;
			}
			tapping = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			tapping = false;
			break;
		}
		return true;
	}
}
