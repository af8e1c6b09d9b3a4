/*
 * Drives the GPS gauges end to end. Each test adds gauges through the activity's options menu, as
 * a user would, then feeds simulated locations and GNSS status through the shadow location manager
 * and reads what the gauges show. setUp clears the process-wide app state before building the
 * activity, so gauges and sources from earlier tests do not carry over. fix() numbers each
 * location, so both of its clocks advance one second per fix; the speed, acceleration and lateral
 * checks depend on that.
 */
package selririo.android.widget.gauge;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.view.MenuItem;

import com.google.android.maps.GeoPoint;
import gps.GpsGaugeType;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import selririo.android.CoreApplication;
import selririo.android.DashDisplay;
import selririo.android.DataSourceManager;
import selririo.android.GaugeManager;
import selririo.android.R;
import selririo.android.TestState;
import selririo.android.sensor.GaugeDataSource;
import selririo.android.test.ShadowLegacyGpsLocationManager;
import selririo.android.transport.Channel;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLegacyGpsLocationManager.class)
public class GpsGaugesTest {
	private DashDisplay activity;
	private ShadowLocationManager gps;
	private int fixes;

	@Before
	public void setUp() {
		TestState.reset();
		activity = Robolectric.buildActivity(DashDisplay.class).setup().get();
		gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
	}

	/** Picks an entry of the options menu's submenus, as the user does. */
	private void select(CharSequence title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Searches each top-level item's submenu for the title and selects the first match.
			// fail() ends the test when no submenu has it.
			MenuItem item = ((RoboMenu) menu.getItem(i).getSubMenu()).findMenuItem(title);
			if (item != null) {
				activity.onOptionsItemSelected(item);
				return;
			}
		}
		fail(title + " is not in the menu");
	}

	@SuppressWarnings("unchecked")
	private <T extends AbstractGauge> T add(GpsGaugeType type) {
		String title = type.getGaugeDefinition().getTitle();
		// Gauge types whose definition has no title are looked up in the menu by their enum name.
		select(title != null ? title : type.name());
		List<AbstractGauge> page = GaugeManager.getInstance().getGaugeViewList(CoreApplication.getInstance().getCurrentPageIdx());
		return (T) page.get(page.size() - 1);
	}

	/** A fix one second after the last, 120.5 m up, heading south-east. */
	private void fix(double latitude, double longitude, float speed) {
		fix(latitude, longitude, speed, 135f);
	}

	private void fix(double latitude, double longitude, float speed, float bearing) {
		fixes++;
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		loc.setAccuracy(6.5f);
		loc.setSpeed(speed);
		loc.setAltitude(120.5);
		loc.setBearing(bearing);
		// Wall time and elapsed realtime both step 1 s per fix, so the first fix in a test is at 1
		// s elapsed.
		loc.setTime(1_700_000_000_000L + fixes * 1000L);
		loc.setElapsedRealtimeNanos(fixes * 1_000_000_000L);
		gps.simulateLocation(loc);
		// Runs queued main-looper work, so the listeners have handled the fix before the caller
		// asserts.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void speedDialsShowTheFixSpeedInTheirUnitsAndSkipAJumpNoCarCanMake() {
		DialGauge kmh = add(GpsGaugeType.SPEED_KPH);
		DialGauge mph = add(GpsGaugeType.SPEED_MPH);
		DialGauge knots = add(GpsGaugeType.SPEED_KNOTS);
		fix(51.5, -0.12, 20f);
		// 20 m/s × 3.6 = 72 km/h. 44.74 mph and 38.88 knots are the same speed in those units.
		assertEquals(72f, kmh.dial.value, 0.01f);
		assertEquals(44.74f, mph.dial.value, 0.01f);
		assertEquals(38.88f, knots.dial.value, 0.01f);
		// 3 km in one second
		fix(51.527, -0.12, 31f);
		// The jump is dropped rather than shown: the dial still reads the first fix's 72 km/h, not
		// 31 m/s.
		assertEquals(72f, kmh.dial.value, 0.01f);
	}

	@Test
	public void withLocationOffTheGpsWaitsForTheWatchdogToStartItAgain() {
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
			gps.setProviderEnabled(provider, false);
		}
		add(GpsGaugeType.SPEED_KPH);
		GaugeDataSource source = DataSourceManager.getInstance().getDataSource("@gps");
		// With all three providers off, adding the gauge leaves the source flagged for restart.
		// Re-enabling GPS and calling start by hand then puts the channel into connecting.
		assertTrue(source.needsRestart());
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		source.start();
		assertTrue(source.getChannel().isConnecting());
	}

	@Test
	public void accelerationAndLateralDialsWorkFromTheLastFix() {
		DialGauge acceleration = add(GpsGaugeType.ACCELERATION);
		DialGauge lateral = add(GpsGaugeType.LATERAL_G);
		// speeding up from 10 to 13 m/s in one second, heading north-west
		fix(51.5, -0.12, 10f, 350f);
		fix(51.5001, -0.12, 13f, 350f);
		// Acceleration is the change in speed per second: (13 − 10) / 1 s = 3 m/s². The bearing
		// has not changed, so lateral is 0.
		assertEquals(3f, acceleration.dial.value, 0.01f);
		assertEquals(0f, lateral.dial.value, 0.01f);
		// turning right across north, 20 degrees in one second at 13 m/s
		fix(51.5002, -0.12, 13f, 10f);
		// Bearing 350 to 10 counts as +20 degrees across north, not −340. Lateral is speed times
		// turn rate, 13 × 0.349 rad/s ≈ 4.54. Speed is unchanged, so acceleration is 0.
		assertEquals(13f * (float) Math.toRadians(20), lateral.dial.value, 0.01f);
		assertEquals(0f, acceleration.dial.value, 0.01f);
	}

	@Test
	public void infoPanelShowsPositionAndSatellitesInFixAndAStaleFixDropsToConnecting() throws Exception {
		GpsInfoGauge info = add(GpsGaugeType.GPS_INFO);
		fix(51.5012, -0.1234, 20f);
		// 51.5012° is 51° 30' 4.32", shown as 4". −0.1234° is 0° 7' 24.24" W. A bearing of 135°
		// reads as S 45°E.
		assertEquals("51°30'4\"N ", info.latTextView.getText().toString());
		assertEquals("0°7'24\"W", info.longTextView.getText().toString());
		assertEquals("120.5", info.altitudeTextView.getText().toString());
		assertEquals("6", info.satAccTextView.getText().toString());
		assertEquals("S 45°E", info.bearingPrefixTextView.getText() + " " + info.bearingTextView.getText()
				+ info.bearingSuffixTextView.getText());

		GnssStatus.Builder sky = new GnssStatus.Builder();
		for (int svid = 1; svid <= 5; svid++) {
			// Five GPS satellites, each with ephemeris and almanac, and all except svid 3 used in
			// the fix, so the count reads 4.
			sky.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 45f, 90f, true, true, svid != 3, false, 0f, false, 0f);
		}
		gps.simulateGnssStatus(sky.build());
		shadowOf(getMainLooper()).idle();
		assertEquals("4", info.satCountTextView.getText().toString());

		// satellites but no fix for over 3 s: the GPS is connecting again, and its icon says so
		Channel channel = DataSourceManager.getInstance().getDataSource("@gps").getChannel();
		assertTrue(channel.isConnected());
		// Waits on the real clock, so the next status event finds the last fix over 3 s old.
		Thread.sleep(3100);
		gps.simulateGnssStatus(sky.build());
		shadowOf(getMainLooper()).idle();
		assertTrue(channel.isConnecting());
		DataSourceManager.getInstance().getDataSource("@gps").getStatusIcon().performClick();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("GPS is CONNECTING."));
	}

	@Test
	public void mapFollowsFixesAndATapNearTheCarShowsItsSpeed() {
		MapGauge map = add(GpsGaugeType.MAP);
		fix(51.5, -0.12, 20f);
		assertEquals(51.5, map.mapView.getMapCenter().getLatitudeE6() / 1E6, 1E-5);
		assertEquals(-0.12, map.mapView.getMapCenter().getLongitudeE6() / 1E6, 1E-5);
		fix(51.5001, -0.12, 10f);
		assertEquals(51.5001, map.mapView.getMapCenter().getLatitudeE6() / 1E6, 1E-5);

		MapGauge.MyCustomLocationOverlay car = (MapGauge.MyCustomLocationOverlay) map.mapView.getOverlays().get(0);
		car.onTap(new GeoPoint(51500200, -120000), map.mapView);
		// The tap is 0.0001 degrees north of the last fix, near enough to hit the car. That fix's
		// 10 m/s shows as 36.0 km/h.
		assertEquals("36.0 km/h", ShadowToast.getTextOfLatestToast());

		select(activity.getText(R.string.MENU_SET_UNITS_MILES));
		car.onTap(new GeoPoint(51500200, -120000), map.mapView);
		// After switching to miles, the same 10 m/s shows as 22.36… mph.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("22\\.36\\d* mph"));
	}
}
