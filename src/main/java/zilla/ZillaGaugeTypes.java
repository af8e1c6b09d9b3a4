/*
 * Lists the dial gauges this source offers, each wrapping a fixed GaugeDefinition tagged with the
 * Zilla source id and the DataType it displays. ZillaController returns them from
 * getSupportedGauges and looks one up by ordinal in getGaugeDefinition, so the declaration order
 * decides which index maps to which gauge.
 */
package zilla;

import selririo.android.sensor.DataType;
import selririo.android.widget.gauge.GaugeDefinition;
import selririo.android.widget.gauge.GaugeStyle;

public enum ZillaGaugeTypes {

	/**
	 * Both current gauges take DataType.CURRENT, so they show the same batteryAmps value and
	 * differ only in their definitions.
	 */
	BATTERY_CURRENT_HIGH(new GaugeDefinition(ZillaController.DATASOURCE_ID, GaugeStyle.DIAL,
			"Battery Amps (1800)", "AMPS", 11, 400, 0, 2000,
			2, 298, true, "default@highamps",
			"default@needle", DataType.CURRENT)), 
	BATTERY_CURRENT_LOW(new GaugeDefinition(ZillaController.DATASOURCE_ID, GaugeStyle.DIAL,
			"Battery Amps (180)", "AMPS", 10, 300, 0, 180,
			0, 275, true, "default@amps",
			"default@needle", DataType.CURRENT)), 
	RPM(new GaugeDefinition(ZillaController.DATASOURCE_ID, GaugeStyle.DIAL,
			"RPM", "RPM", 9, 400, 0, 8000,
			0, 275, true, "default@rpm",
			"default@needle_short", DataType.RPM)),
	CONTROLLER_TEMP(new GaugeDefinition(ZillaController.DATASOURCE_ID, GaugeStyle.DIAL,
			"Temp °C", "Temp °C", 11, 300, 0, 100,
			0, 275, true, "default@temperature",
			"default@needle_short", DataType.TEMPERATURE_CELCIUS)), 
	/**
	 * The only definition here that passes false for the boolean argument.
	 */
	PACK_VOLTAGE(new GaugeDefinition(ZillaController.DATASOURCE_ID, GaugeStyle.DIAL,
			"Pack Voltage", "VOLTS", 11, 300, 0, 400,
			0, 275, false, "default@voltage",
			"default@needle", DataType.VOLTAGE)); 

	/**
	 * Set once in the constructor and returned as is by getGaugeDefinition.
	 */
	GaugeDefinition definition;

	ZillaGaugeTypes(GaugeDefinition definition) {
		this.definition= definition;
	}

	public GaugeDefinition getGaugeDefinition() {
		return definition;
	}
}
