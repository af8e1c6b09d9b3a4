package selririo.android.widget.gauge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import gps.GpsGaugeType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import selririo.android.ControllerFactory;
import selririo.android.DashDisplay;
import selririo.android.DataSourceManager;
import selririo.android.sensor.DataType;
import selririo.android.test.ShadowLegacyGpsLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLegacyGpsLocationManager.class)
public class GpsInfoGaugeTest {

	GpsInfoGauge gauge;

	@Before
	public void setUp() {
		Robolectric.buildActivity(DashDisplay.class).setup();
		gauge = new GpsInfoGauge(DashDisplay.CONTEXT, new GaugeSettings(ControllerFactory.findGaugeDefinition(
				"@gps".hashCode(), GpsGaugeType.GPS_INFO.ordinal()), 1));
		DataSourceManager.getInstance().wakeupGauge(gauge);
	}

	@After
	public void tearDown() {
		DataSourceManager.getInstance().passivateGauge(gauge);
	}

	private String bearing() {
		return gauge.bearingPrefixTextView.getText() + " " + gauge.bearingTextView.getText() + " "
				+ gauge.bearingSuffixTextView.getText();
	}

	@Test
	public void showsLocationAndSatellites() {
		// latitude, longitude, accuracy, speed, altitude, bearing
		gauge.onData(DataType.LOCATION, 0L, 51.50735f, -0.12776f, 12.7f, 3f, 123.456f, 135f);
		gauge.onData(DataType.SATELLITE_COUNT, 0L, 7f);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("51°30'26\"N ", gauge.latTextView.getText().toString());
		assertEquals("0°7'39\"W", gauge.longTextView.getText().toString());
		assertEquals("123.46", gauge.altitudeTextView.getText().toString());
		assertEquals("12", gauge.satAccTextView.getText().toString());
		assertEquals("S 45 °E", bearing());
		assertEquals("7", gauge.satCountTextView.getText().toString());
	}

	@Test
	public void bearingReadsInQuadrants() {
		gauge.onData(DataType.BEARING, 0L, 300f);
		assertEquals("N 60 °W", bearing());
		gauge.onData(DataType.BEARING, 0L, 200f);
		assertEquals("S 20 °W", bearing());
		// zero is no bearing: the last one stays
		gauge.onData(DataType.BEARING, 0L, 0f);
		assertEquals("S 20 °W", bearing());
	}
}
