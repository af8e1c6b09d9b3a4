package selririo.android.transport;

/**
 * Different types of packets supported in the system
 */
public enum PacketType {
	/**
	 * readPacket reads only the two ASCII framings and throws for the rest.
	 */
	UDP_DATAGRAM,
	BINARY,
	ASCII_FIXED_PACKET_LENGTH,
	ASCII_VARIABLE_LENGTH,
	ASCII_MESSAGE,
	ANDROID_LOCATION,
    NMEA_0183,
    MODBUS,
    OBDII
}
