/*
 * Checked exception that carries only a message.
 */
package dalmerel.exception;

public class ConfigException extends Exception {
	private static final long serialVersionUID = -7089923352166624943L;

	public ConfigException(String msg) {
		super(msg);
	}
}
