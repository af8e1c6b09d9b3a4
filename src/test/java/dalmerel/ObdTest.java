/*
 * Tests the OBD-II command channel and ObdReaderService over a Bluetooth link simulated by
 * Robolectric shadows. RecordingBluetoothShadows records each socket the app opens. The test plays
 * the adapter: it reads the app's requests from that socket's output sink and writes replies into
 * its input feeder. Requests collect in the shared sent buffer, so each readUntil waits for a
 * longer total than the one before. A call that blocks for a reply runs on a separate executor or
 * thread, because the test thread itself must supply that reply.
 */
package dalmerel;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selririo.android.sensor.RecordingGaugeListener.await;
import static selririo.android.transport.bluetooth.RecordingBluetoothShadows.SOCKETS;
import static selririo.android.transport.bluetooth.RecordingBluetoothShadows.readUntil;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import dalmerel.command.TimingAdvanceObdCommand;
import dalmerel.io.ObdReaderService;
import dalmerel.io.ObdReaderServiceConnection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;

import selririo.android.transport.ChannelConfig;
import selririo.android.transport.ChannelType;
import selririo.android.transport.Command;
import selririo.android.transport.CommandChannel;
import selririo.android.transport.ConnectionListener;
import selririo.android.transport.PacketType;
import selririo.android.transport.TransportChannelFactory;
import selririo.android.transport.bluetooth.RecordingBluetoothShadows;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingBluetoothShadows.Device.class)
public class ObdTest {
	/**
	 * The channel config and the service intent both use this address.
	 */
	private static final String ADDRESS = "00:1D:A5:68:98:8B";
	/**
	 * Collects every byte the app writes during one test. readUntil appends to it and its result
	 * is compared with the whole history, e.g. "010E\r010E\r" after the second request.
	 */
	private final StringBuilder sent = new StringBuilder();

	@Before
	public void setUp() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// SOCKETS is static and outlives each test, so clearing it makes index 0 the first socket
		// this test opens.
		SOCKETS.clear();
	}

	/** The adapter's side of the link, once the app's socket is connected. */
	private static ShadowBluetoothSocket adapter() throws InterruptedException {
		assertTrue(await(() -> !SOCKETS.isEmpty() && SOCKETS.get(0).isConnected()));
		return shadowOf(SOCKETS.get(0));
	}

	private static CommandChannel connectChannel() throws Exception {
		// Null goes where a data source would; these tests read results from the command objects
		// themselves.
		CommandChannel channel = (CommandChannel) TransportChannelFactory.createCommandChannel(
				new ChannelConfig(ChannelType.BLUETOOTH, PacketType.OBDII, "OBD", ADDRESS), null,
				new ConnectionListener() {
					public void onStatusChange(int statusType, int status) {}
					public void onConnecting(int info) {}
					public void onConnected() {}
					public void onDisconnected() {}
					public void onListening() {}
					public void onHeartbeat() {}
				});
		assertTrue(channel.connect());
		return channel;
	}

	@Test
	public void timingAdvanceIsExecutedOverBluetooth() throws Exception {
		CommandChannel channel = connectChannel();
		ShadowBluetoothSocket adapter = adapter();
		ExecutorService caller = Executors.newSingleThreadExecutor();
		try {
			// executeCommand waits for the reply, so it runs on the caller thread while this
			// thread reads the request and answers it.
			Future<Command> advance = caller.submit(() -> channel.executeCommand(new TimingAdvanceObdCommand()));
			assertEquals("010E\r", readUntil(adapter.getOutputStreamSink(), sent, "\r"));
			// The reply ends with the ">" prompt after the data line.
			adapter.getInputStreamFeeder().write("41 0E 9A\r\r>".getBytes());
			// The five-second bound keeps a lost reply from hanging the test.
			assertEquals("13.0 deg", ((TimingAdvanceObdCommand) advance.get(5, TimeUnit.SECONDS)).formatResult());
		} finally {
			caller.shutdownNow();
		}
	}

	@Test
	public void queuedCommandsAllGetTheirReplies() throws Exception {
		CommandChannel channel = connectChannel();
		ShadowBluetoothSocket adapter = adapter();
		TimingAdvanceObdCommand first = new TimingAdvanceObdCommand();
		TimingAdvanceObdCommand second = new TimingAdvanceObdCommand(first);
		// queueing waits while the consumer waits for a reply, so the second comes from a thread
		ExecutorService caller = Executors.newSingleThreadExecutor();
		try {
			channel.queueCommand(first);
			caller.submit(() -> channel.queueCommand(second));

			readUntil(adapter.getOutputStreamSink(), sent, "010E\r");
			adapter.getInputStreamFeeder().write("41 0E 9A\r\r>".getBytes());
			// The second request only shows up after the first reply, so the adapter deals with
			// one request at a time.
			assertEquals("010E\r010E\r", readUntil(adapter.getOutputStreamSink(), sent, "010E\r010E\r"));
			// "NO DATA" answers the second request; it is expected back as "NODATA".
			adapter.getInputStreamFeeder().write("NO DATA\r\r>".getBytes());

			assertTrue(await(() -> first.getResult() != null && second.getResult() != null));
			// Compared as sets, so the check holds whichever command took which reply.
			assertEquals(Set.of("13.0 deg", "NODATA"), Set.of(first.formatResult(), second.formatResult()));
		} finally {
			caller.shutdownNow();
		}
	}

	@Test
	public void serviceRunsWhileItsLinkIsUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The service takes the adapter address from the "address" extra.
		Intent intent = new Intent(app, ObdReaderService.class).putExtra("address", ADDRESS);
		ServiceController<ObdReaderService> service = Robolectric.buildService(ObdReaderService.class, intent)
				.create().startCommand(0, 1);
		// Robolectric does not bind services by itself; this hands bindService the binder of the
		// service already built.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ObdReaderService.class), service.get().onBind(intent));
		ObdReaderServiceConnection connection = new ObdReaderServiceConnection();
		assertTrue(app.bindService(intent, connection, Context.BIND_AUTO_CREATE));
		assertTrue(await(connection::isRunning));

		// once connected it asks the adapter for the timing advance each second and logs the answer;
		// while the adapter takes 3 s to answer, the main looper runs on past the next poll. The
		// adapter answers "?" first: that is logged as it came, no thread dies and polling goes on.
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Any exception that escapes a thread during the test is collected here so it can be
		// asserted empty.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		ShadowBluetoothSocket adapter = adapter();
		// The first poll request must arrive before the slow adapter starts its timer.
		readUntil(adapter.getOutputStreamSink(), sent, "010E\r");
		AtomicBoolean answered = new AtomicBoolean();
		CountDownLatch stopped = new CountDownLatch(1);
		// Plays a slow adapter. After three seconds it answers "?", waits for the second request
		// and answers it with a valid reply. It then holds back one more reply until the service
		// has been stopped.
		Thread slowAdapter = new Thread(() -> {
			try {
				Thread.sleep(3000);
				answered.set(true);
				adapter.getInputStreamFeeder().write("?\r\r>".getBytes());
				while (sent.indexOf("010E\r010E\r") < 0) sent.append((char) adapter.getOutputStreamSink().read());
				adapter.getInputStreamFeeder().write("41 0E 9A\r\r>".getBytes());
				stopped.await();
				adapter.getInputStreamFeeder().write("41 0E 9A\r\r>".getBytes());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		slowAdapter.start();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Two seconds of looper time pass before the three-second sleep ends, so the poll did not
		// hold the main looper while it waited for the adapter.
		assertFalse("the main looper waited for the adapter", answered.get());
		assertTrue(await(() -> ShadowLog.getLogsForTag("EVS").stream()
				.anyMatch(log -> log.msg.equals("OBD Timing Advance: 13.0 deg"))));
		List<String> logged = ShadowLog.getLogsForTag("EVS").stream().map(log -> log.msg).toList();
		// The slice from the "?" entry through the good entry must be exactly those two, in that
		// order: the bad reply was logged as it came and polling went on.
		assertEquals(List.of("OBD Timing Advance: ?", "OBD Timing Advance: 13.0 deg"),
				logged.subList(logged.indexOf("OBD Timing Advance: ?"), logged.indexOf("OBD Timing Advance: 13.0 deg") + 1));
		assertEquals(List.of(), uncaught);

		// stopped while a request waits for its reply and the next poll waits behind it: when the
		// reply comes, the channel's thread ends quietly on the closed link
		readUntil(adapter.getOutputStreamSink(), sent, "010E\r010E\r010E\r");
		// The thread blocked in receiveResult is the channel's consumer, waiting for that reply.
		assertTrue(await(() -> threadIn("receiveResult") != null));
		Thread consumer = threadIn("receiveResult");
		// Advancing the looper past the next poll puts another request behind the first, blocked
		// in queueCommand.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(await(() -> threadIn("queueCommand") != null));
		service.destroy();
		assertFalse(connection.isRunning());
		// Releasing the latch lets the adapter send the held reply onto the closed link.
		stopped.countDown();
		consumer.join(5000);
		// The consumer must end within five seconds and, as checked next, without an uncaught
		// exception.
		assertFalse(consumer.isAlive());
		assertEquals(List.of(), uncaught);
		// Puts back the process-wide handler replaced above.
		Thread.setDefaultUncaughtExceptionHandler(previous);
	}

	/** The thread that is running the given method, or null. */
	private static Thread threadIn(String method) {
		// Matches on method name alone, in any frame of any live thread, and returns the first
		// such thread in the map's order.
		return Thread.getAllStackTraces().entrySet().stream()
				.filter(thread -> Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().equals(method)))
				.map(Map.Entry::getKey).findFirst().orElse(null);
	}
}
