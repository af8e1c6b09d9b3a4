package selririo.android.transport.onboardgps;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import selririo.android.DashDisplay;
import selririo.android.transport.ChannelConfig;
import selririo.android.transport.ConnectionListener;
import selririo.android.transport.DataListener;
import selririo.android.transport.Packet;
import selririo.android.transport.TransportChannel;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Turns Android location updates into channel events; it is created non-async, and data arrives
 * through LocationListener callbacks rather than a read loop.
 */
public class OnboardGpsChannel extends TransportChannel implements
		LocationListener, GpsStatus.Listener, GpsStatus.NmeaListener {

	public OnboardGpsChannel(ChannelConfig config, DataListener dataListener,
			ConnectionListener connectionListener) {
		super(config, dataListener, connectionListener, false /* async */);
	}

	private static final int MAX_REASONABLE_SPEED = 70;
	private static final int MAX_REASONABLE_ALTITUDECHANGE = 200;
	public static final int STATUS_SATELLITE_COUNT = 1;
	public static final int INVALID_DATA = -1;

	private LocationManager locationManager;

	private GpsStatus gpsStatus = null;
	private Location prevLocation = null; // GPS listener can update at bizzare
											// times... avoid replication /
											// subclicks
	long lastChange = 0;
	long gpsTimeDelta = 0;

	/**
	 * Fixes whose reported accuracy radius is above 48 metres (16 * 3) are dropped by
	 * locationFilter.
	 */
	private float mMaxAcceptableAccuracy = 16 * 3;

	// How many sats is fix based on?
	int lastNumSats = 0;
	/**
	 * Capacity 4 with a trim at size 3 keeps the last three altitudes; the fourth slot lets add()
	 * succeed before poll() removes the oldest, since add() on a full ArrayBlockingQueue throws.
	 */
	private Queue<Double> altitudes = new ArrayBlockingQueue<Double>(4);

	boolean hasGPSFix = false;  

	private boolean registered = false;
	/**
	 * System clock shifted by the last measured offset to GPS time; if GPS time was 1500 ms ahead,
	 * 1500 is added.
	 */
	public long currentTimeMillis() {
		return System.currentTimeMillis() + gpsTimeDelta;
	}

	public long getGpsTimeDelta() {
		return gpsTimeDelta;
	}

	/**
	 * The registered flag under synchronized means listeners are added at most once per connect;
	 * doPause and doClose clear it so they can be added again.
	 */
	private synchronized void registerLocationManagerListeners() throws IOException {
		if (!registered) {
			registered = true;
			Log.i("EVS", "Registering Location manager listeners");
			// Register with the Location Manager to receive location updates
			Criteria criteria = new Criteria();
			criteria.setCostAllowed(false);
			criteria.setAccuracy(Criteria.ACCURACY_FINE);

			String providerType = locationManager.getBestProvider(criteria, true);
			Log.i("EVS", "Using provider:" + providerType);
			// With location off no provider is enabled: the connect fails and can be tried again.
			if (providerType == null) {
				registered = false;
				throw new IOException("No location provider enabled");
			}

			// Updates at most every 250 ms and only after moving at least 1 metre.
			locationManager.requestLocationUpdates(providerType, 250, 1, this);
			locationManager.addGpsStatusListener(this);

		}
	}

	public void onLocationChanged(Location loc) {
		Location filtered = locationFilter(loc);
		if (filtered != null) {
			// The offset is taken before lastChange so lastChange is already in GPS-corrected
			// time.
			gpsTimeDelta = filtered.getTime() - System.currentTimeMillis();
			lastChange = currentTimeMillis();
			// Kept for the next fix's plausibility check and for the fix-age check.
			prevLocation = filtered;
			notifyOnLocation(filtered);
		}
	}

	/**
	 * This is the master filter for a new GPS point. It drops location updates
	 * that look corrupt or are too inaccurate (returns null), and strips
	 * implausible speed or altitude values from the ones it keeps.
	 */
	public Location locationFilter(Location proposedLocation) {
		Location ret = null;
		// A fix is rejected if either coordinate is exactly 0.0, not only both; a null input
		// passes both checks and comes back as null.
		if ((proposedLocation != null)
				&& ((proposedLocation.getLatitude() == 0.0) || (proposedLocation
						.getLongitude() == 0.0))) {
			Log.w("EVS",
					"A wrong location was received, 0.0 latitude and 0.0 longitude... ");
		} else if ((proposedLocation != null)
				&& (proposedLocation.getAccuracy() > mMaxAcceptableAccuracy)) {
			Log.w("EVS",
					String.format(
							"A weak location was received, lots of inaccuracy... (%f is more then max %f)",
							proposedLocation.getAccuracy(),
							mMaxAcceptableAccuracy));
		} else {
			// A check on if it is plausible that the user could have traveled
			// in a strait line from the
			// prevLocation to the proposedLocation at a reasonable speed.
			if ((proposedLocation != null) && (prevLocation != null)) {
				final float distance = proposedLocation
						.distanceTo(prevLocation);
				// Fractional seconds: fixes 250 ms apart give 0.25. Fixes with the same time give
				// 0, so the division yields Infinity (rejected) or, for zero distance, NaN
				// (accepted).
				final float seconds = (proposedLocation.getTime() - prevLocation
						.getTime()) / 1000f;
				final float meterPerSeconds = distance / seconds;
				// Threshold is 70 m/s; 1000 m covered in 10 s gives 100 m/s and the fix is
				// rejected.
				if (meterPerSeconds > MAX_REASONABLE_SPEED) { // more than
																// MAX_REASONABLE_SPEED
																// m/s recorded
																// thats pretty
																// fast...
					Log.w("EVS",
							"A strange location was received, a really high speed of "
									+ meterPerSeconds
									+ " m/s, prob wrong...");
					proposedLocation = null;

					// Far off location: simply reset the listeners
					if (meterPerSeconds > (MAX_REASONABLE_SPEED * 2)) {
						Log.w("EVS",
								"A strange location was received on GPS, RESET the GPS listeners");
						pause();
						close();
						connect();
						resume();
					}
				}
			}
			// An implausible speed reading is removed, but the position itself is kept.
			if ((proposedLocation != null)
					&& (proposedLocation.getSpeed() > MAX_REASONABLE_SPEED)) {
				Log.w("EVS",
						"A strange speed, a really high speed, prob wrong...");
				proposedLocation.removeSpeed();
			}

			// Check if a proposed location appears to be an outlier based on
			// the last 3 samples
			if ((proposedLocation != null) && proposedLocation.hasAltitude()) {
				// Only the altitude is removed; the rest of the fix is still returned.
				if (!addSaneAltitude(proposedLocation.getAltitude())) {
					Log.w("EVS",
							"A strange altitude, a really big difference, prob wrong...");
					proposedLocation.removeAltitude();
				}
			}
			ret = proposedLocation;
		}
		return ret;
	}

	// Records the altitude and checks that it does not deviate too much from
	// the average of the recent altitudes
	private boolean addSaneAltitude(double d) {

		// Do sanity checking on GPS data -------------------------------
		double av = 0;
		// The new value is stored even if judged insane and takes part in its own average.
		// Example: 100, 110, 120 then 500 leaves 110, 120, 500, average 243.3, deviation 256.7 >
		// 200, so it is rejected.
		altitudes.add(d);
		int tot = 0;
		if (altitudes.size() > 3) {
			altitudes.poll(); // remove oldest if more than 3
		}
		for (Double alt : altitudes) {
			av += alt;
			tot++;
		}
		// tot is at least 1 because the value was just added, so this never divides by zero.
		av = av / tot;

		boolean isSane;
		if (Math.abs(d - av) < MAX_REASONABLE_ALTITUDECHANGE) {
			isSane = true;
		} else {
			isSane = false;
		}

		// End Sanity checking on GPS data ------------------------------

		return isSane;

	}

	@Override
	public void onNmeaReceived(long timestamp, String nmea) {
		// Raw NMEA sentences go to the diagnostics listener as bytes in the platform default
		// charset.
		if (diagnositicsListener != null) {
			diagnositicsListener.onData(nmea.getBytes());
		}
	}

	// On status changed listener of the LocationManager
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		try {
			// AVAILABLE leaves state unchanged.
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				state = STATE_NONE;
				connectionListener.onDisconnected();
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				state = STATE_LISTEN;
				connectionListener.onListening();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// Listener exceptions are logged so they do not propagate back into the location
			// manager callback.
			Log.e("EVS", e.getMessage(), e);
		}
	}

	// On status changed listener of the GpsStatus
	@Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
		case GpsStatus.GPS_EVENT_STARTED:
			Log.i("GPS", "Started!");
			state = STATE_CONNECTING;
			connectionListener.onConnecting(0);
			break;
		case GpsStatus.GPS_EVENT_STOPPED:
			Log.i("GPS", "Stopped");
			state = STATE_NONE;
			connectionListener.onDisconnected();
			break;
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			Log.i("GPS", "First Fix/ Refix");
			hasGPSFix = true;
			state = STATE_CONNECTED_CONFIRMED;
			connectionListener.onConnected();
			break;
		// State changes only once a previous location exists; the fix counts as current if the last
		// change was under 3000 ms ago, otherwise state drops to connecting.
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			// The count of satellites used in the fix is sent on every status.
			gpsStatus = locationManager.getGpsStatus(gpsStatus);
			lastNumSats = 0;
			for (GpsSatellite sat : gpsStatus.getSatellites()) {
				if (sat.usedInFix()) lastNumSats++;
			}
			connectionListener.onStatusChange(STATUS_SATELLITE_COUNT, lastNumSats);

			// This event fires often, lets see if we should
			// do anything

			if (prevLocation != null) { // If we do not have a location we are
										// not this valid
				hasGPSFix = false;
				if (prevLocation != null) {
					if (currentTimeMillis() - lastChange < 3000) {
						hasGPSFix = true;
					}
				}

				if (hasGPSFix) {
					state = STATE_CONNECTED_CONFIRMED;
					connectionListener.onConnected();
				} else {
					state = STATE_CONNECTING;
					connectionListener.onConnecting(lastNumSats);
				}
			}
			break;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	/**
	 * Needs DashDisplay.CONTEXT to be set. prevLocation is cleared so the first fix after a
	 * (re)connect is not speed-checked against an old one.
	 */
	protected void doConnect() throws IOException {
		lastNumSats = 0;

		locationManager = (LocationManager) DashDisplay.CONTEXT
				.getSystemService(Context.LOCATION_SERVICE);

		registerLocationManagerListeners();
		prevLocation = null;
		state = STATE_CONNECTING;
	}

	protected void doClose() {
		if (locationManager != null) {
			if (registered) {
				registered = false;
				locationManager.removeGpsStatusListener(this);
				locationManager.removeUpdates(this);
			}
			locationManager = null;
		}
		prevLocation = null;
		prov = null;
	}

	protected void doRun() {
	}

	/**
	 * locationManager is kept so doResume can re-register through doConnect.
	 */
	protected void doPause() {
		if (registered) {
			registered = false;
			locationManager.removeGpsStatusListener(this);
			locationManager.removeUpdates(this);
		}

	}

	protected void doResume() {
		try {
			doConnect();
		} catch (IOException e) {
			Log.e("EVS", e.getMessage(), e);
			// As after a failed connect: the watchdog starts the source again.
			state = STATE_NONE;
		}

	}

	protected boolean doIsConnected() {
		return (state == STATE_CONNECTED_CONFIRMED);
	}

	LocationProvider prov;

	@Override
	public Packet getPacketBuffer() throws IOException {
		// Always null; location data is delivered through notifyOnLocation instead.
		return null;
	}

	@Override
	protected void diagnosticsAttached() {
		// Requires locationManager from doConnect; calling this before connect or after close
		// throws NullPointerException.
		locationManager.addNmeaListener(this);
	}

	@Override
	protected void diagnosticsRemoved() {
		locationManager.removeNmeaListener(this);
	}

	static final int NUM_SATS = 32;
	static int speed = 0;

}
