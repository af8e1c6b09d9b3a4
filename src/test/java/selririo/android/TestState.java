package selririo.android;

import selririo.android.sensor.GaugeDataSource;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app keeps its sources, gauges and "G" preferences in statics for the life of the process;
 * Robolectric makes a new application for each test in the same process, so each test starts
 * from a clean process state through reset().
 */
public class TestState {
    public static void reset() {
	DataSourceManager manager = DataSourceManager.getInstance();
	for (GaugeDataSource source : manager.sources.values()) {
	    source.stop();
	}
	manager.sources.clear();
	manager.redundantSources.clear();
	ReflectionHelpers.setStaticField(GaugeManager.class, "manager", null);
	CoreApplication.GaugePrefs = null;
	CoreApplication.showAd = true;
    }
}
