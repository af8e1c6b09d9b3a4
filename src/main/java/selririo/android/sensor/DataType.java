package selririo.android.sensor;

/**
 * Kinds of values a data source hands to its gauges, each with its display units.
 */
public enum DataType {
	VOLTAGE("V"),
	CURRENT("A"),
	TEMPERATURE_CELCIUS("°C"),
	RPM("rpm"),
	SPEED_MS("m/s"),
	SPEED_KPH("km/h"),
	SPEED_MPH("mph"),
	SPEED_KNOTS("knots"),
	// A format: degrees, minutes, seconds and the hemisphere letter
	LOCATION("%s°%s'%s\"%s"),
	ALTITUDE("m"),
	BEARING("°"),
	SATELLITE_ACCURACY("m"),
	SATELLITE_COUNT(""),
	DISTANCE_METRES("m"),
	LATERALG("m/s²"),
	ACCELERATIONG("m/s²");

	private final String units;

	DataType(String units) {
		this.units = units;
	}

	public String getUnits() {
		return units;
	}
}
