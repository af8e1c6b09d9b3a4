/*
 * Turns one space-separated line of hex fields from the controller into scaled readings and
 * renders them as text or CSV. The private constructor, reached only through parse, splits the
 * line by hand and converts the first ten fields by position. It then derives battery current and
 * per-line amp-hour and watt-hour figures from the scaled readings. Any parse failure surfaces as
 * one Exception that quotes the whole line.
 */
package zilla;

import java.util.ArrayList;
import java.util.List;

public class DAQData {
	int drivePot;
	int speed;
	int armatureCurrent;
	int currentLimit;
	int armDC; 
	int batteryVoltage;
	int motorVoltage;
	int heatSinkTemp;
	int status;
	String state;

	double ampHours;
	double wattHours; 
	int batteryAmps;
	
    // 0    1    2    3    4    5    6    7    8         9FB5
	// 5    0    4B   5A   6B   9C   A0   A6   84        0 0 0 
		
	private static final char SPACE = ' ';
	
	/**
	 * Fields are read by position, so the line needs at least ten of them; with fewer,
	 * fields.get(9) throws and the catch rewraps it. isZ1K picks the current scale: a raw field of
	 * 4B (75) gives 375 when true and 750 when false.
	 */
	private DAQData(String daqLine, boolean isZ1K) throws Exception {
		try {
			List<String> fields = new ArrayList<String>();
			// Hand parse the space separated hex fields
			int index = 0;
			// Two adjacent spaces yield an empty field, which then fails parseInt. The last field
			// runs to the end of the line.
			while (true) {
				int space = daqLine.indexOf(SPACE, index);
				if (space < 0) {
					fields.add(daqLine.substring(index));
					break;
				}
				fields.add(daqLine.substring(index, space));
				index = space + 1;
			}
			// raw ADC - 8 bits
			drivePot = Integer.parseInt(fields.get(0), 16);
			// rpm
			speed = Integer.parseInt(fields.get(1), 16) * 100;
			// Armature Amps - raw ADC - 8 bits
			armatureCurrent = (isZ1K?5:10) * Integer.parseInt(fields.get(2), 16);
			// Current Limit A - raw ADC - 8 bits
			currentLimit = (isZ1K?5:10) * Integer.parseInt(fields.get(3), 16);
			// Armature DC
			armDC = Integer.parseInt(fields.get(4), 16);
			// Battery Voltage
			batteryVoltage = (int)(Integer.parseInt(fields.get(5), 16) *1.75390625);
			// Motor Voltage
			motorVoltage = (int)(Integer.parseInt(fields.get(6), 16)*1.75390625);
			// Heatsink Temp - raw ADC - 8 bits
			heatSinkTemp = 21 + (int) (79 * ((Integer.parseInt(fields.get(7), 16)-39)/137.0));
			
			// status flags
			status = Integer.parseInt(fields.get(8), 16);
			
			// state keeps the raw text of the tenth field with no conversion; any fields after it
			// are ignored.
			state = fields.get(9);
		} catch (Exception ex) {
			throw new Exception("Invalid DAQ data line: " + daqLine, ex);
		}
		// Power = volts * current, so battery current follows from motor power
		if (batteryVoltage > 0) {
			// The integer product is divided as a double, e.g. motor 100, armature 300, battery
			// 150 gives 30000 / 150.0 = 200.0. When batteryVoltage is 0 or below, this branch is
			// skipped and batteryAmps and ampHours stay 0.
			final double batteryCurrent = (motorVoltage * armatureCurrent)/(double) batteryVoltage  ;
			batteryAmps = (int) (batteryCurrent);
			ampHours = batteryCurrent / 36000.0;
		}
		// Uses armature current and motor voltage directly, so it is set even when the battery
		// branch above is skipped.
		wattHours = (armatureCurrent * motorVoltage) / 36000.0;
	}
	
	/**
	 * notifyGauges skips lines shorter than this and never parses them.
	 */
	public static final int MIN_DAQ_LINE_LEN = 25;
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("drivePot=").append(drivePot);
		sb.append(", speed=").append(speed);
		sb.append(", armatureCurrent=").append(armatureCurrent);
		sb.append(", currentLimit=").append(currentLimit);
		sb.append(", armDC=").append(armDC);
		sb.append(", batteryVoltage=").append(batteryVoltage);
		sb.append(", motorVoltage=").append(motorVoltage);
		sb.append(", heatSinkTemp=").append(heatSinkTemp);
		sb.append(", status=").append(status);
		sb.append(", state=").append(state);
		sb.append(", ampHours=").append(ampHours);
		sb.append(", wattHours=").append(wattHours);
		sb.append(", batteryAmps=").append(batteryAmps);
		return sb.toString();
	}
	
	/**
	 * Columns follow the same order as toString, with no header and no quoting of state.
	 */
	public String toCSV() {
		StringBuilder sb = new StringBuilder();
		sb.append(drivePot);
		sb.append(",").append(speed);
		sb.append(",").append(armatureCurrent);
		sb.append(",").append(currentLimit);
		sb.append(",").append(armDC);
		sb.append(",").append(batteryVoltage);
		sb.append(",").append(motorVoltage);
		sb.append(",").append(heatSinkTemp);
		sb.append(",").append(status);
		sb.append(",").append(state);
		sb.append(",").append(ampHours);
		sb.append(",").append(wattHours);
		sb.append(",").append(batteryAmps);
		return sb.toString();
	}

	public static DAQData parse(String daqLine, boolean isZ1K) throws Exception {
		return new DAQData(daqLine, isZ1K);
	}
}
