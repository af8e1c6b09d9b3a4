/*
 * Lists the states a transport channel can report to status listeners.
 */
package selririo.android.transport;

public enum TransportLayerStatus {
	UNKNOWN,
	WAITING,
	RECEIVING,
	STOPPED
}
