/*
 * Asks for the PID "010E" timing-advance value and formats the reply in degrees.
 */
package dalmerel.command;

public class TimingAdvanceObdCommand extends ObdCommand {
	
	public TimingAdvanceObdCommand() {
		super("010E","Timing Advance", "deg", "deg");
	}
	
	public TimingAdvanceObdCommand(TimingAdvanceObdCommand other) {
		super(other);
	}
	
	@Override
	public String formatResult() {
		String res = super.formatResult(), s;
		
		if ("NODATA".equals(res))
			s = "NODATA";
		else {
			// The third reply byte is halved and then has 64 subtracted, so 0x80 gives 0.0 deg.
			double adv = ((Integer.parseInt(res.substring(4, 6), 16) / 2.0) - 64.0);
			s = String.format("%.1f %s", adv, resType);
		}
		
		return s;
	}
}
