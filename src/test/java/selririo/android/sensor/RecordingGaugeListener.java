package selririo.android.sensor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A gauge stand-in that records what a source sends it, e.g. "CURRENT 120.0". */
public class RecordingGaugeListener implements GaugeDataListener {
	private final DataType[] types;
	public final List<String> received = new CopyOnWriteArrayList<String>();

	public RecordingGaugeListener(DataType... types) {
		this.types = types;
	}

	@Override
	public DataType[] getDataTypes() {
		return types;
	}

	@Override
	public void onData(DataType type, long timestamp, float... values) {
		onData(type, timestamp, values[0]);
	}

	@Override
	public void onData(DataType type, long timestamp, float value) {
		received.add(type + " " + value);
	}

	public boolean has(String... entries) {
		return received.containsAll(List.of(entries));
	}

	/**
	 * Runs the main looper, its clock 100 ms forward a step, until the condition holds, for at
	 * most 5 s.
	 */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		long end = System.nanoTime() + 5_000_000_000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				return false;
			}
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		return true;
	}
}
