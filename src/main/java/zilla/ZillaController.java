/*
 * Connects over Bluetooth to the controller, walks its text menus into a data-acquisition stream,
 * and feeds parsed readings to gauge listeners. start picks an address from preferences or from
 * bonded devices and opens a carriage-return-terminated ASCII channel; onConnected runs it, and
 * each frame arrives in onData. Outside DAQ mode, heartbeats send ESC, and getReadyMenu tracks
 * which menu is showing. A State 1311 line after the main menu schedules "p"; after the special
 * menu it schedules "Q4" and sets inDAQmode. In DAQ mode, frames go to notifyGauges, which
 * throttles each data type; pause, resume and bad data drop back out of DAQ mode.
 */
package zilla;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import java.util.Set;

public class ZillaController extends GaugeDataSource implements DataListener,
		ConnectionListener {
	public static final String DISPLAY_NAME = "Zilla";
	public static final String DATASOURCE_ID = "@zil";

	/**
	 * Counts failed start attempts so that Toasts are rate limited; it is reset when an adapter or
	 * an address is found.
	 */
	int errorCount = 0;
	
	/**
	 * Android Bluetooth adapter used to find the paired Zilla device
	 */
	BluetoothAdapter mBluetoothAdapter;
	
	SharedPreferences prefs;
	
	private boolean m_Z1K;
	/**
	 * Set once "Q4" is scheduled. It routes frames to notifyGauges and suppresses heartbeat ESCs.
	 */
	boolean inDAQmode;
	/**
	 * Uptime timestamps of the last update for each data type. In a round that is due every
	 * listener asking for a type receives it.
	 */
	long lastTemp= 0;
	long lastRPM= 0;
	long lastAmps= 0;
	long lastVolt= 0;
	
	/**
	 * Return values of getReadyMenu; only MAIN and SPECIAL make onData schedule a command.
	 */
	private static final int MENU_UNKNOWN = -1;
	private static final int MENU_NOTREADY = 0;
	private static final int MENU_MAIN = 1;
	private static final int MENU_SPECIAL = 2;	
	
	// set when the main menu has been seen
	boolean processingMainMenu = false;
	// set when the special menu (Q) has been seen
	boolean processingSpecialMenu = false;
	
	@Override
	public void init() {
		// start reads prefs without a null check, so init must run first.
		prefs = PreferenceManager.getDefaultSharedPreferences(DashDisplay.CONTEXT);
		started=false;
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
		List<GaugeDefinition> types = new ArrayList<GaugeDefinition>();
		types.add(ZillaGaugeTypes.BATTERY_CURRENT_HIGH.getGaugeDefinition());
		types.add(ZillaGaugeTypes.BATTERY_CURRENT_LOW.getGaugeDefinition());
		types.add(ZillaGaugeTypes.CONTROLLER_TEMP.getGaugeDefinition());
		types.add(ZillaGaugeTypes.PACK_VOLTAGE.getGaugeDefinition());
		types.add(ZillaGaugeTypes.RPM.getGaugeDefinition());
		return types;
	}

	// static so that gauge definitions can be looked up
	// without having to instantiate ZillaController
	public static GaugeDefinition getGaugeDefinition(int type) {
		// Indexes by enum ordinal, so 2 gives RPM and anything outside 0 to 4 throws. This order
		// differs from the list order in getSupportedGauges.
		return ZillaGaugeTypes.values()[type].getGaugeDefinition();
	}

	/**
	 * Set only after a channel is created and connect is called. resume uses it to choose between
	 * resuming the channel and running a fresh start.
	 */
	private boolean started;
	
	@Override
	public void start() {
		started=false;
		String address = null;
		
		// read the SharedPreferences to see if Zilla settings are enabled
		boolean zillaEnabled=prefs.getBoolean("zil_enabled", false);
		
		// With the setting enabled, the address comes only from preferences, and bonded devices
		// are not scanned.
		if (zillaEnabled) {		
			Log.i("EVS", "Zilla settings enabled");
			String linkedConnection= prefs.getString("zil_connection", null);
			if (linkedConnection== null) {
				Log.e("EVS", "Zilla not linked to Connection");
				Toast.makeText(DashDisplay.CONTEXT,
						"Zilla not linked to a connection in preferences",
						Toast.LENGTH_LONG).show();
				return ;
			}
		
			// The address is stored under the connection name followed by "_address".
			address=prefs.getString(linkedConnection+"_address", null);
		} else {
			if ( mBluetoothAdapter == null ) {
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (mBluetoothAdapter != null)
					errorCount=0;
			}
		
			// Checks if Bluetooth is supported on the device.
			if (mBluetoothAdapter==null){
				errorCount++;
				// Shows a Toast only on every tenth failure, so repeated retries do not flood the
				// screen.
				if  (errorCount%10==0) {
					Toast.makeText(DashDisplay.CONTEXT, "Android Bluetooth not available. Check it is turned on in Android settings.", Toast.LENGTH_LONG).show();
				}
		    	return;
		    }
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
					.getBondedDevices();
			// If there are paired devices
			if (pairedDevices.size() > 0) {
				// Loop through paired devices
	
				for (BluetoothDevice device : pairedDevices) {
					Log.d("EVS","Found device name: "+device.getName()+" Mac:"+device.getAddress());
					// Takes the first bonded device whose name contains "invor". If more than one
					// matches, the set's iteration order decides.
					if (device.getName() != null && device.getName().contains("invor")) {
						address= device.getAddress();
						break;
					}
				}
			}
		}
		
		if (address== null) {
			if (DashDisplay.CONTEXT!= null) {
				errorCount++;
				// Here a Toast shows only for the first four failures, unlike the every-tenth rule
				// above.
				if  (errorCount < 5 ) {
					Toast.makeText(DashDisplay.CONTEXT, "Please configure bluetooth and zilla preferences", Toast.LENGTH_LONG).show();
				}
			}
		} else {
			errorCount=0;
			ChannelConfig channelConfig = new ChannelConfig(ChannelType.BLUETOOTH,
					PacketType.ASCII_VARIABLE_LENGTH, "Zilla", address);
			// Incoming frames end at '\r', and sendCommand appends the same byte to every outgoing
			// command.
			channelConfig.setTerminationSequence(new byte[]{'\r'});
			// A new connection starts in menu mode, so heartbeats can bring up the menu.
			inDAQmode=false;
			
			channel = TransportChannelFactory.createChannel(channelConfig,
					this, this);
			channel.connect();
			started=true;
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
		// Leaves DAQ mode before the channel pauses, so frames that arrive later are handled as
		// menu text.
		resetMenuAndOrStopDAQ();
		if (channel != null) {
			channel.pause();
		}
	}

	@Override
	public void resume() {
		// started is false if the last start found no address, so resume retries the whole
		// connection.
		if (started) {
			channel.resume();
		} else {
			start();
		}
		resetMenuAndOrStopDAQ();
	}

	private void sendCommandDelayed(final String cmd, long millis) {
		// Runs on the display's handler after the delay and uses whatever channel is set at that
		// moment.
		DashDisplay.CONTEXT.getHandler().postDelayed(new Runnable() {
			public void run() {
				sendCommand(cmd);
			}
		}, millis);
	}

	private void sendCommand(final String cmd) {
		try {
			// An IOException is only logged; the command is not retried.
			channel.sendString(cmd + '\r');
		} catch (IOException e) {
			Log.w("EVS","sendCommand failed: cmd="+cmd,e);
		}
	}

	// returns true if DAQ data is valid
	private boolean notifyGauges(String rawData) {
		// If the car's off the controller may return garbage,
		// which is noticed here
		byte first=(byte) rawData.charAt(0);
		// Accepts digits, punctuation, 'A' to 'H' and 'a' to 'f'. A first character from 'I' to
		// '`', or from 'g' upward, marks the line as garbage, and returning false sends onData
		// back to menu handling.
		if ((first >= 'I' && first <= '`') || first >= 'g') {
			Log.w("EVS", "Unexpected char in DAQ mode ("+((char)first)+") "+rawData);
			// force into stop mode to test again in ready mode
			inDAQmode=false;
			return false;
		}
		
		try {
			// Short lines and parse errors still return true, so DAQ mode stays on and only valid
			// lines reach the gauges.
			if (rawData!=null && rawData.length() >= DAQData.MIN_DAQ_LINE_LEN) {
				DAQData daqData = DAQData.parse(rawData, m_Z1K);
				Log.w("EVS", "DAQ:"+daqData.toString());
				long t1 = SystemClock.uptimeMillis();
				// throttle the updates sent for each data type
				List<GaugeDataListener> listeners = getGaugeDataListeners();
				for (GaugeDataListener gaugeListener : listeners) {
					for (DataType dt: gaugeListener.getDataTypes()) {
						switch(dt) {
						case VOLTAGE:
							// One timestamp t1 per line lets every listener in the same round
							// through. With lastVolt 1000 and t1 1600, the first listener passes
							// because 600 > 500 and sets lastVolt to 1600; later listeners pass on
							// equality. The gaps are 500 ms for voltage and temperature, 200 for
							// current and 95 for RPM.
							if ((t1-lastVolt) > 500 || lastVolt == t1) {
								lastVolt=t1;
								gaugeListener.onData(DataType.VOLTAGE, t1, daqData.batteryVoltage);
							}
							break;
						case CURRENT:
							if ((t1-lastAmps) > 200 || lastAmps == t1) {
								lastAmps=t1;
								gaugeListener.onData(DataType.CURRENT, t1, daqData.batteryAmps);
							}
						    break;
						case TEMPERATURE_CELCIUS :
							if ((t1-lastTemp) > 500 || lastTemp == t1) {
								lastTemp=t1;
								gaugeListener.onData(DataType.TEMPERATURE_CELCIUS, t1, daqData.heatSinkTemp);
							}
							break;
						case RPM:
							if ((t1-lastRPM) > 95 || lastRPM == t1) {
								lastRPM=t1;
								gaugeListener.onData(DataType.RPM, t1, daqData.speed);
							}
							break;
						}
					}
				}
			}
			return true;
		} catch (Exception ex) {
			Log.e("EVS", "Zilla Error in notifyGauges "+ex.getMessage(),ex);
		}
		return true;
	}
	
	public void setIsZ1K(boolean val) {
		m_Z1K = val;
	}

	@Override
	public void onData(byte[] frame) {
		try {
			Log.i("EVS", "Zilla onData "+new String(frame));
			// A frame rejected in DAQ mode falls through to menu detection within the same call.
			if (inDAQmode) {
				// frame is a DAQ line of space separated fields
				if (notifyGauges(new String(frame))) {
					return;
				}
				Log.e("EVS", "[DAQ OFF - bad data]");
				inDAQmode=false;
			}
			
			final int menu = getReadyMenu(frame);
			switch(menu) {
			case MENU_MAIN:
				sendCommandDelayed("p", 2500);
				break;
			case MENU_SPECIAL:
				sendCommandDelayed("Q4", 2500);
				// Set at once, so lines that arrive before the delayed "Q4" goes out are already
				// sent to notifyGauges.
				inDAQmode=true;
				Log.e("EVS", "[DAQ ON - bad data]");
				break;
			}
		} catch (Exception ex) {
			Log.e("EVS", "Zilla rror onData"+ex.getMessage(),ex);
		}
	}

	/**
	 * The menu flags persist across frames: a "d) D" or "Q)" line arms one flag, and a later State
	 * line with 1311 consumes it. A "Huh" line clears both flags and sends ESC.
	 */
	private int getReadyMenu(byte[] frame) {
		String frameStr = new String(frame);
		if (frameStr.startsWith("d) D")) {
			Log.d("EVS", "Processing - Main Menu");
			processingMainMenu = true;							
			processingSpecialMenu = false;
		} else if (frameStr.startsWith("Q)")) {
			Log.d("EVS", "Processing - Special Menu");
			processingMainMenu = false;							
			processingSpecialMenu = true;
		} else if (frameStr.startsWith("Huh")){
			Log.d("EVS", "Got Huh?");
			processingMainMenu = false;							
			processingSpecialMenu = false;
			sendCommand(Character.toString((char) 27));
		} else if (frameStr.startsWith("State")){
			// Drops the first seven characters, so "State: 1311" becomes "1311" after trimming. A
			// frame shorter than that throws, and the catch in onData handles it.
			frameStr= frameStr.substring(7).trim();
			Log.d("EVS", "Processing Menu State=["+frameStr+"]");
			if ("1311".equals(frameStr)) {
				if (processingMainMenu) {
					processingMainMenu=false;
					return MENU_MAIN;
				} 
				if (processingSpecialMenu) {
					processingSpecialMenu=false;
					return MENU_SPECIAL;
				}
				// State 1311 arrived with no menu flag armed.
				return MENU_UNKNOWN;
			}
		}
		// Also returned for any State line other than 1311.
		return MENU_NOTREADY;
	}

	/**
	 * Only when connected, it schedules a space after 1 s if in DAQ mode and ESC otherwise.
	 * inDAQmode is cleared in every case.
	 */
	private void resetMenuAndOrStopDAQ() {
		if (channel !=null) {
			if (channel.isConnected()) {
				if (inDAQmode) {
					Log.e("EVS", "[DAQ OFF - reset - sending SPACE]");
					sendCommandDelayed(" ", 1000);
					inDAQmode=false;
				} else {
					sendCommandDelayed(Character.toString((char) 27), 1000);
				}
			} else {
				Log.e("EVS", "[DAQ OFF - not connected]");
			}
		}
		inDAQmode=false;
	}	
	
	@Override
	public void onListening() {
	}

	@Override
	public void onStatusChange(int statusType, int status) {
	}

	@Override
	public void onData(Location location) {
	}

	@Override
	public void onConnecting(int info) {
	}
	@Override
	public void onConnected() {
		// Starts the channel's receive loop once the connection is up.
		channel.run();
	}

	@Override
	public void onDisconnected() {
		// Disconnection reuses pause, which only logs when not connected and then pauses the
		// channel.
		pause();
	}

	@Override
	public void onHeartbeat() {
		// Outside DAQ mode, send ESC to bring up the menu
		// unless a menu is already being processed

		if (!inDAQmode) {
			Log.w("EVS", "Heartbeat - sending ESC");
			// While a menu flag is armed, ESC is held back so the pending State line can complete
			// the sequence.
			if (!processingMainMenu && !processingSpecialMenu) {
				sendCommand(Character.toString((char) 27));
			}
		}
	}

	@Override
	public void createTestPacket(Packet testPacket) {
	}

}
