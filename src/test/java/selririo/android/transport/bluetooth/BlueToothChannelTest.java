package selririo.android.transport.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import selririo.android.transport.ChannelConfig;
import selririo.android.transport.ChannelType;
import selririo.android.transport.PacketType;

@RunWith(RobolectricTestRunner.class)
public class BlueToothChannelTest {

	private static String[] packets(ChannelConfig config, String stream, int count) throws Exception {
		BlueToothChannel channel = new BlueToothChannel(config, null, null, false);
		channel.init();
		channel.inputStream = new ByteArrayInputStream(stream.getBytes());
		String[] read = new String[count];
		for (int i = 0; i < count; i++) {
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
		assertArrayEquals(new String[] {"State: 1311\r", "\np\r"}, packets(config, "State: 1311\r\np\r", 2));
	}
}
