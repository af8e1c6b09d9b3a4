/*
 * Declares the Veldavan gauge set. Its one constant is a high-current dial fed by the Veldavan BMS
 * data source with current readings, and getGaugeDefinition returns the GaugeDefinition the
 * constant holds.
 */
package veldavan;

import selririo.android.sensor.DataType;
import selririo.android.widget.gauge.GaugeDefinition;
import selririo.android.widget.gauge.GaugeStyle;

/**
 * VeldavanBmsController.getGaugeDefinition looks these constants up by ordinal.
 */
public enum VeldavanGaugeTypes {

	BATTERY_CURRENT_HIGH(new GaugeDefinition(VeldavanBmsController.DATASOURCE_ID, GaugeStyle.DIAL,
			"Battery Amps (1800A)", "AMPS", 11, 400, 0, 2000,
			0, 275, true, "default@highamps",
			"default@needle", DataType.CURRENT));

	GaugeDefinition definition;

	VeldavanGaugeTypes(GaugeDefinition definition) {
		this.definition = definition;
	}

	public GaugeDefinition getGaugeDefinition() {
		return definition;
	}
}
