package selririo.android;

import android.util.Log;

import selririo.android.sensor.GaugeDataSource;
import selririo.android.transport.Channel;
import selririo.android.widget.StatusIcon;
import selririo.android.widget.gauge.AbstractGauge;
import selririo.android.widget.gauge.GaugeSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one shared source per id, reference-counted by the gauges using it. A watchdog thread
 * restarts sources that need it and pauses unused ones.
 */
public class DataSourceManager {
    Map<String, GaugeDataSource> sources = new HashMap<String, GaugeDataSource>();
    Set<GaugeDataSource> redundantSources = new HashSet<GaugeDataSource>();
    long lastMadeRedundant;
    volatile boolean running;
    Runnable watchdog;
    volatile Thread watchdogThread;
    List<StatusIcon> statusIcons = new ArrayList<StatusIcon>();
    private static DataSourceManager manager;

    private DataSourceManager() {

    }

    public static DataSourceManager getInstance() {
	if (manager == null) {
	    manager = new DataSourceManager();
	}
	return manager;
    }

    public void initialise() {
	running = true;

	watchdog = new Watchdog();
	watchdogThread = new Thread(watchdog);
	watchdogThread.start();

    }

    /**
     * Clears running so the watchdog loop ends once its sleep is interrupted. The reference is
     * dropped because a Thread cannot be started twice.
     */
    public void pause() {
	running = false;
	watchdogThread.interrupt();
	watchdogThread = null;
    }

    public void resume() {
	// A fresh thread is made whenever pause dropped the old one or it ended by itself.
	if (watchdogThread == null || !watchdogThread.isAlive()) {
	    watchdogThread = new Thread(watchdog);
	}

	if (!running) {
	    running = true;
	    try {
		if (!watchdogThread.isAlive()) {
		    watchdogThread.start();
		}
	    } catch (Exception ex) {
		Log.e("EVS",
			"Error starting watchdog thread:"
				+ ex.getLocalizedMessage(), ex);
	    }
	}

    }

    /** Returns a source */
    public GaugeDataSource getDataSource(String id) {
	return sources.get(id);
    }

    /**
     * The first gauge for a source creates and starts it with one reference. Later gauges only add
     * a reference.
     */
    public synchronized void addSourceForGauge(GaugeSettings setting) {
	// check if existing source first - if not, make it.
	GaugeDataSource gds = sources.get(setting.getDataSourceId());
	if (gds == null) {
	    initialiseDataSource(setting.getDataSourceId());
	} else {
	    gds.retain();
	}
    }

    /** initialise the source for use, increment reference count */
    private GaugeDataSource initialiseDataSource(String key) {
	GaugeDataSource gds = ControllerFactory.makeController(key) ;
	// init, start, then retain, so the count is 1 by the time the source enters the map.
	gds.init();
	gds.start();
	gds.retain();  

	sources.put(key, gds);
	return gds;
    }

    /**
     * Release a gauge, let it deal with suspending any profiling if necessary.
     */
    public synchronized void passivateGauge(AbstractGauge gauge) {
	// TODO - stop and release profiling, threads, etc.
	// if not in visible view or subsequent view

	if (gauge == null || gauge.getSettings() == null )  return ;
	
	GaugeDataSource gds = sources.get(gauge.getSettings().getDataSourceId());
	if (gds != null) {
	    gds.release();
	    gds.unregisterGaugeDataListener(gauge);
	    
	    // The last release does not pause at once. The source is queued, and the watchdog pauses
	    // it after 10 s without a new request.
	    if (gds.getReferenceCount() == 0) {
		requestPause(gds);
	    }
	    gds.updateStatusIcon();
	}

	gauge.passivate();

    }

    /** register a gauge to take notifications */
    public synchronized void wakeupGauge(AbstractGauge gauge) {
	// Synchronized with the watchdog, which pauses queued sources and walks the sources.

	if (!running) {
	    resume();
	}

	GaugeDataSource gds = sources.get(gauge.getSettings().getDataSourceId());
	if (gds != null) {
	    // A source at zero references is either still queued, where dequeuing is enough, or
	    // already paused and must be resumed.
	    if (gds.getReferenceCount() == 0) {
		if (!cancelPause(gds)) {
		    gds.resume();
		}
	    }
	    gds.retain();
	} else {
	    gds = initialiseDataSource(gauge.getSettings().getDataSourceId());
	}

	// The listener is registered before gauge.wakeup, so the gauge is attached when it starts.
	gds.registerGaugeDataListener(gauge);
	gauge.wakeup();
	gds.updateStatusIcon();

    }

    /** this stops and deallocates profiling and other resources */
    public void stopAll() {
	pause();

	for (GaugeDataSource gds : sources.values()) {
	    gds.stop();
	    gds.updateStatusIcon();
	}

    }

    /**
     * Returns a handle to the data stream of the source with the given display name.
     */
    public Channel getChannelForDataSource(String name) {
	for (GaugeDataSource source : sources.values()) {
	    if (source.getDisplayName().equals(name)) {
		return source.getChannel();
	    }
	}
	return null;
    }

    protected synchronized void checkSources() {
	for (final GaugeDataSource gds : sources.values()) {
	    if (gds.needsRestart()) {

		// Without an activity context there is no handler to post restarts to. The rest of this
		// pass is skipped, status icons included.
		if (DashDisplay.CONTEXT == null) {
		    break;
		}
		// The restart runs on the activity handler, not on the watchdog thread.
		DashDisplay.CONTEXT.getHandler().post(new Runnable() {
		    public void run() {
			Log.w(C.TAG, "Attemting RESTART on " + gds.getDisplayName());
			gds.start();
		    };
		});

	    }
	    gds.updateStatusIcon();
	}

    }

    public Collection<GaugeDataSource> getSources() {
	return sources.values();
    }

    /** Mark source as ignorable to watchdog */
    private void requestPause(GaugeDataSource gds) {
	// Every request resets one shared timer, so all queued sources wait until 10 s after the
	// latest request.
	lastMadeRedundant = System.currentTimeMillis();
	if (!redundantSources.contains(gds)) {
	    redundantSources.add(gds);
	}
    }

    /** clear pause request for a gauge. PUBLIC: Do not think i need this yet. */
    private boolean cancelPause(GaugeDataSource gds) {
	if (redundantSources.contains(gds)) {
	    return redundantSources.remove(gds);
	}
	return false;
    }

    /**
     * Background task to watch gauge data sources and detect failure and so on.
     * Pauses sources that have been marked redundant.
     */
    private class Watchdog implements Runnable {

	protected Watchdog() {
	    super();
	}

	public void run() {
	    // does nothing if the source has connectivity, otherwise attempt to
	    // reestablish

	    // A thread that pause or resume has replaced ends at its next check.
	    running = true;
	    while (running && watchdogThread == Thread.currentThread()) {
		try {
		    // Runs every 15 s. An interrupt from pause only ends the sleep early.
		    Thread.sleep(1000 * 15);
		} catch (InterruptedException e) {

		}
		if (!running || watchdogThread != Thread.currentThread()) {
		    continue; // don't do anything if i'm being stopped
		}

		// With no activity context the loop ends and this thread finishes.
		if (DashDisplay.CONTEXT == null) {
		    running = false;
		    break;
		}
		long now = System.currentTimeMillis();

		// Because checks come every 15 s, a queued source is paused between about 10 and 25 s
		// after the last request.
		synchronized (DataSourceManager.this) {
		    if (redundantSources.size() > 0
			    && now - lastMadeRedundant > 10000) {
			for (GaugeDataSource gds : redundantSources) {
			    gds.pause();
			}
			redundantSources.clear();
		    }
		}

		checkSources();
	    }
	}

    }
}
