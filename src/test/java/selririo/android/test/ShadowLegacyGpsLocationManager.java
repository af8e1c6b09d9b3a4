/*
 * Bridges each GpsStatus listener to a GnssStatus callback registered on the base shadow, so
 * simulated GNSS events reach the listener as GpsStatus events on the main looper. The callbacks
 * also record the latest satellite status and time to first fix, which getGpsStatus turns into a
 * GpsStatus. The map from listener to callback lets removal unregister the matching callback.
 */
package selririo.android.test;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives back the legacy GpsStatus API that a phone keeps for an app targeting SDK 10, on top of
 * Robolectric's GnssStatus support: simulateGnssStatus(...) reaches GpsStatus listeners, and
 * getGpsStatus reports the last status. Apply with @Config(shadows = ShadowLegacyGpsLocationManager.class).
 */
@Implements(value = LocationManager.class)
public class ShadowLegacyGpsLocationManager extends ShadowLocationManager {
	/**
	 * Lets removeGpsStatusListener find the callback that addGpsStatusListener registered for that
	 * listener.
	 */
	private final Map<GpsStatus.Listener, GnssStatus.Callback> callbacks = new HashMap<GpsStatus.Listener, GnssStatus.Callback>();
	/**
	 * Starts as an empty status, so getGpsStatus called before any satellite event reports no
	 * satellites and a time to first fix of 0.
	 */
	private GnssStatus gnssStatus = new GnssStatus.Builder().build();
	private int ttff;

	@Implementation
	protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
		GnssStatus.Callback callback = new GnssStatus.Callback() {
			@Override
			public void onStarted() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
			}

			@Override
			public void onStopped() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
			}

			@Override
			public void onFirstFix(int ttffMillis) {
				ttff = ttffMillis;
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
			}

			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				gnssStatus = status;
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
			}
		};
		callbacks.put(listener, callback);
		return registerGnssStatusCallback(callback, new Handler(Looper.getMainLooper()));
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		// For a listener that was never added, remove gives null and nothing is unregistered.
		GnssStatus.Callback callback = callbacks.remove(listener);
		if (callback != null) {
			unregisterGnssStatusCallback(callback);
		}
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		// The status argument is ignored; a new GpsStatus is built from the recorded values on
		// each call.
		return GpsStatus.create(gnssStatus, ttff);
	}
}
