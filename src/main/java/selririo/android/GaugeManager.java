package selririo.android;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.ViewGroup;

import selririo.android.widget.gauge.AbstractGauge;
import selririo.android.widget.gauge.MapGauge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * will eventually replace the app layout/gauge view management
 *
 *	Move to Gauge package
 */
public class GaugeManager {
    /**
     * Gauges keyed by settings id, plus one list per dashboard page.
     */
    HashMap<String, AbstractGauge> gauges  = new HashMap<String,AbstractGauge>() ;
    
	List<AbstractGauge> rightGauges = new ArrayList<AbstractGauge>() ;
	List<AbstractGauge> centerGauges = new ArrayList<AbstractGauge>(); 
	List<AbstractGauge> leftGauges = new ArrayList<AbstractGauge>(); 
    private static GaugeManager manager ;
    
    private GaugeManager() {
    	
    }
    public static GaugeManager getInstance() {
   	if (manager == null) {
   	    manager = new GaugeManager();
   	}
   	return manager;
       }
    /**
     * True once any gauge has been added.
     */
    public boolean isLoaded() {
	return gauges.isEmpty() == false ; // hopefully this is fast
    }

    public boolean hasMap() {
    	for (final AbstractGauge g : gauges.values()) {
    		if ( g instanceof MapGauge ) {
    			return true;  
    		}
    	}
    	return false ; 
    }
    
    public Collection<AbstractGauge> getAllGauges() {
	return gauges.values();
    }

 
    /** removes from view AND cache 
     * NOTE - will not stop it  */
    public void deleteGauge(String id) {
	// The saved entry is removed first, so it is gone even if the cache cleanup below fails.
	final SharedPreferences.Editor editor = CoreApplication.GaugePrefs.edit(); 
	editor.remove(id);
	editor.commit();
	
	AbstractGauge g = gauges.get(id);
	if ( g != null)
		g.passivate();
	
	// If the id is not cached, g is null and the code lands in the catch below, with nothing else
	// removed.
	try {
		ViewGroup vg = (ViewGroup) g.getParent();
		if (vg != null) {
		    vg.removeView(g);    
		}

		gauges.remove(id);

		// A view index outside 0..2 gives a null list and also lands in the catch.
		getGaugeViewList(g.getSettings().getViewIdx()).remove(g);
	    } catch (Exception e) {
		// this can happen on initialisation if the settings are bad or deleted
		Log.e("EVS","Error removing gauge from cache. Not terminal." , e);
	    }
	
    }

    public void addGauge(AbstractGauge g, int viewIndex) {
	gauges.put(g.getSettings().getId(), g);
	final List<AbstractGauge> list =  getGaugeViewList(viewIndex);
	// A gauge is listed at most once per page. The map keeps one gauge per id, and a later one
	// replaces the earlier.
	if (!list.contains(g)) {
	list.add(g);}

    }
    /** TODO this could get complicated and need stopping if orientation changes and multiple gauge views arise. */
    public List<AbstractGauge> getGaugeViewList(int viewIndex) {
	List<AbstractGauge> gaugeList = null ; 
	// Index 0 maps to leftGauges and 2 to rightGauges. Other values return null.
	switch (viewIndex) {
	case 0:	gaugeList = leftGauges; break ;
	case 1:	gaugeList = centerGauges; break ;
	case 2:	gaugeList = rightGauges; break ;
	}
	return gaugeList ;
    }


}
