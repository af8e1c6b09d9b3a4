package veldavan;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import selririo.android.DashDisplay;
import selririo.android.sensor.DataType;
import selririo.android.sensor.GaugeDataListener;
import selririo.android.sensor.GaugeDataSource;
import selririo.android.transport.ChannelConfig;
import selririo.android.transport.ChannelType;
import selririo.android.transport.ConnectionListener;
import selririo.android.transport.DataListener;
import selririo.android.transport.Packet;
import selririo.android.transport.PacketType;
import selririo.android.transport.TransportChannelFactory;
import selririo.android.widget.gauge.GaugeDefinition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads ASCII lines from a Veldavan over Bluetooth and hands each line to VeldavanData.parse.
 */
public class VeldavanBmsController extends GaugeDataSource implements DataListener, ConnectionListener {

	public static final String DATASOURCE_ID = "@lmt";
	public static final String DISPLAY_NAME = "Elithion Veldavan";
	SharedPreferences prefs;
	boolean processingMainMenu;
	boolean processingSpecialMenu;
	long lastTemp = 0;
	long lastRPM = 0;
	long lastAmps = 0;
	long lastVolt = 0;

	@Override
	public void init() {
		prefs = PreferenceManager.getDefaultSharedPreferences(DashDisplay.CONTEXT);
	}

	@Override
	public String getDisplayName() {
		return DISPLAY_NAME;
	}

	@Override
	public String getDataSourceId() {
		return DATASOURCE_ID;
	}

	public static List<GaugeDefinition> getSupportedGauges() {
		List<GaugeDefinition> gauges = new ArrayList<GaugeDefinition>();
		gauges.add(VeldavanGaugeTypes.BATTERY_CURRENT_HIGH.getGaugeDefinition());
		return gauges;
	}

	public static GaugeDefinition getGaugeDefinition(int ordinal) {
		// ordinal indexes VeldavanGaugeTypes.values(). Values outside the enum throw
		// ArrayIndexOutOfBoundsException.
		return VeldavanGaugeTypes.values()[ordinal].getGaugeDefinition();
	}

	@Override public void createTestPacket(Packet packet) { }

	@Override
	public void start() {
		// prefs is set in init(), which must run before start().
		boolean enabled = prefs.getBoolean("lmt_enabled", false);
		if (!enabled) {
			Log.e("EVS", "Veldavan Connection not enabled");

		} else {

			String selectedBTDevice = prefs.getString("lmt_connection", null);
			if (selectedBTDevice == null) {
				Log.e("EVS", "Veldavan Connection not enabled");
			} else {
				// The device address is stored under the selected connection name followed by
				// "_address".
				String address = prefs.getString(selectedBTDevice + "_address", null);
				if (address == null) {
					Toast.makeText(DashDisplay.CONTEXT, "Please configure bluetooth and Veldavan preferences", Toast.LENGTH_LONG).show();
				} else {
					ChannelConfig config = new ChannelConfig(ChannelType.BLUETOOTH, PacketType.ASCII_VARIABLE_LENGTH, "Veldavan", address);
					// Incoming data is split into packets at LF followed by CR.
					config.setTerminationSequence("\n\r".getBytes());
					channel = TransportChannelFactory.createChannel(config, this, this);
					channel.connect();
				}
			}
		}
	}

	@Override
	public void stop() {
		if (channel != null) {
			channel.close();
		}
	}

	@Override
	public void pause() {
		// ESC goes out before pausing and the DAQ-off two seconds later: a paused channel only
		// stops reading, so it still sends. resume() sends them again after resuming.
		resetMenuAndOrStopDAQ();
		if (channel != null)
			channel.pause();
	}

	@Override
	public void resume() {
		// Without a channel (source disabled or no address) the watchdog starts the source anew.
		if (channel != null)
			channel.resume();
		resetMenuAndOrStopDAQ();
	}

	private void sendCommandDelayed(final String msg, long delayMs) {
		DashDisplay.CONTEXT.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				sendCommand(msg);
			}
		}, delayMs);
	}

	/**
	 * send a command to Veldavan
	 *
	 * @param s the command to send
	 */
	private void sendCommand(String s) {
		try {
			channel.sendString(s);
		} catch (IOException ex) {
			Log.w("EVS", "sendCommand failed: cmd=" + s, ex);
		}
	}

	/**
	 * Hands the current to the gauges that ask for it, at most every 200 ms. Parse errors are
	 * logged and swallowed so one bad line does not stop later ones. The result is always true.
	 */
	private boolean notifyGauges(String line) {
		try {
			VeldavanData data = VeldavanData.parse(line);
			long t1 = SystemClock.uptimeMillis();
			for (GaugeDataListener gaugeListener : getGaugeDataListeners()) {
				for (DataType dt : gaugeListener.getDataTypes()) {
					if (dt == DataType.CURRENT && ((t1 - lastAmps) > 200 || lastAmps == t1)) {
						lastAmps = t1;
						gaugeListener.onData(DataType.CURRENT, t1, data.current);
					}
				}
			}
		} catch (Exception ex) {
			Log.e("EVS", "Veldavan Error in notifyGauges " + ex.getMessage(), ex);
		}
		return true;
	}

	@Override
	public void onData(Location location) {
		// not applicable for this controller
	}

	@Override
	public void onData(byte[] data) {
		try {
			// The bytes are decoded with the platform default charset.
			Log.i("EVS", "Veldavan onData " + new String(data));
			notifyGauges(new String(data));
		} catch (Exception e) {
			Log.e("EVS", "Veldavan Error onData" + e.getMessage(), e);
		}
	}

	private void resetMenuAndOrStopDAQ() {
		if (channel != null && channel.isConnected()) {
			// ESC resets the menu. The DAQ-off '0' follows 2000 ms later on the display handler.
			sendCommand(Character.toString((char) 27)); //escape - reset menu
			sendCommandDelayed(Character.toString('0'), 2000); //DAQ off
		} else {
			Log.e("EVS", "[Veldavan DAQ OFF - not connected]");
		}
	}

	@Override
	public void onListening() {
		//do nothing
	}

	@Override
	public void onConnecting(int info) {
		//do nothing
	}

	@Override
	public void onConnected() {
		channel.run();
	}

	@Override
	public void onDisconnected() {
		// When already disconnected, the reset in pause() only logs before the channel is paused.
		pause();
	}

	@Override
	public void onHeartbeat() {
		//do nothing
	}

	@Override
	public void onStatusChange(int statusType, int status) {
		//do nothing
	}
}
