/*
 * Turns fixes from the onboard GPS channel into gauge readings. start() opens the channel with
 * this object as both data and connection listener, onConnected() runs it, and each fix then
 * arrives in onData(Location). That method walks every registered listener and sends each data
 * type the listener asks for. The fix is kept as prevLocation so the next call can derive
 * distance, speed and acceleration from the pair. Satellite counts come separately through
 * onStatusChange, and pause() and resume() need start() to have run first because they use the
 * channel without checking it.
 */
package gps;

import android.location.Location;
import android.util.Log;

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
import selririo.android.transport.onboardgps.OnboardGpsChannel;
import selririo.android.util.Convert;
import selririo.android.widget.gauge.GaugeDefinition;

import java.util.ArrayList;
import java.util.List;

public class GpsController extends GaugeDataSource implements DataListener, ConnectionListener {

	/**
	 * Every GpsGaugeType definition carries this id, which binds those gauges to this source.
	 */
	public static final String DATASOURCE_ID = "@gps";
	public static final String DISPLAY_NAME = "GPS";

	/**
	 * Mean Earth radius in metres; distBetween scales its central angle by it, so its result is in
	 * metres.
	 */
	private static double radius = 6371000;
	/**
	 * Last fix handled, replaced only at the end of onData so every case in one call compares
	 * against the same earlier fix; null until the first fix arrives.
	 */
	private Location prevLocation;

	@Override
	public void init() {
		//do nothing
	}

	@Override public String getDisplayName() {
		return DISPLAY_NAME;
	}

	@Override public String getDataSourceId() {
		return DATASOURCE_ID;
	}

	@Override
	public void createTestPacket(Packet packet) {
		// nothing to do
	}

	/**
	 * Offers four of the eight GpsGaugeType entries, in this order.
	 */
	public static List<GaugeDefinition> getSupportedGauges() {
		List<GaugeDefinition> gauges = new ArrayList<GaugeDefinition>();
		gauges.add(GpsGaugeType.MAP.getGaugeDefinition());
		gauges.add(GpsGaugeType.SPEED_KPH.getGaugeDefinition());
		gauges.add(GpsGaugeType.SPEED_MPH.getGaugeDefinition());
		gauges.add(GpsGaugeType.SPEED_KNOTS.getGaugeDefinition());
		return gauges;
	}

	/**
	 * The ordinal indexes GpsGaugeType.values(), so reordering the enum changes the result; values
	 * outside it throw ArrayIndexOutOfBoundsException.
	 */
	public static GaugeDefinition getGaugeDefinition(int ordinal) {
		return GpsGaugeType.values()[ordinal].getGaugeDefinition();
	}

	@Override
	public void start() {
		Log.i("EVS", "GpsController:start");
		// Closing any channel left from an earlier start keeps a repeated start from holding two
		// open channels.
		if (channel != null) {
			channel.close();
			channel = null;
		}
		ChannelConfig config = new ChannelConfig(ChannelType.GPS_ONBOARD, PacketType.ANDROID_LOCATION, "Onboard GPS", null);
		// This object is passed as both listeners, so fixes reach onData(Location) and connection
		// events reach onConnected.
		channel = TransportChannelFactory.createChannel(config, this, this);
		channel.connect();
	}

	@Override
	public void stop() {
		Log.i("EVS", "GpsController:stop");
		if (channel != null)
			channel.close();
		channel = null;
	}

	@Override
	public void pause() {
		Log.i("EVS", "GpsController:pause");
		// Uses the channel created by start(); it is null before start() and after stop().
		channel.pause();
	}

	@Override
	public void resume() {
		Log.i("EVS", "GpsController:resume");
		channel.resume();
	}

	@Override
	public void onData(byte[] data) {
		//do nothing - not applicable for this controller
	}

	@Override
	public void onData(Location loc) {
		Log.d("EVS", "GpsController:onData location");
		// Metres from the previous fix, or 0 for the first fix.
		double dist;
		if (prevLocation == null) {
			dist = 0;
		} else {
			dist = distBetween(loc.getLatitude(), loc.getLongitude(), prevLocation.getLatitude(), prevLocation.getLongitude());
		}

		for (GaugeDataListener gdl : getGaugeDataListeners()) {
			if (gdl == null) {
				Log.e("EVS", "No gauge data listener for " + this.getDisplayName());
				return;
			}

			for (DataType dt : gdl.getDataTypes()) {
				switch (dt) {
					case ALTITUDE:
						if (loc.hasAltitude()) {
							gdl.onData(dt, loc.getTime(), (float) loc.getAltitude());
						}
						break;
					case LOCATION: {
						// Without a speed from the fix, speed is derived from the previous fix
						// only when it exists and is under 3000 ms old. Otherwise the listener
						// gets INVALID_DATA as the speed.
						float speed;
						if (loc.hasSpeed()) {
							speed = loc.getSpeed();
						} else if (prevLocation == null || (loc.getTime() - prevLocation.getTime() >= 3000)) {
							// no usable speed
							speed = INVALID_DATA;
						} else {
							// Metres times 1000 over milliseconds gives metres per second: 20 m in
							// 2000 ms is 10 m/s. Results under 1 m/s are taken as standing still.
							speed = (float) dist * 1000 / (loc.getTime() - prevLocation.getTime());
							if (speed < 1) {
								speed = 0;
							}
						}
						gdl.onData(dt, loc.getTime(), (float) loc.getLatitude(), (float) loc.getLongitude(), loc.getAccuracy(), speed, (float) loc.getAltitude(), loc.getBearing());
					}
					break;
					case SPEED_MS:
						if (loc.hasSpeed()) {
							gdl.onData(dt, loc.getTime(), loc.getSpeed());
						}
						break;
					case SATELLITE_ACCURACY:
						gdl.onData(dt, loc.getTime(), loc.getAccuracy());
						break;
					// Worked out from the previous fix when both carry a speed: the change of speed,
					// and speed times the change of bearing (the short way round), per second.
					// Positive when speeding up and when turning right.
					case ACCELERATIONG:
					case LATERALG:
						// Both fixes need a speed and the new one a strictly later time, which
						// also keeps seconds above zero.
						if (prevLocation != null && loc.hasSpeed() && prevLocation.hasSpeed() && loc.getTime() > prevLocation.getTime()) {
							float seconds = (loc.getTime() - prevLocation.getTime()) / 1000f;
							// Bearing change folded into -180 up to under 180 degrees: from 350 to
							// 10 gives (10 - 350 + 540) % 360 - 180 = 20. The +540 keeps the %
							// operand positive.
							float turn = (loc.getBearing() - prevLocation.getBearing() + 540) % 360 - 180;
							gdl.onData(dt, loc.getTime(), dt == DataType.ACCELERATIONG
									? (loc.getSpeed() - prevLocation.getSpeed()) / seconds
									: loc.getSpeed() * (float) Math.toRadians(turn) / seconds);
						}
						break;
					case SPEED_KPH:
						if (loc.hasSpeed()) {
							gdl.onData(dt, loc.getTime(), Convert.mps_to_kmph(loc.getSpeed()));
						} else if (dist > loc.getAccuracy() && loc.getAccuracy() < 8) {
							gdl.onData(dt, loc.getTime(), Convert.mps_to_kmph((float) dist * 1000.0f / (loc.getTime() - prevLocation.getTime())));
						}
						break;
					case SPEED_MPH:
						if (loc.hasSpeed()) {
							gdl.onData(dt, loc.getTime(), Convert.mps_to_mph(loc.getSpeed()));
						} else if (dist > loc.getAccuracy() && loc.getAccuracy() < 8) {
							gdl.onData(dt, loc.getTime(), Convert.mps_to_mph((float) dist * 1000.0f / (loc.getTime() - prevLocation.getTime())));
						}
						break;
					case SPEED_KNOTS:
						if (loc.hasSpeed()) {
							gdl.onData(dt, loc.getTime(), Convert.mps_to_knot(loc.getSpeed()));
						} else if (dist > loc.getAccuracy() && loc.getAccuracy() < 8) {
							gdl.onData(dt, loc.getTime(), Convert.mps_to_knot((float) dist * 1000.0f / (loc.getTime() - prevLocation.getTime())));
						}
						break;
					default:
						break;
				}
			}
		}
		prevLocation = loc;
	}

	@Override
	public void onConnecting(int info) {
		//do nothing
	}

	@Override
	public void onConnected() {
		// Runs the channel once it reports connected; start() only asks it to connect.
		channel.run();
	}

	@Override
	public void onDisconnected() {
		//do nothing
	}

	@Override
	public void onListening() {
		//do nothing
	}

	@Override
	public void onHeartbeat() {
		//do nothing
	}

	@Override
	public void onStatusChange(int statusType, int status) {
		// Only satellite-count status reaches listeners, and it carries 0 as its time.
		if (statusType == OnboardGpsChannel.STATUS_SATELLITE_COUNT) {
			for (GaugeDataListener gdl : getGaugeDataListeners()) {
				for (DataType dt : gdl.getDataTypes()) {
					switch (dt) {
						case SATELLITE_COUNT:
							gdl.onData(dt, 0L, status);
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Haversine distance between two points given in degrees, returned in metres. For one degree
	 * of latitude along a meridian, c is pi/180, so 6371000 * 0.0174533 gives about 111195 m.
	 */
	public static double distBetween(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lng2 - lng1);

		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
				Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
						Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		return radius * c;
	}
}
