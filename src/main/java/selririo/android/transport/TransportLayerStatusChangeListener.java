package selririo.android.transport;

/**
 * Notification of change of TransportChannel status
 * Callback implemented by clients interested in channel status
 *
 */

public interface TransportLayerStatusChangeListener {

	/**
	 * Receives both an int status and the enum status of the channel.
	 */
	public void onDataStatusChange(int status, TransportLayerStatus channelStatus);

}
