/*
 * Tests how BlueToothChannel splits a byte stream into packets, and how its connect and accept
 * threads end when no socket can be made. The packet test gives a fresh channel an in-memory
 * stream in place of a socket. The thread test swaps in shadows that fail socket creation and
 * records any uncaught exception from any thread.
 */
package selririo.android.transport.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import selririo.android.transport.ChannelConfig;
import selririo.android.transport.ChannelType;
import selririo.android.transport.PacketType;

@RunWith(RobolectricTestRunner.class)
public class BlueToothChannelTest {

	private static String[] packets(ChannelConfig config, String stream, int count) throws Exception {
		BlueToothChannel channel = new BlueToothChannel(config, null, null, false);
		channel.init();
		// init runs first, and the inputStream is then replaced, so packets are read from the
		// given text with no socket involved.
		channel.inputStream = new ByteArrayInputStream(stream.getBytes());
		String[] read = new String[count];
		for (int i = 0; i < count; i++) {
			// Each call returns the next packet. Past the end of a variable-length stream it
			// returns an empty one, as the last element of the first assertion shows.
			read[i] = channel.getPacketBuffer().toString();
		}
		return read;
	}

	@Test
	public void packetsEndAtTheConfiguredTerminatorOrAtEndOfStream() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ChannelConfig config = new ChannelConfig(ChannelType.BLUETOOTH, PacketType.ASCII_VARIABLE_LENGTH,
				"Test", "00:11:22:33:44:55");

		// The default terminator is CR LF: a lone LF or CR stays inside the packet.
		assertArrayEquals(new String[] {"AB\r\n", "C\nD\rE\r\n", "FG", ""},
				packets(config, "AB\r\nC\nD\rE\r\nFG", 4));

		config.setTerminationSequence(new byte[] {'\r'});
		// With CR alone as the terminator, the LF that follows the first CR starts the second
		// packet.
		assertArrayEquals(new String[] {"State: 1311\r", "\np\r"}, packets(config, "State: 1311\r\np\r", 2));

		// A fixed-length packet fills the buffer; a stream that ends inside one is an I/O error.
		ChannelConfig fixed = new ChannelConfig(ChannelType.BLUETOOTH, PacketType.ASCII_FIXED_PACKET_LENGTH,
				"Test", "00:11:22:33:44:55");
		// 16 characters times 64 gives 1024 characters, which the first assertion shows is exactly
		// one fixed-length packet. The two extra bytes start a second packet that the stream
		// cannot finish.
		String full = "0123456789ABCDEF".repeat(64);
		assertArrayEquals(new String[] {full}, packets(fixed, full + "AB", 1));
		assertThrows(EOFException.class, () -> packets(fixed, full + "AB", 2));
	}

	@Implements(BluetoothDevice.class)
	public static class NoSocketDevice extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			throw new IOException("Bluetooth is off");
		}
	}

	/** Leaves the app without a listening socket, as a failed listen does. */
	@Implements(BluetoothAdapter.class)
	public static class NoListenAdapter extends ShadowBluetoothAdapter {
		@Implementation
		protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
			return null;
		}
	}

	@Test
	@Config(shadows = {NoSocketDevice.class, NoListenAdapter.class})
	public void aSocketThatCannotBeMadeEndsItsThreadQuietly() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Connect and accept run on their own threads, so an exception there would reach the
		// default handler and not the test. Recording it lets the final assertion catch it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			for (boolean server : new boolean[] {false, true}) {
				BlueToothChannel channel = new BlueToothChannel(new ChannelConfig(ChannelType.BLUETOOTH,
						PacketType.ASCII_VARIABLE_LENGTH, "Test", "00:11:22:33:44:55"), null, null, server);
				channel.doConnect();
				// The server flag picks which thread to check: acceptThread for a listening
				// channel, connectThread for a client.
				Thread link = server ? channel.acceptThread : channel.connectThread;
				link.join(5000);
				assertFalse(link.isAlive());
			}
		} finally {
			// Restored before the final assertion, so a failure here does not leave later tests
			// running with the recording handler.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(List.of(), crashes);
	}
}
