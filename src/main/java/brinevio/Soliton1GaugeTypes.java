/*
 * Defines the dial gauges that the Brinevio source offers, each one tied to the DataType whose
 * values feed it. Soliton1Controller.getSupportedGauges gathers them, and getGaugeDefinition picks
 * one by ordinal, so reordering these constants changes which gauge a given ordinal selects.
 */
package brinevio;

import selririo.android.sensor.DataType;
import selririo.android.widget.gauge.GaugeDefinition;
import selririo.android.widget.gauge.GaugeStyle;

/**
 * Each constant wraps one fixed dial definition tagged with the Brinevio source id.
 */
public enum Soliton1GaugeTypes {

	/**
	 * The two current gauges both take DataType.CURRENT, so both get the same amp value and differ
	 * only in the definition values they carry.
	 */
	BATTERY_CURRENT_HIGH( new GaugeDefinition(Soliton1Controller.DATASOURCE_ID, GaugeStyle.DIAL, "Battery Amps (1800A)", "AMPS", 11, 400, 0, 2000, 0, 275, true, "default@highamps", "default@needle", DataType.CURRENT) ),
	BATTERY_CURRENT_LOW( new GaugeDefinition(Soliton1Controller.DATASOURCE_ID, GaugeStyle.DIAL, "Battery Amps (180A)", "AMPS", 10, 300, 0, 180, 0, 275, true, "default@amps", "default@needle", DataType.CURRENT) ),
	RPM( new GaugeDefinition(Soliton1Controller.DATASOURCE_ID, GaugeStyle.DIAL, "RPM", "RPM", 9, 400, 0, 8000, 0, 275, true, "default@rpm", "default@needle", DataType.RPM) ),
	CONTROLLER_TEMP( new GaugeDefinition(Soliton1Controller.DATASOURCE_ID, GaugeStyle.DIAL, "Temp °C", "Temp °C", 12, 300, 0, 120, 0, 275, true, "default@temperature", "default@needle_short", DataType.TEMPERATURE_CELCIUS)),
	/**
	 * This is the only constant that passes false for the boolean flag.
	 */
	PACK_VOLTS( new GaugeDefinition(Soliton1Controller.DATASOURCE_ID, GaugeStyle.DIAL, "Pack Voltage", "VOLTS", 11, 300, 0, 400, 0, 275, false, "default@voltage", "default@needle", DataType.VOLTAGE));

	GaugeDefinition definition;
	
	Soliton1GaugeTypes(GaugeDefinition definition) {
		this.definition = definition;
	}
	
	public GaugeDefinition getGaugeDefinition() {
		return this.definition;
	}
}
