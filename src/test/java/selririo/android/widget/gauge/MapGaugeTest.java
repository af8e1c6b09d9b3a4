/*
 * Tests MapGauge fed LOCATION data directly. The map centre follows fixes only while the gauge is
 * awake, and HUD mode caches a picture of the map for a mirrored draw. Each test opens
 * DashDisplay, builds the gauge on DashDisplay.CONTEXT and wakes it; tearDown passivates it.
 */
package selririo.android.widget.gauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import gps.GpsGaugeType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import selririo.android.ControllerFactory;
import selririo.android.DashDisplay;
import selririo.android.DataSourceManager;
import selririo.android.sensor.DataType;
import selririo.android.test.ShadowLegacyGpsLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLegacyGpsLocationManager.class)
public class MapGaugeTest {

	MapGauge gauge;

	@Before
	public void setUp() {
		Robolectric.buildActivity(DashDisplay.class).setup();
		gauge = new MapGauge(DashDisplay.CONTEXT, new GaugeSettings(ControllerFactory.findGaugeDefinition(
				"@gps".hashCode(), GpsGaugeType.MAP.ordinal()), 1));
		DataSourceManager.getInstance().wakeupGauge(gauge);
	}

	@After
	public void tearDown() {
		DataSourceManager.getInstance().passivateGauge(gauge);
	}

	private void fix(float lat, float lng) {
		// The first two values are latitude and longitude. The other four are passed along and not
		// checked here.
		gauge.onData(DataType.LOCATION, 0L, lat, lng, 5f, 10f, 30f, 90f);
	}

	@Test
	public void mapFollowsTheFixes() {
		fix(51.5f, -0.125f);
		// getMapCenter is in microdegrees: 51.5 × 1E6 = 51500000 and −0.125 × 1E6 = −125000. These
		// floats are exact in binary, so the assertions can demand exact equality.
		assertEquals(51500000, gauge.mapView.getMapCenter().getLatitudeE6());
		assertEquals(-125000, gauge.mapView.getMapCenter().getLongitudeE6());
		fix(51.25f, 0.5f);
		assertEquals(51250000, gauge.mapView.getMapCenter().getLatitudeE6());
		assertEquals(500000, gauge.mapView.getMapCenter().getLongitudeE6());

		// a passivated map ignores fixes; woken again it is where it was
		DataSourceManager.getInstance().passivateGauge(gauge);
		fix(10f, 10f);
		DataSourceManager.getInstance().wakeupGauge(gauge);
		assertEquals(51250000, gauge.mapView.getMapCenter().getLatitudeE6());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void hudModeMirrorsTheMap() {
		gauge.toggleHUDMode();
		assertTrue(gauge.isInHUDMode());
		assertTrue(gauge.mapView.isDrawingCacheEnabled());
		// a fix takes the map's picture; the mirrored draw uses it once and lets it go
		gauge.mapView.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		// Measured and laid out at 200 by 200 before the fix, so the fix has a sized view to
		// picture.
		gauge.mapView.layout(0, 0, 200, 200);
		fix(51.5f, -0.125f);
		assertNotNull(gauge.mapImage);
		gauge.mapView.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
		assertNull(gauge.mapImage);
		// Toggling again leaves HUD mode, so the toggle works both ways.
		gauge.toggleHUDMode();
		assertFalse(gauge.isInHUDMode());
	}
}
