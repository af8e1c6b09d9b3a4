/*
 * Callback that receives one text line as a string.
 */
package selririo.android.transport;

public interface LineListener {
    public void lineReceived(String line);
}
