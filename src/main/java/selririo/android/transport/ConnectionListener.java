/*
 * Callbacks for connection changes; TransportChannel calls onConnecting from connect and
 * onDisconnected from close.
 */
package selririo.android.transport;

public interface ConnectionListener
{
    public void onStatusChange(int statusType, int status);
    
    public void onConnecting(int info);
    public void onConnected();
    public void onDisconnected();
    public void onListening();
    public void onHeartbeat();
}
