/*
 * Tests DialGauge built on the GPS kph gauge definition: the needle angle for given values, the
 * scale step size, and the colours it draws. Each test opens the DashDisplay activity, builds the
 * gauge on DashDisplay.CONTEXT and registers it with DataSourceManager; tearDown passivates it
 * again. Values go straight to onData, and the angle or a pixel colour is then read from the dial.
 */
package selririo.android.widget.gauge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
public class DialGaugeTest {

	GaugeSettings settings;
	DialGauge gauge;

	@Before
	public void setUp() {
		Robolectric.buildActivity(DashDisplay.class).setup();
		// The definition is looked up by the hash of "@gps" together with the gauge type's
		// ordinal.
		settings = new GaugeSettings(ControllerFactory.findGaugeDefinition("@gps".hashCode(),
				GpsGaugeType.SPEED_KPH.ordinal()), 1);
		gauge = new DialGauge(DashDisplay.CONTEXT, settings);
		DataSourceManager.getInstance().wakeupGauge(gauge);
	}

	@After
	public void tearDown() {
		// Undoes wakeupGauge, so the gauge does not stay registered once the test ends.
		DataSourceManager.getInstance().passivateGauge(gauge);
	}

	private float needleAt(float kmh) {
		gauge.onData(DataType.SPEED_KPH, 0L, kmh);
		return gauge.dial.needleAngle;
	}

	@Test
	public void needleSweepsAroundTheCentreAngle() {
		// 0..240 km/h, centred at 12 o'clock, 275 degrees clockwise
		assertEquals(-137.5f, needleAt(0f), 0.01f);
		// 275 degrees over 240 km/h is about 1.146 degrees per km/h. 0 gives -137.5, 120 gives 0,
		// and 240 gives 137.5.
		assertEquals(0f, needleAt(120f), 0.01f);
		assertEquals(137.5f, needleAt(240f), 0.01f);
		// clamped to the scale
		assertEquals(137.5f, needleAt(300f), 0.01f);
		assertEquals(-137.5f, needleAt(-20f), 0.01f);

		settings.setRotateClockwise(false);
		gauge.applySettings();
		assertEquals(137.5f, needleAt(0f), 0.01f);
		// Counter-clockwise flips the sign. 180 km/h is 60 above the middle, and 60 × 275 / 240 =
		// 68.75, so the angle is -68.75.
		assertEquals(-68.75f, needleAt(180f), 0.01f);
	}

	private Bitmap draw() {
		gauge.applySettings();
		gauge.onData(DataType.SPEED_KPH, 0L, 120f);
		// Measured and laid out at exactly 400 by 400, so (200, 140) and (200, 260) sit 60 px
		// above and below the middle.
		Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		gauge.dial.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		gauge.dial.layout(0, 0, 400, 400);
		gauge.dial.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void scaleStepsDivideTheRangeEvenly() {
		// -15..15 with 10 labels: nine label steps of ten nicks each
		GaugeSettings lateral = new GaugeSettings(ControllerFactory.findGaugeDefinition("@gps".hashCode(),
				GpsGaugeType.LATERAL_G.ordinal()), 1);
		assertEquals(30f / 90, lateral.getValuePerNick(), 1e-6f);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void dialDrawsFaceAndNeedleInTheirColours() {
		// the needle is its bundled orange image, pointing up at 120 km/h: (200, 140) lies on it,
		// (200, 260) on the face below
		int needle = draw().getPixel(200, 140);
		assertTrue(Integer.toHexString(needle), Color.red(needle) > 200 && Math.abs(Color.green(needle) - 0x50) < 10);

		// without bundled images the face is drawn in the background colour, the hand in its own
		settings.setImageNameBackground("");
		settings.setImageNameNeedle("");
		Bitmap bitmap = draw();
		int face = bitmap.getPixel(200, 260);
		// The face pixel must be about half-transparent black: alpha 0x7F within 2, and red plus
		// green plus blue at most 3.
		assertEquals(Integer.toHexString(face), 0x7F, Color.alpha(face), 2);
		assertEquals(Integer.toHexString(face), 0, Color.red(face) + Color.green(face) + Color.blue(face), 3);
		needle = bitmap.getPixel(200, 140);
		assertTrue(Integer.toHexString(needle), Color.red(needle) > 200 && Color.green(needle) < 40);

		// above the warning value the hand turns to the warning colour
		settings.setWarningDataValue(100);
		settings.setWarningColor(0xFF00FF00);
		needle = draw().getPixel(200, 140);
		assertTrue(Integer.toHexString(needle), Color.green(needle) > 200 && Color.red(needle) < 40);
		// and so does the needle image
		settings.setImageNameNeedle(GpsGaugeType.SPEED_KPH.getGaugeDefinition().getImageNameNeedle());
		needle = draw().getPixel(200, 140);
		assertTrue(Integer.toHexString(needle), Color.green(needle) > 200 && Color.red(needle) < 40);
	}
}
