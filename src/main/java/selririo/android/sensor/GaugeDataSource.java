/*
 * Abstract base for a gauge data source: subclasses supply the two ids and the init, start, stop,
 * pause and resume lifecycle. This class keeps the list of listeners that receive the source's
 * data, a retain/release reference count, and the transport channel and status icon. needsRestart
 * reads the channel's state to decide whether the source must be started again.
 */
package selririo.android.sensor;

import selririo.android.transport.Channel;
import selririo.android.widget.StatusIcon;
import selririo.android.widget.gauge.GaugeDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for gauge data sources.
 * Registered GaugeDataListeners receive the data this source produces.
 */
public abstract class GaugeDataSource
{	
	
	public static final int INVALID_DATA = -9999;
	
	public abstract String getDisplayName();// For User
	public abstract String getDataSourceId();// Internal
	/**
	 * Guarded by its own monitor in register and unregister.
	 */
	private List<GaugeDataListener>listeners;
	
	public GaugeDataSource(){
    	listeners = new ArrayList<GaugeDataListener>();
	}

	public abstract void init();
	
	public abstract void start();
	public abstract void stop();
	public abstract void resume();
	public abstract void pause();
	
	public void registerGaugeDataListener(GaugeDataListener l){
		synchronized (listeners) {
			listeners.add(l);	
		}
    }
	
	public synchronized void unregisterGaugeDataListener(GaugeDataListener l){
		synchronized (listeners) {
			listeners.remove(l);
		}
    }
    
    /**
     * Returns the list itself, so callers iterating it should hold its monitor as register and
     * unregister do.
     */
    public List<GaugeDataListener> getGaugeDataListeners(){
    	return listeners;
    }
    
    public static List<GaugeDefinition> getSupportedGauges(){
    	return null;
    }
    
    public static GaugeDefinition getGaugeDefinition(int ordinal){
    	return null;
    }


    
	private int referenceCount = 0;

	public int getReferenceCount(){
		return referenceCount;
	}
	
	public int retain(){
		referenceCount ++;
		return referenceCount;
	}
	/**
	 * Never drops below zero: after one retain, release returns 0, and a further release still
	 * returns 0.
	 */
	public int release(){
		if (referenceCount > 0){
			referenceCount --;
		}
		return referenceCount;
	}
	
	protected Channel channel;
	protected StatusIcon statusIcon;
	
	
	/**
	 * Returns the Channel used for transport on this GaugeDataSource
	 * @return Channel or <b>null</b> if no channel is set
	 */
	public Channel getChannel() {
		return channel;
	}

	public void setStatusIcon(StatusIcon si){
		statusIcon = si;
	}
	
	public StatusIcon getStatusIcon(){
		return statusIcon;
	}
	
	public void updateStatusIcon(){
		if (statusIcon != null){
			statusIcon.updateStatus();
		}
	}


	public boolean needsRestart() {
		// True with no channel or with one in STATE_NONE; a TransportChannel that is still
		// connecting does not need a restart.
		return channel == null || channel.isDisconnected();
	}


}
