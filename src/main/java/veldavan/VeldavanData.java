package veldavan;

/**
 * One line from the Veldavan: the pack current in amps is its first space separated field.
 */
public class VeldavanData {
	float current;

	/**
	 * Frames come with their terminator and the packet buffer's trailing NUL bytes, so the line is
	 * trimmed first. Any failure is rethrown with the whole line attached.
	 */
	private VeldavanData(String line) throws Exception {
		try {
			current = Float.parseFloat(line.trim().split(" ")[0]);
		} catch (Exception ex) {
			throw new Exception("Invalid Veldavan data line: " + line, ex);
		}
	}

	public static VeldavanData parse(String line) throws Exception {
		return new VeldavanData(line);
	}
}
