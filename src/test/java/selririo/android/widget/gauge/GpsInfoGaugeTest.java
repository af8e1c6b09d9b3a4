/*
 * Tests how GpsInfoGauge shows a bearing. Values go straight to onData once the gauge is
 * registered, and bearing() joins the prefix, number and suffix views, putting a space between
 * each.
 */
package selririo.android.widget.gauge;

import static org.junit.Assert.assertEquals;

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
	public void bearingReadsInQuadrants() {
		gauge.onData(DataType.BEARING, 0L, 300f);
		// 300° is 60° west of north, read as N 60 °W. 200° is 20° west of south, read as S 20 °W.
		assertEquals("N 60 °W", bearing());
		gauge.onData(DataType.BEARING, 0L, 200f);
		assertEquals("S 20 °W", bearing());
		// zero is no bearing: the last one stays
		gauge.onData(DataType.BEARING, 0L, 0f);
		assertEquals("S 20 °W", bearing());
	}
}
