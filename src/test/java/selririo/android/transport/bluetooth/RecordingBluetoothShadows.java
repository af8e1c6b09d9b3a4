/*
 * Shadows that add the client and server sockets the app makes through these two calls to shared
 * static lists, so tests can reach those sockets. readUntil polls a stream the app writes to until
 * given text appears.
 */
package selririo.android.transport.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static selririo.android.sensor.RecordingGaugeListener.await;

/** Test shadows that keep the Bluetooth sockets the app makes. */
public class RecordingBluetoothShadows {
	/**
	 * Copy-on-write, so a test can iterate a list while another thread adds to it.
	 */
	public static final List<BluetoothSocket> SOCKETS = new CopyOnWriteArrayList<BluetoothSocket>();
	public static final List<BluetoothServerSocket> SERVER_SOCKETS = new CopyOnWriteArrayList<BluetoothServerSocket>();

	@Implements(BluetoothDevice.class)
	public static class Device extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			SOCKETS.add(socket);
			return socket;
		}
	}

	@Implements(BluetoothAdapter.class)
	public static class Adapter extends ShadowBluetoothAdapter {
		@Implementation
		protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
			// Keeps the base shadow's server socket, so the socket behaves as Robolectric's does
			// and only the recording is added.
			BluetoothServerSocket socket = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
			SERVER_SOCKETS.add(socket);
			return socket;
		}
	}

	/** Reads what the app wrote until it contains the text, for at most 5 s. */
	public static String readUntil(InputStream in, StringBuilder seen, String text) throws IOException, InterruptedException {
		await(() -> {
			try {
				// Reads only the bytes already available, so the condition never blocks the looper
				// stepping inside await.
				while (in.available() > 0) {
					seen.append((char) in.read());
				}
			} catch (IOException e) {
				// BooleanSupplier cannot throw a checked exception, so the IOException is wrapped.
				throw new RuntimeException(e);
			}
			return seen.indexOf(text) >= 0;
		});
		// Returns everything seen so far, even when the 5 s limit passed without the text
		// appearing.
		return seen.toString();
	}
}
