/*
 * Turns UDP datagrams from a Brinevio controller into gauge readings for registered listeners.
 * init must run before start, because start reads the port setup from the preferences that init
 * loads. start opens a UDP channel that reports to this object; onConnected runs it, and each
 * datagram reaches onData. onData decodes little-endian 16-bit words into the shared data array.
 * Each time the counter word crosses a new multiple of 200, it sends voltage, current, temperature
 * and RPM to listeners, holding back all but current with shared timestamps. createTestPacket
 * builds datagrams in the same layout.
 */
package brinevio;

import android.content.SharedPreferences;
import android.location.Location;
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

import java.util.ArrayList;
import java.util.List;

public class Soliton1Controller extends GaugeDataSource implements DataListener, ConnectionListener {
	public static final boolean TEST_LOAD = false;
	public static final String DISPLAY_NAME = "Brinevio";
	public static final String DATASOURCE_ID = "@sol";
	/**
	 * Word indexes in the datagram: word i is read from bytes 2i (low) and 2i+1 (high), and its
	 * decoded value is stored at data[i].
	 */
	private static byte LOG_MSTICS=1, LOG_PACKV=4, LOG_CURRENT=5, LOG_TEMP=6, LOG_RPM=13;
	
	/**
	 * Indexed by word number; only indexes 1, 4, 5, 6 and 13 are ever written.
	 */
	float[] data = new float[20];
	int oldmstics=0;
	/**
	 * Time of the last send for each value, shared across all listeners and compared with
	 * System.currentTimeMillis to limit how often each value goes out.
	 */
	long lastTemp=0, lastRPM=0, lastAmps=0, lastVolt=0;
	
	SharedPreferences prefs;
	
	
	@Override
	public void init() { prefs = PreferenceManager.getDefaultSharedPreferences(DashDisplay.CONTEXT); };
	
	@Override
	public String getDisplayName() { return Soliton1Controller.DISPLAY_NAME; }
	@Override
	public String getDataSourceId() { return Soliton1Controller.DATASOURCE_ID; }
	
	public static List<GaugeDefinition> getSupportedGauges() {
		final List<GaugeDefinition> gauges = new ArrayList<GaugeDefinition>();
		
		gauges.add(Soliton1GaugeTypes.BATTERY_CURRENT_HIGH.getGaugeDefinition());
		gauges.add(Soliton1GaugeTypes.BATTERY_CURRENT_LOW.getGaugeDefinition());
		gauges.add(Soliton1GaugeTypes.CONTROLLER_TEMP.getGaugeDefinition());
		gauges.add(Soliton1GaugeTypes.PACK_VOLTS.getGaugeDefinition());
		gauges.add(Soliton1GaugeTypes.RPM.getGaugeDefinition());		
		
		return gauges;
	}
	
	/**
	 * Indexes by declaration order (BATTERY_CURRENT_HIGH is 0, PACK_VOLTS is 4), not by the order
	 * of getSupportedGauges; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static GaugeDefinition getGaugeDefinition(int typeOrdinal) {
		return Soliton1GaugeTypes.values()[typeOrdinal].getGaugeDefinition();
	}
	
	static int count = 0;
	
	@Override
	public void start() {
			// Closing any earlier channel first means that calling start twice leaves only one
			// channel open.
			if (channel != null) {
				channel.close();
				channel = null;
			}
			
			// if enabled see if running on a port 
			boolean enabled = prefs.getBoolean("sol_enabled", false);
			// Used unchanged when the source is disabled; when it is enabled, a per-connection
			// preference can replace it.
			int port = 48879;
			
			if (enabled) {
				Log.i("EVS", "Brinevio settings enabled");
				String connectionName = prefs.getString("sol_connection", null);
				// Without a linked connection, start returns before any channel is created, so the
				// channel stays null.
				if (connectionName == null) {
					Log.e("EVS", "Brinevio not linked to Connection");
					Toast.makeText(DashDisplay.CONTEXT, "Brinevio not linked to a connection in preferences", Toast.LENGTH_LONG).show();
					return;
				}
				
				// The key is the connection name plus "port"; a connection named "car" reads
				// "carport".
				port = prefs.getInt(connectionName+"port", port);
			}
			
			ChannelConfig config = new ChannelConfig(ChannelType.UDP, PacketType.UDP_DATAGRAM, DISPLAY_NAME, port);
			config.setBaudrate(4800);
			config.setPacketSize(64);
			channel = TransportChannelFactory.createChannel(config, this, this);
			channel.connect();
	}
	
	@Override
	public void onConnected()    { channel.run(); }
	@Override
	public void onListening()    {}
	@Override
	public void onConnecting(int info)   {}
	@Override
	public void onDisconnected() {}
	@Override
	public void onHeartbeat()    {}
	@Override
	public void onStatusChange(int statusType, int status) {}
	
	@Override
	public void stop() {
		if (channel != null)
			channel.close();
		channel = null;		
	}
	
	@Override
	public void pause() { if (channel != null) channel.pause(); }
	@Override
	public void resume() { if (channel != null) channel.resume(); }

	@Override
	public void onData(byte[] databuf) {
		// Bytes 0x34 and 0x01 decode to 0x34 + (0x01 << 8) = 308; the & 0xFF keeps bytes above 127
		// from turning negative.
		data[LOG_MSTICS]	= ((databuf[0]&0xFF))        + ((databuf[1]&0xFF)<<8);
		data[LOG_PACKV]		= ((databuf[LOG_PACKV*2]&0xFF))   + ((databuf[(LOG_PACKV*2)+1]&0xFF)<<8);
		data[LOG_CURRENT]	= ((databuf[LOG_CURRENT*2]&0xFF)) + ((databuf[(LOG_CURRENT*2)+1]&0xFF)<<8);
		data[LOG_TEMP]		= ((databuf[LOG_TEMP*2]&0xFF))    + ((databuf[(LOG_TEMP*2)+1]&0xFF)<<8);
		data[LOG_RPM]		= ((databuf[LOG_RPM*2]&0xFF))    + ((databuf[(LOG_RPM*2)+1]&0xFF)<<8);
		
		// Counter values 399 and 400 give 1 and 2, so sending happens only when the counter
		// crosses a multiple of 200.
		int mstics = (int)(data[LOG_MSTICS] / 200f);
		
		if (oldmstics != mstics) {
			oldmstics = mstics;
			
			// An exception from any listener ends this pass for the remaining listeners. oldmstics
			// has already moved on, so the step is not retried.
			try {
				long currentTime = System.currentTimeMillis();
				List<GaugeDataListener> listeners = getGaugeDataListeners();
				
				for(int i = 0; i < listeners.size(); i++) {
					final GaugeDataListener listener = listeners.get(i);
					
					for(DataType dt : listener.getDataTypes() ) {					
						switch (dt) {
							case VOLTAGE:
								// currentTime is read once per pass, so the equality check lets
								// later listeners in the same pass also receive the value that the
								// first listener has just triggered.
								if ((currentTime - lastVolt) > 100 || lastVolt == currentTime){
									lastVolt = currentTime;
									listener.onData(DataType.VOLTAGE, currentTime, data[LOG_PACKV]);
								}
								break;								
							case CURRENT:
								// Current is sent on every counter step, with no time check.
								lastAmps = currentTime;
								listener.onData(DataType.CURRENT, currentTime, data[LOG_CURRENT]);
								break;
								
							case TEMPERATURE_CELCIUS:
								if ((currentTime - lastTemp) > 1000 || lastTemp == currentTime){
									lastTemp = currentTime;
									// The raw word is in tenths, so 253 becomes 25.3.
									listener.onData(DataType.TEMPERATURE_CELCIUS, currentTime, data[LOG_TEMP]/10f);
								}
								break;
								
							case RPM:
								if ((currentTime - lastRPM) > 50 || lastRPM == currentTime){
									lastRPM = currentTime;
									listener.onData(DataType.RPM, currentTime, data[LOG_RPM]);	
								}
								break;
						}
					}
				}
			} catch (Exception ex) {
				Log.e("EVS", ex.getMessage(), ex);
			}
		}
		
	}

	@Override
	public void onData(Location loc) {}
	
	@Override
	public void createTestPacket(Packet packet) {
		// count runs from 1 up to 6000, then wraps to 0.
		count++;
		if (count > 6000)
			count = 0;
		
		packet.reset();
					
			long time = System.currentTimeMillis();			
			// Only the low 16 bits of the clock go into the counter word, so test packets keep
			// advancing the 200-step gate in onData.
			packet.getBackingBuffer()[0] = (byte)(time & 0xFF);
			packet.getBackingBuffer()[1] = (byte)((time >> 8) & 0xFF);
			packet.getBackingBuffer()[LOG_PACKV*2] = (byte)(0 & 0xFF);
			packet.getBackingBuffer()[(LOG_PACKV*2)+1] = (byte)(1 & 0xFF);			
			// count 3330 gives a current of 1000.
			packet.getBackingBuffer()[LOG_CURRENT*2] = (byte)((int)(count/3.33f) & 0xFF);
			packet.getBackingBuffer()[(LOG_CURRENT*2)+1] = (byte)(((int)(count/3.33f) >> 8)& 0xFF);
			// The raw value runs from 10 to 16, which onData shows as 1.0 to 1.6 °C.
			packet.getBackingBuffer()[LOG_TEMP*2] = (byte)((count/1000) +10 & 0xFF);
			packet.getBackingBuffer()[(LOG_TEMP*2)+1] = (byte)(((count/1000) +10 >> 8) & 0xFF);
			packet.getBackingBuffer()[LOG_RPM*2] = (byte)(count & 0xFF);
			packet.getBackingBuffer()[(LOG_RPM*2)+1] = (byte)((count >> 8) & 0xFF);
		packet.setLength(64);
		}
}
