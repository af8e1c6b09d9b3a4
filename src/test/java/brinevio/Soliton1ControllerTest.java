/*
 * Drives the Soliton1 data source end to end in Robolectric, with a started DashDisplay providing
 * the app context. One test sends real UDP datagrams to the controller, one only steps its pause
 * and resume, and one feeds it from the simulator channel. Readings reach each registered
 * RecordingGaugeListener as strings such as "RPM 3000.0", and the tests poll for them with await.
 * A test that starts a source or channel stops or closes it in finally, so the port and threads
 * are free for the next test.
 */
package brinevio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selririo.android.sensor.RecordingGaugeListener.await;

import android.preference.PreferenceManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import selririo.android.ControllerFactory;
import selririo.android.DashDisplay;
import selririo.android.sensor.DataType;
import selririo.android.sensor.GaugeDataSource;
import selririo.android.sensor.RecordingGaugeListener;
import selririo.android.transport.Channel;
import selririo.android.transport.ChannelConfig;
import selririo.android.transport.ChannelType;
import selririo.android.transport.ConnectionListener;
import selririo.android.transport.PacketType;
import selririo.android.transport.TransportChannel;
import selririo.android.transport.TransportChannelFactory;

@RunWith(RobolectricTestRunner.class)
public class Soliton1ControllerTest {

	/**
	 * Shared by the tests that register it; it records each voltage, current, temperature and rpm
	 * reading it is given.
	 */
	private final RecordingGaugeListener gauge = new RecordingGaugeListener(DataType.VOLTAGE,
			DataType.CURRENT, DataType.TEMPERATURE_CELCIUS, DataType.RPM);

	@Before
	public void startDashboard() {
		Robolectric.buildActivity(DashDisplay.class).setup();
		// Running the main looper for three seconds lets the activity's start-up work finish
		// before a test makes its own source.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** A little-endian word per field: ticks (0), volts (4), amps (5), tenths of °C (6), rpm (13). */
	private static void send(int ticks, int volts, int amps, int temp, int rpm) throws Exception {
		// Fields that are not set stay zero; 64 bytes reach word 13 at bytes 26 and 27.
		byte[] b = new byte[64];
		int[][] words = {{0, ticks}, {4, volts}, {5, amps}, {6, temp}, {13, rpm}};
		for (int[] w : words) {
			// Low byte first: rpm 3000 (0x0BB8) puts 0xB8 in b[26] and 0x0B in b[27]. The byte
			// cast keeps only the low eight bits of each value.
			b[w[0] * 2] = (byte) w[1];
			b[w[0] * 2 + 1] = (byte) (w[1] >> 8);
		}
		try (DatagramSocket s = new DatagramSocket()) {
			// Sent from an unbound local socket to the loopback port the controller is expected to
			// listen on.
			s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 48879));
		}
	}

	@Test
	public void datagramsReachEveryGaugeOncePer200Ticks() throws Exception {
		GaugeDataSource source = ControllerFactory.makeController(Soliton1Controller.DATASOURCE_ID);
		source.init();
		source.start();
		source.registerGaugeDataListener(gauge);
		RecordingGaugeListener secondRpm = new RecordingGaugeListener(DataType.RPM);
		// A second listener for the same type checks that a reading goes to every listener, not
		// only the first.
		source.registerGaugeDataListener(secondRpm);
		try {
			// bound to its port, the channel counts as connected
			assertTrue(await(() -> source.getChannel().isConnected()));
			assertTrue(((TransportChannel) source.getChannel()).isConnectedConfirmed());
			send(200, 350, 120, 253, 3000);
			assertTrue(gauge.received.toString(), await(() -> gauge.has(
					"VOLTAGE 350.0", "CURRENT 120.0", "TEMPERATURE_CELCIUS 25.3", "RPM 3000.0")));
			// No await here: by the time the first listener holds all four values, the second is
			// expected to have its rpm too.
			assertTrue(secondRpm.received.toString(), secondRpm.has("RPM 3000.0"));

			// Same 200-tick window: dropped; the next window is passed on.
			send(399, 350, 999, 253, 3000);
			send(400, 350, 50, 253, 3000);
			// Tick 399 falls in the same window as 200 and must be dropped; 400 starts the next
			// window, so only current 50 arrives.
			assertTrue(await(() -> gauge.has("CURRENT 50.0")));
			assertFalse(gauge.has("CURRENT 999.0"));
		} finally {
			source.stop();
		}
	}

	@Test
	public void aSourceWithoutALinkPausesAndResumes() {
		// The enabled preference is set but no link stands behind it, so after pause and resume
		// the source is expected to report that it needs a restart.
		PreferenceManager.getDefaultSharedPreferences(DashDisplay.CONTEXT).edit().putBoolean("sol_enabled", true).commit();
		GaugeDataSource source = ControllerFactory.makeController(Soliton1Controller.DATASOURCE_ID);
		source.init();
		source.start();
		source.pause();
		source.resume();
		assertTrue(source.needsRestart());
	}

	@Test
	public void simulatorChannelFeedsTestPacketsToTheGauges() throws Exception {
		Soliton1Controller source = (Soliton1Controller) ControllerFactory.makeController(Soliton1Controller.DATASOURCE_ID);
		source.registerGaugeDataListener(gauge);
		// The simulator channel is given the source itself as its receiver, so its test packets
		// reach the gauges without any socket.
		Channel channel = TransportChannelFactory.createChannel(
				new ChannelConfig(ChannelType.UDP_SIMULATOR, PacketType.UDP_DATAGRAM, "Simulator", 0),
				source, new ConnectionListener() {
					public void onStatusChange(int statusType, int status) {}
					public void onConnecting(int info) {}
					public void onConnected() {}
					public void onDisconnected() {}
					public void onListening() {}
					public void onHeartbeat() {}
				});
		try {
			assertTrue(channel.connect());
			channel.run();
			// The test packets ramp the current and rpm from one tick to the next.
			assertTrue(gauge.received.toString(), await(() -> gauge.has("VOLTAGE 256.0")
					&& gauge.received.stream().filter(s -> s.startsWith("RPM")).distinct().count() > 1));
		} finally {
			channel.close();
		}
	}
}
