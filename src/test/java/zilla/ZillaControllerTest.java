/*
 * Robolectric tests of the Zilla controller source. The end-to-end test plays the Zilla's menu
 * console over a recorded Bluetooth socket: the source must answer the main menu prompt with "p"
 * and the DAQ menu with "Q4", then turn DAQ lines into current, voltage, temperature and RPM
 * values. A line starting with "S" must drop it back to menu handling. A second test shows that
 * with no preferences a paired device without a name is not used, and a third parses DAQ lines
 * directly.
 */
package zilla;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static selririo.android.sensor.RecordingGaugeListener.await;
import static selririo.android.transport.bluetooth.RecordingBluetoothShadows.readUntil;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import selririo.android.ControllerFactory;
import selririo.android.DashDisplay;
import selririo.android.sensor.DataType;
import selririo.android.sensor.GaugeDataSource;
import selririo.android.sensor.RecordingGaugeListener;
import selririo.android.transport.bluetooth.RecordingBluetoothShadows;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingBluetoothShadows.Device.class)
public class ZillaControllerTest {

	@Test
	public void menusLeadIntoDaqLinesThatReachTheGauges() throws Exception {
		DashDisplay dash = Robolectric.buildActivity(DashDisplay.class).setup().get();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		PreferenceManager.getDefaultSharedPreferences(dash).edit().putBoolean("zil_enabled", true)
				.putString("zil_connection", "bth1").putString("bth1_address", "00:11:22:33:44:55").commit();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Clears sockets left by earlier tests, so index 0 is this source's socket.
		RecordingBluetoothShadows.SOCKETS.clear();

		RecordingGaugeListener gauge = new RecordingGaugeListener(DataType.CURRENT, DataType.VOLTAGE,
				DataType.TEMPERATURE_CELCIUS, DataType.RPM);
		GaugeDataSource source = ControllerFactory.makeController(ZillaController.DATASOURCE_ID);
		source.init();
		source.start();
		source.registerGaugeDataListener(gauge);
		// a second current dial, on the other scale, gets the same value in the same round
		RecordingGaugeListener high = new RecordingGaugeListener(DataType.CURRENT);
		// Registered after the first listener, yet expected to get the same current value.
		source.registerGaugeDataListener(high);
		try {
			assertTrue(await(() -> source.getChannel().isConnected()));
			BluetoothSocket socket = RecordingBluetoothShadows.SOCKETS.get(0);
			// Writing to the feeder is what the source reads; the sink holds what the source
			// sends.
			OutputStream zilla = shadowOf(socket).getInputStreamFeeder();
			InputStream sent = shadowOf(socket).getOutputStreamSink();
			// The seen buffer accumulates across every readUntil call, so each endsWith checks the
			// whole order of commands sent so far.
			StringBuilder seen = new StringBuilder();

			// A main menu ending in the "State: 1311" prompt, which the source answers with "p".
			zilla.write("d) Display settings\rState: 1311\r".getBytes());
			zilla.flush();
			assertTrue(readUntil(sent, seen, "p\r").endsWith("p\r"));

			zilla.write("Q) DAQ <1-4> D) Defaults\rState: 1311\r".getBytes());
			zilla.flush();
			// "Q4" must follow the earlier "p" directly, with nothing sent between them.
			assertTrue(readUntil(sent, seen, "Q4\r").endsWith("p\rQ4\r"));

			// batteryAmps = motor volts * armature amps / battery volts = 280 * 750 / 273
			zilla.write("5 1E 4B 5A 6B 9C A0 A6 84 0\r".getBytes());
			zilla.flush();
			// One DAQ line fills all four gauge types at once. The current is 769, not 769.23,
			// because the result is truncated.
			assertTrue(gauge.received.toString(), await(() -> gauge.has(
					"CURRENT 769.0", "VOLTAGE 273.0", "TEMPERATURE_CELCIUS 94.0", "RPM 3000.0")));
			// No await here, since both current listeners are served from the same line.
			assertTrue(high.received.toString(), high.has("CURRENT 769.0"));

			// A line starting with 'S' leaves DAQ mode: the next DAQ line is not read and the
			// main menu is answered again.
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
			// The stop line, a DAQ line that must be ignored and a fresh main menu, all in one
			// write.
			zilla.write("Stop\r5 2E 4B 5A 6B 9C A0 A6 84 0\rd) Display settings\rState: 1311\r".getBytes());
			zilla.flush();
			// The new "p" comes right after the earlier "Q4", so neither the stop line nor the
			// ignored DAQ line caused anything to be sent.
			assertTrue(readUntil(sent, seen, "Q4\rp\r").endsWith("Q4\rp\r"));
			assertFalse(gauge.has("RPM 4600.0"));
		} finally {
			source.stop();
		}
	}

	@Test
	public void withoutSettingsAPairedDeviceWithNoNameIsPassedOver() {
		Robolectric.buildActivity(DashDisplay.class).setup();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// The only bonded device has an address but no name.
		shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice("00:11:22:33:44:55")));
		GaugeDataSource source = ControllerFactory.makeController(ZillaController.DATASOURCE_ID);
		source.init();
		source.start();
		// No address was written to the preferences, so the source does not fall back to the
		// nameless paired device and asks for configuration instead.
		assertEquals("Please configure bluetooth and zilla preferences", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void daqLinesParseAsHexFieldsAndBadLinesNameTheLine() throws Exception {
		// The false flag selects Z2K scaling; the Z1K case below passes true and gets half the
		// armature current.
		DAQData z2k = DAQData.parse("5 1E 4B 5A 6B 9C A0 A6 84 0", false);
		assertEquals(3000, z2k.speed);
		assertEquals(750, z2k.armatureCurrent);
		assertEquals(900, z2k.currentLimit);
		assertEquals(273, z2k.batteryVoltage);
		assertEquals(280, z2k.motorVoltage);
		assertEquals(94, z2k.heatSinkTemp);
		assertEquals(0x84, z2k.status);
		// 280 * 750 / 273 is 769.23, so batteryAmps is truncated toward zero.
		assertEquals(769, z2k.batteryAmps);
		// A Z1K reads its current ADC at 5 A a step
		assertEquals(375, DAQData.parse("5 1E 4B 5A 6B 9C A0 A6 84 0", true).armatureCurrent);
		// No battery voltage: no battery current
		assertEquals(0, DAQData.parse("5 1E 4B 5A 6B 0 A0 A6 84 0", false).batteryAmps);

		// Rejected inputs are a line with nine fields, a field that is not hex, and a doubled
		// space. Each error message quotes the whole line.
		for (String bad : new String[] {"5 1E 4B 5A 6B 9C A0 A6 84", "5 1E 4B 5A 6B 9C A0 A6 XX 0", "5  1E 4B 5A 6B 9C A0 A6 84 0"}) {
			try {
				DAQData.parse(bad, false);
				fail(bad);
			} catch (Exception e) {
				assertEquals("Invalid DAQ data line: " + bad, e.getMessage());
			}
		}
	}
}
