package selririo.android.transport;

import java.io.IOException;

/**
 * Channel Interface.
 * 
 *  This is the interface to underlying Channel transports.
 *  Transport implementations must implement this Interface 
 *
 */
public interface Channel
{
    /**
     * The Channel can be started to run on its own thread
     */
    void run();
    /**
     * Connect the channel to the transport. 
     * 
     */
    boolean connect();

    /**
     * Gracefully close the underlying transport and reset the channel 
     */
    void close();   
    
    /**
     * Returns true if the channel is reporting a connected state
     */
    boolean isConnected();  

    /**
     * Returns the channel configuration 
     */
    ChannelConfig getConfig();

    /**
     * Temporarily pause the transport channel without disconnecting
     */
    void pause();

    /**
     * Resume the transport channel from a paused state
     */
    void resume();

    /**
     * Read the next packet based on channel configuration.
     * 
     * The packet buffer will be reused by the transport channel.
     * This call is blocking until it reads a packet.
     * The next call to getPacketBuffer will overwrite the previous data unless
     * you clone or copy the packet data.    
     * @return  A Packet
     */
    Packet getPacketBuffer() throws IOException;

    /**
     * Send a byte array to the underlying transport
     * 
     * @param data
     */
    void sendData(byte[] data) throws IOException;

    /**
     * Send a string to the underlying transport
     * 
     * @param string
     */
    void sendString(String string) throws IOException;

    /**
     * Send a char to the underlying transport
     * 
     * @param data
     */
    void sendChar(char data)  throws IOException;
    
    /**
     * Returns the current state of the underlying transport
     */
    int getState();

    /**
     * In TransportChannel these count packets and send calls, not bytes.
     */
    long getDataReceivedCount();
    long getDataSentCount();
    
    /**
     * Only one diagnostics listener is held. Attaching another replaces it, and removal takes no
     * argument.
     */
    void attachDiagnosticsListener(DataListener dataListener);
    void removeDiagnosticsListener();
    
    boolean isConnecting();
    /**
     * In TransportChannel these mean activity within the last 10 seconds, not connection state.
     */
    boolean isReceiving();
    boolean isSending();
    /**
     * This is not the opposite of isConnected. In TransportChannel it holds only in STATE_NONE, so
     * a connecting or listening channel is neither connected nor disconnected.
     */
    boolean isDisconnected();

}
