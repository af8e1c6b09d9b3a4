package selririo.android.transport;

/**
 * 
 * The different communication channel implementatations to connect to the transport.
 *
 */
public enum ChannelType
{
    /**
     * Transport kinds a channel can be built for.
     */
    UDP,
    BLUETOOTH,
    BLUETOOTH_SERVER,
    GPS_ONBOARD,
    GPS_EXTERNAL,
    UDP_SIMULATOR;
    
    
}
