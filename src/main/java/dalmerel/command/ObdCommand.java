package dalmerel.command;

import selririo.android.transport.Command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An OBD-II request: sent with the carriage return the adapter needs, its reply read up to the
 * adapter's '>' prompt.
 */
public class ObdCommand extends Command {

	public ObdCommand(String cmd, String desc, String resType, String impType) {
		super(cmd, desc, resType, impType);
	}

	public ObdCommand(ObdCommand other) {
		this(other.cmd, other.desc, other.resType, other.impType);
	}

	@Override
	protected byte[] renderCommand() {
		return (cmd + "\r").getBytes();
	}

	@Override
	protected void receiveResult(InputStream in) {
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		try {
			int b;
			while ((b = in.read()) != -1 && b != '>') {
				buff.write(b);
			}
		} catch (IOException e) {
			setError(e);
		}
		formatResult(buff.toByteArray());
	}

	/**
	 * The reply without spaces, line ends and prompt: "41 0E 9A\r\r>" gives "410E9A".
	 */
	public String formatResult() {
		return getResult().replaceAll("[\\s>]", "");
	}
}
