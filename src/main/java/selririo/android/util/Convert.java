package selririo.android.util;

/**
 * Speed conversions from metres per second to the units the user can choose.
 */
public class Convert {
	public static final int UNIT_KMPH = 0, UNIT_MPH = 1, UNIT_KNOTS = 2;

	public static float mps_to_kmph(float mps) {
		return mps * 3.6f;
	}

	public static float mps_to_mph(float mps) {
		return mps * 2.2369363f;
	}

	public static float mps_to_knot(float mps) {
		return mps * 1.9438445f;
	}

	public static float mpsToUnit(float mps, int unitType) {
		switch (unitType) {
		case UNIT_MPH:
			return mps_to_mph(mps);
		case UNIT_KNOTS:
			return mps_to_knot(mps);
		default:
			return mps_to_kmph(mps);
		}
	}

	public static String getLabel(int unitType) {
		switch (unitType) {
		case UNIT_MPH:
			return " mph";
		case UNIT_KNOTS:
			return " knots";
		default:
			return " km/h";
		}
	}
}
