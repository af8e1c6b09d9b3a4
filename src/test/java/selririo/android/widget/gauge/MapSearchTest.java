/*
 * Tests the map gauge's venue search end to end against a local VenueSearchServer on a free port.
 * The map is added from the options menu, its gauge menu is opened by a long press, and a keyword
 * is typed into the search dialog. Results arrive asynchronously as a new last overlay. pick and
 * search drive the UI as a user would, and find locates widgets in the dialog's view tree.
 */
package selririo.android.widget.gauge;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static selririo.android.sensor.RecordingGaugeListener.await;

import android.graphics.Point;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

import com.google.android.maps.GeoPoint;
import com.sun.net.httpserver.HttpServer;

import gps.GpsGaugeType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import selririo.android.DashDisplay;
import selririo.android.GaugeManager;
import selririo.android.R;
import selririo.android.TestState;
import selririo.android.sensor.DataType;
import selririo.android.test.ShadowLegacyGpsLocationManager;
import venuesearch.VenueSearchServer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLegacyGpsLocationManager.class)
public class MapSearchTest {
	/** The options menu numbers its add-gauge items from 100, GPS's first, in GpsGaugeType order. */
	private static final int ADD_GPS_MAP = 100 + GpsGaugeType.MAP.ordinal();

	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		TestState.reset();
		// Port 0 lets the system pick a free port; the test reads it back from the server's
		// address to build the search URL.
		server = VenueSearchServer.start(0);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Depth-first search that returns the first view of the given class, the starting view
	 * included, or null if there is none.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Opens the map's gauge menu with a long press on the map and picks an entry. */
	private static void pick(MapGauge map, int title) {
		shadowOf(getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
		// Advances the looper clock past the long-press timeout while the finger is still down, so
		// the long press fires before ACTION_UP.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 40, 40, 0));
		// a touch opens the context menu as a popup at the finger
		ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (map.getContext().getText(title).equals(((MenuItem) items.getItem(i)).getTitle())) {
				menu.performItemClick(i);
				return;
			}
		fail(map.getContext().getText(title) + " is not in the gauge menu");
	}

	private static MapGauge.MyItemizedOverlay search(MapGauge map, String keyword) throws InterruptedException {
		pick(map, R.string.MENU_GAUGE_SEARCH);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		find(dialog, EditText.class).setText(keyword);
		// The last overlay before the click. The search counts as finished once a different object
		// is last.
		Object before = map.mapOverlays.get(map.mapOverlays.size() - 1);
		find(dialog, Button.class).performClick();
		// the request runs off the UI thread: the click returns before any result is shown
		assertSame(before, map.mapOverlays.get(map.mapOverlays.size() - 1));
		assertTrue(await(() -> map.mapOverlays.get(map.mapOverlays.size() - 1) != before));
		return (MapGauge.MyItemizedOverlay) map.mapOverlays.get(map.mapOverlays.size() - 1);
	}

	@Test
	public void searchShowsTheNearestMatchingVenuesAndATapOnOneShowsItsAddress() throws Exception {
		DashDisplay activity = Robolectric.buildActivity(DashDisplay.class).setup().get();
		// Points the search at the local server. commit writes synchronously, so the setting is in
		// place before the map is added.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("venue_search_url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
		activity.openOptionsMenu();
		shadowOf(activity).clickMenuItem(ADD_GPS_MAP);
		// After reset() the map is the only gauge, so the first one from getAllGauges is the map.
		MapGauge map = (MapGauge) GaugeManager.getInstance().getAllGauges().iterator().next();
		// the car stands on Market Square; the search goes out around the map's centre
		map.onData(DataType.LOCATION, 0L, 52.1001f, 5.2002f);
		shadowOf(getMainLooper()).idle();
		// Switches the map to satellite view before searching, and the assertion shows the gauge
		// menu entry took effect.
		pick(map, R.string.MENU_GAUGE_TOGGLEMAP);
		assertTrue(map.mapView.isSatellite());

		MapGauge.MyItemizedOverlay cafes = search(map, "CAFE");
		assertEquals("Found 3 items", ShadowToast.getTextOfLatestToast());
		// Index 0 is the venue under the car, so results are ordered nearest first.
		assertEquals("Market Square Cafe", cafes.createItem(0).getTitle());
		assertEquals("Fenside Cafe", cafes.createItem(1).getTitle());
		assertEquals("Old Mill Cafe and Bakery", cafes.createItem(2).getTitle());

		// Projects the venue's microdegree point to screen pixels, so a short tap lands on its
		// marker. The toast joins the venue's title and address with a newline.
		Point p = map.mapView.getProjection().toPixels(new GeoPoint(52104500, 5210100), null);
		long t = SystemClock.uptimeMillis();
		map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		assertEquals("Fenside Cafe\n 14 Fenside Road", ShadowToast.getTextOfLatestToast());

		// eleven names hold an "a"; the map asks for ten at most
		assertEquals(10, search(map, "a").size());
		assertEquals("Found 10 items", ShadowToast.getTextOfLatestToast());
		search(map, "zzz");
		assertEquals("Found 0 items", ShadowToast.getTextOfLatestToast());
		// each search replaces the last one's markers; the car and HUD overlays stay
		assertEquals(3, map.mapOverlays.size());
		assertTrue(map.mapOverlays.get(1) instanceof MapGauge.HudMapOverlay);
	}
}
