/*
 * Robolectric tests of the Veldavan BMS gauge source. One drives it end to end: a recorded
 * Bluetooth socket feeds text lines in, and both registered current listeners must get each good
 * line's first field while a bad line is logged and skipped. One checks pause and resume with the
 * source left unconfigured. One calls the line parser directly. The end-to-end order matters: set
 * up the display, write the preferences, build and start the source, then wait for the link before
 * writing.
 */
package veldavan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static selririo.android.sensor.RecordingGaugeListener.await;

import android.bluetooth.BluetoothAdapter;
import android.preference.PreferenceManager;

import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import selririo.android.ControllerFactory;
import selririo.android.DashDisplay;
import selririo.android.sensor.DataType;
import selririo.android.sensor.GaugeDataSource;
import selririo.android.sensor.RecordingGaugeListener;
import selririo.android.transport.bluetooth.RecordingBluetoothShadows;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingBluetoothShadows.Device.class)
public class VeldavanBmsControllerTest {

	@Test
	public void linesReachTheCurrentGaugesAndABadLineIsSkipped() throws Exception {
		DashDisplay dash = Robolectric.buildActivity(DashDisplay.class).setup().get();
		// Runs three seconds of work posted by the display's setup before the preferences are
		// written over.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Enables the source and sends its "bth2" connection to a device address; the second test
		// writes none of these keys.
		PreferenceManager.getDefaultSharedPreferences(dash).edit().putBoolean("lmt_enabled", true)
				.putString("lmt_connection", "bth2").putString("bth2_address", "00:11:22:33:44:55").commit();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Drops sockets recorded by earlier tests, so index 0 below is the socket this source
		// opened.
		RecordingBluetoothShadows.SOCKETS.clear();

		RecordingGaugeListener gauge = new RecordingGaugeListener(DataType.CURRENT);
		GaugeDataSource source = ControllerFactory.makeController(VeldavanBmsController.DATASOURCE_ID);
		source.init();
		source.start();
		source.registerGaugeDataListener(gauge);
		RecordingGaugeListener second = new RecordingGaugeListener(DataType.CURRENT);
		source.registerGaugeDataListener(second);
		try {
			// The socket is recorded only once the link is up, so it is read after this wait.
			assertTrue(await(() -> source.getChannel().isConnected()));
			// Bytes written here come out of the socket's input stream, as if the BMS had sent
			// them.
			OutputStream bms = shadowOf(RecordingBluetoothShadows.SOCKETS.get(0)).getInputStreamFeeder();

			bms.write("12.5 3.61 3.58\n\r".getBytes());
			bms.flush();
			assertTrue(gauge.received.toString(), await(() -> gauge.has("CURRENT 12.5")));
			// The second listener is checked without waiting, because both listeners are notified
			// in the same round.
			assertTrue(second.received.toString(), second.has("CURRENT 12.5"));

			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
			// A bad line and a good line in one burst. The good line still arrives as -40.0, so a
			// parse failure ends only that line, not the reading.
			bms.write("?? 3.61\n\r-40 3.60 3.57\n\r".getBytes());
			bms.flush();
			assertTrue(gauge.received.toString(), await(() -> gauge.has("CURRENT -40.0")));
			assertTrue(ShadowLog.getLogsForTag("EVS").stream().anyMatch(
					log -> log.msg.startsWith("Veldavan Error in notifyGauges Invalid Veldavan data line: ??")));
		} finally {
			// Stopped in finally, so the link is closed even when an assertion fails.
			source.stop();
		}
	}

	@Test
	public void aDisabledSourcePausesAndResumesWithoutALink() {
		Robolectric.buildActivity(DashDisplay.class).setup();
		GaugeDataSource source = ControllerFactory.makeController(VeldavanBmsController.DATASOURCE_ID);
		source.init();
		source.start();
		source.pause();
		source.resume();
		// With no enabled connection, pause then resume leaves the source asking to be restarted.
		assertTrue(source.needsRestart());
	}

	@Test
	public void theFirstFieldOfATrimmedLineIsTheCurrent() throws Exception {
		// Frames keep their terminator and the NUL bytes of the packet buffer.
		assertEquals(-7.25f, VeldavanData.parse("-7.25 3.61 3.58\n\r\0\0\0").current, 0f);
		// A bare number with no terminator also parses. The three rejected inputs are the empty
		// string, a terminator alone and a non-numeric first field, and each error quotes the line
		// as given.
		assertEquals(310f, VeldavanData.parse("310").current, 0f);
		for (String bad : new String[] {"", "\n\r\0", "A 3.61"}) {
			try {
				VeldavanData.parse(bad);
				fail(bad);
			} catch (Exception e) {
				assertEquals("Invalid Veldavan data line: " + bad, e.getMessage());
			}
		}
	}
}
