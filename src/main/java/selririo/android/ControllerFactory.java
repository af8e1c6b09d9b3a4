/*
 * Maps string ids such as "@gps" to data source controllers, and the hashCode of those same
 * strings to gauge type lists and gauge definitions. The menu methods hand out pairs whose integer
 * is an id hash, and that integer comes back in as the controllerType or idHash argument of the
 * lookups, so the four id literals must match in every method. An unknown id gives null from
 * makeController and findGaugeDefinition, and an empty list from the two list methods.
 */
package selririo.android;

import android.util.Log;
import android.util.Pair;

import selririo.android.sensor.GaugeDataSource;
import selririo.android.widget.gauge.GaugeDefinition;

import gps.GpsController;
import gps.GpsGaugeType;

import java.util.ArrayList;
import java.util.List;

import veldavan.VeldavanBmsController;
import veldavan.VeldavanGaugeTypes;

import brinevio.Soliton1Controller;
import brinevio.Soliton1GaugeTypes;

import zilla.ZillaController;
import zilla.ZillaGaugeTypes;

public class ControllerFactory {

    List<Pair<Integer,String>> controllers ;

    /**
     * A new controller is built on each call, so callers such as DataSourceManager keep it in
     * their own map; id must be non-null because equals is called on it.
     */
    public static GaugeDataSource makeController(String id) {
        GaugeDataSource c = null ; 

        if (id.equals("@gps")) {
            c = new GpsController();
        } else        if ( id.equals("@sol")) {
                c = new Soliton1Controller();
        } else if (id.equals("@lmt") ) {
        	c = new VeldavanBmsController();
        } else if (id.equals("@zil")) {
        	c = new ZillaController() ;
        } else 

        	Log.w("EVS","makeController returning null") ;
        // Null for any id other than the four handled above, after a warning is logged.
        return c ;
    }

    /** List of available controllers */
    public static List<Pair<Integer,String>>  getMenuItemListOfControllers() {
	// GPS is never listed here, only the flag-gated controllers; each item id is the id string's
	// hashCode, e.g. "@sol".hashCode() is what getContextMenuItemListForController later receives.
	List<Pair<Integer,String>> menu = new ArrayList<Pair<Integer,String>>() ;

	if (C.BRINEVIO) {
	    menu.add(new Pair<Integer,String>( "@sol".hashCode(), "Brinevio"));
	}

	if (C.ZILLA) {
		menu.add(new Pair<Integer,String>( "@zil".hashCode(), "Zilla"));
	}

	if (C.LITHIMATE) {
		menu.add(new Pair<Integer,String>( "@lmt".hashCode(), "Veldavan"));
	}

	return menu ;


    }
    /**
     * Each pair is (enum ordinal, gauge title); the ordinal is the same kind of value
     * findGaugeDefinition takes as gaugeTypeOrdinal, and an unrecognised hash leaves the list
     * empty.
     */
    public static List<Pair<Integer, String>> getContextMenuItemListForController(
	    int idHash) {
	// get list of gauge types from controller with selected datasource id

	List<Pair<Integer, String>> gaugeTypes = new ArrayList<Pair<Integer, String>>();

	// Branches compare String.hashCode values, so if two ids ever shared a hash the first matching
	// branch would win.
	if (idHash == ("@gps".hashCode())) {

	    for (  GpsGaugeType type : GpsGaugeType.values()) {
		gaugeTypes.add(new Pair<Integer, String>(type.ordinal(), type
			.getGaugeDefinition().getTitle()));
	    }
	    // TODO - get from interface - generify
	} else  if (idHash == ("@sol".hashCode())) {

	    for (  Soliton1GaugeTypes type : Soliton1GaugeTypes
		    .values()) {
		gaugeTypes
		.add(new Pair<Integer, String>(type.ordinal(), type
			.getGaugeDefinition().getTitle()));
	    }
	} else if (idHash == "@lmt".hashCode() ) {
		for ( VeldavanGaugeTypes type : VeldavanGaugeTypes.values()) 	{
			gaugeTypes.add(new Pair<Integer, String>(type.ordinal(),
					type.getGaugeDefinition().getTitle()));
		}
	}
	else if (idHash == ("@zil".hashCode())) {
		for ( ZillaGaugeTypes type : ZillaGaugeTypes.values()) {
			gaugeTypes.add(new Pair<Integer, String>(type.ordinal(),
					type.getGaugeDefinition().getTitle()));
		}

	}

	return gaugeTypes;

    }

    /**
     * Null when controllerType matches none of the four ids; checking the ordinal's range is left
     * to each controller's getGaugeDefinition.
     */
    public static GaugeDefinition findGaugeDefinition(int controllerType, int gaugeTypeOrdinal ) { 
	
	GaugeDefinition gd = null ; 
	if (controllerType == ("@gps".hashCode())) {
	  gd = GpsController.getGaugeDefinition(gaugeTypeOrdinal);

	} else if (controllerType == ("@sol".hashCode())) {
	    gd =   Soliton1Controller.getGaugeDefinition(gaugeTypeOrdinal);
	} else if (controllerType == "@lmt".hashCode() ) {
		gd = VeldavanBmsController.getGaugeDefinition(gaugeTypeOrdinal);
	} else if (controllerType == "@zil".hashCode() ) {
		gd = ZillaController.getGaugeDefinition(gaugeTypeOrdinal);
	}
	return gd ;

    }
    /**
     * An unknown hash returns the fresh empty list rather than null; a known one replaces it with
     * the controller's own list.
     */
    public static List<GaugeDefinition> getGaugeDefinitionListForController(int controllerTypeHash) {

	List<GaugeDefinition> defs = new ArrayList<GaugeDefinition>();

	// TODO -  reflect this list maybe.

	if (controllerTypeHash == ("@gps".hashCode())) {
	    defs = GpsController.getSupportedGauges();
	} else  if (controllerTypeHash == ("@sol".hashCode())) {
	    defs =   Soliton1Controller.getSupportedGauges();
	} else if ( controllerTypeHash == ("@lmt".hashCode())) {
		defs = VeldavanBmsController.getSupportedGauges();
	} else if ( controllerTypeHash == ("@zil".hashCode())) {
		defs = ZillaController.getSupportedGauges();
	}


	return defs;

    }

}
