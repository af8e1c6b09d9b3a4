/*
 * Tests OnboardGpsChannel.locationFilter. It returns the fix it keeps and null for one it drops,
 * and it may strip speed or altitude from a fix it keeps. onLocationChanged is used to record an
 * earlier fix, so that the speed between two fixes can be checked.
 */
package selririo.android.transport.onboardgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import selririo.android.transport.ChannelConfig;
import selririo.android.transport.ChannelType;
import selririo.android.transport.PacketType;

@RunWith(RobolectricTestRunner.class)
public class LocationFilterTest {
	private final OnboardGpsChannel channel = new OnboardGpsChannel(
			new ChannelConfig(ChannelType.GPS_ONBOARD, PacketType.ANDROID_LOCATION, "Onboard GPS", null), null, null);

	private static Location fix(double latitude, double longitude, float accuracy) {
		Location loc = new Location("gps");
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		loc.setAccuracy(accuracy);
		return loc;
	}

	@Test
	public void dropsFixesAtZeroOrLessAccurateThan48m() {
		// A zero latitude or a zero longitude drops the fix even at 5 m accuracy. At the other
		// bound, 48 m passes and 48.5 m does not.
		assertNull(channel.locationFilter(fix(0.0, -0.12, 5f)));
		assertNull(channel.locationFilter(fix(51.5, 0.0, 5f)));
		assertNull(channel.locationFilter(fix(51.5, -0.12, 48.5f)));
		Location edge = fix(51.5, -0.12, 48f);
		assertSame(edge, channel.locationFilter(edge));
	}

	@Test
	public void keepsAFixAQuarterSecondAfterTheLast() {
		Location last = fix(51.5, -0.12, 5f);
		last.setTime(1_000L);
		channel.onLocationChanged(last);
		// about 5.6 m on in 250 ms: 22 m/s
		Location next = fix(51.50005, -0.12, 5f);
		next.setTime(1_250L);
		assertSame(next, channel.locationFilter(next));
	}

	@Test
	public void stripsImplausibleSpeedAndAltitudeFromKeptFixes() {
		Location fast = fix(51.5, -0.12, 5f);
		// 71 m/s loses its speed while 70 m/s keeps it, so the limit lies between the two.
		fast.setSpeed(71f);
		assertFalse(channel.locationFilter(fast).hasSpeed());
		Location quick = fix(51.5, -0.12, 5f);
		quick.setSpeed(70f);
		assertEquals(70f, channel.locationFilter(quick).getSpeed(), 0f);

		// After fixes at 100, 110 and 120 m keep their altitude, one at 500 m loses its altitude
		// but keeps its position.
		for (double altitude : new double[] {100, 110, 120}) {
			Location loc = fix(51.5, -0.12, 5f);
			loc.setAltitude(altitude);
			assertTrue(channel.locationFilter(loc).hasAltitude());
		}
		Location jump = fix(51.5, -0.12, 5f);
		jump.setAltitude(500);
		Location kept = channel.locationFilter(jump);
		assertFalse(kept.hasAltitude());
		assertEquals(51.5, kept.getLatitude(), 0);
	}
}
