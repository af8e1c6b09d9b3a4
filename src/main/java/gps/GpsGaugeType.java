/*
 * Pairs each GPS gauge kind with a fixed GaugeDefinition whose source id is
 * GpsController.DATASOURCE_ID and whose last arguments name the data types it asks for.
 * GpsController fetches them either by constant or by ordinal through getGaugeDefinition(int), so
 * the order of the constants is part of how gauges are found.
 */
package gps;

import selririo.android.sensor.DataType;
import selririo.android.widget.gauge.GaugeDefinition;
import selririo.android.widget.gauge.GaugeStyle;

public enum GpsGaugeType {

		SPEED_KPH(new GaugeDefinition(GpsController.DATASOURCE_ID, GaugeStyle.DIAL, "GPS Speed km/h", "KPH", 13, 400, 0, 240, 0, 275, true, "default@kmph", "default@needle", DataType.SPEED_KPH)),
		SPEED_MPH(new GaugeDefinition(GpsController.DATASOURCE_ID, GaugeStyle.DIAL, "GPS Speed mph", "MPH", 10, 400, 0, 180, 0, 271, true, "default@mph", "default@needle", DataType.SPEED_MPH)),
		SPEED_KNOTS(new GaugeDefinition(GpsController.DATASOURCE_ID, GaugeStyle.DIAL, "GPS Speed knots", "KNOTS", 7, 400, 0, 60, 0, 225, true, "default@kmph", "default@needle", DataType.SPEED_KNOTS)),
		/**
		 * Satellite count arrives through GpsController.onStatusChange, the location through
		 * onData.
		 */
		GPS_INFO(new GaugeDefinition(GpsController.DATASOURCE_ID, GaugeStyle.TEXT, 300, DataType.SATELLITE_COUNT, DataType.LOCATION)),
		ODOMETER(new GaugeDefinition(GpsController.DATASOURCE_ID, GaugeStyle.TEXT, 300, DataType.DISTANCE_METRES)),
		LATERAL_G(new GaugeDefinition(GpsController.DATASOURCE_ID, GaugeStyle.DIAL, "Lateral Acceleration m/s\u00B2", "Lat m/s\u00B2", 10, 200, -15, 15, 3, 110, true, "default@lateralg", "default@needle_short", DataType.LATERALG)),
		ACCELERATION(new GaugeDefinition(GpsController.DATASOURCE_ID, GaugeStyle.DIAL, "Acceleration m/s\u00B2", "Acc m/s\u00B2", 10, 200, -15, 15, -87, 110, true, "default@acceleration", "default@needle_short", DataType.ACCELERATIONG)),
		/**
		 * The map takes SPEED_MS and LOCATION, both filled from fixes in GpsController.onData.
		 */
		MAP(new GaugeDefinition(GpsController.DATASOURCE_ID, GaugeStyle.MAP, 0, DataType.SPEED_MS, DataType.LOCATION));

		/**
		 * Set once per constant when the enum loads.
		 */
		private final GaugeDefinition definition;

		GpsGaugeType(GaugeDefinition definition) {
			this.definition = definition;
		}

	public GaugeDefinition getGaugeDefinition() {
		return definition;
	}
}
