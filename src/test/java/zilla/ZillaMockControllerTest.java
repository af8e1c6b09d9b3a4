/*
 * Robolectric test of the Zilla simulator, which listens on a recorded Bluetooth server socket. A
 * remote device is connected, and the greeting is drained. The test then checks the simulator's
 * answers to an unknown command, ESC and "p", and the bracketed echo of each input in its console
 * view. "Q4" must then produce 21 DAQ lines with counters rising line by line. After stop, the
 * server socket refuses to accept.
 */
package zilla;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selririo.android.sensor.RecordingGaugeListener.await;
import static selririo.android.transport.bluetooth.RecordingBluetoothShadows.readUntil;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import selririo.android.CoreApplication;
import selririo.android.DashDisplay;
import selririo.android.transport.bluetooth.RecordingBluetoothShadows;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingBluetoothShadows.Adapter.class)
public class ZillaMockControllerTest {

	@Test
	public void simulatorAnswersEscPAndQ4LikeAZillaAndEchoesEachInput() throws Exception {
		DashDisplay dash = Robolectric.buildActivity(DashDisplay.class).setup().get();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		PreferenceManager.getDefaultSharedPreferences(dash).edit()
				.putString("bth2_address", "00:11:22:33:44:55").commit();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// Clears server sockets from earlier tests, so index 0 is the simulator's.
		RecordingBluetoothShadows.SERVER_SOCKETS.clear();

		ZillaMockController mock = new ZillaMockController(dash, CoreApplication.getInstance().getLayout(2));
		mock.start();
		try {
			// The server socket is recorded only once the simulator starts listening.
			assertTrue(await(() -> !RecordingBluetoothShadows.SERVER_SOCKETS.isEmpty()));
			// Returns the connected socket. Its feeder carries the client's bytes to the
			// simulator, and its sink holds the simulator's answers.
			BluetoothSocket socket = shadowOf(RecordingBluetoothShadows.SERVER_SOCKETS.get(0))
					.deviceConnected(adapter.getRemoteDevice("66:55:44:33:22:11"));
			OutputStream client = shadowOf(socket).getInputStreamFeeder();
			InputStream answers = shadowOf(socket).getOutputStreamSink();
			StringBuilder seen = new StringBuilder();
			// Drains the greeting, so the buffer below holds only the answers to the burst.
			readUntil(answers, seen, "State: 1311\rHow may I help you\r");

			// An unknown command, ESC and "p" in one burst, read while the main looper waits, so
			// the console's echoes are shown only after all three have been read.
			seen.setLength(0);
			client.write("x\r\u001b\rp\r".getBytes());
			client.flush();
			// Polls for up to 500 rounds of 10 ms. The prompt with "?" is waited for because only
			// the answer to "p" ends that way; the earlier prompts have no "?".
			for (int i = 0; i < 500 && seen.indexOf("How may I help you?\r") < 0; i++) {
				while (answers.available() > 0) {
					seen.append((char) answers.read());
				}
				Thread.sleep(10);
			}
			String menus = seen.toString();
			// "x" gets "Huh?" and ESC gets the main menu, in input order.
			assertTrue(menus, menus.startsWith("Huh?\rd) Display settings\r"));
			assertTrue(menus, menus.matches("(?s).*How may I help you\r.*Q\\) DAQ <1-4>.*State: 1311\rHow may I help you\\?\r"));
			// Runs the console updates queued on the main looper, so its text holds all three
			// echoes.
			shadowOf(getMainLooper()).idle();
			Matcher echo = Pattern.compile("\\[([^\\]]*)\\]").matcher(mock.console.getText());
			List<String> inputs = new ArrayList<String>();
			while (echo.find()) {
				// Each echo is stripped of carriage returns and NUL bytes, leaving the raw input,
				// with ESC kept as its control character.
				inputs.add(echo.group(1).replaceAll("[\\r\\x00]", ""));
			}
			assertEquals(List.of("x", "\u001b", "p"), inputs);

			// 21 DAQ lines, every counter one higher than on the line before
			seen.setLength(0);
			client.write("Q4\r".getBytes());
			client.flush();
			// Reads up to the line whose tenth field is "S". Splitting on "\r" drops the trailing
			// empty string, so 21 lines remain.
			String[] lines = readUntil(answers, seen, "15 15 15 15 15 15 15 15 15 S\r").split("\r");
			assertEquals(21, lines.length);
			for (int i = 0; i < lines.length; i++) {
				// Speed climbs by 100 a line, from 100 on the first line to 2100 on the last, and
				// the last line parses despite its "S" field.
				assertEquals(lines[i], (i + 1) * 100, DAQData.parse(lines[i], false).speed);
			}
		} finally {
			mock.stop();
		}
		// stopped, it listens no more
		IOException closed = assertThrows(IOException.class, () -> RecordingBluetoothShadows.SERVER_SOCKETS.get(0).accept(10));
		// The simulator's stop closed the recorded server socket.
		assertEquals("Socket closed", closed.getMessage());
	}
}
