package selririo.android.transport;

/**
 * What a channel needs to open its transport: its type, framing, a name for logs, and an address
 * or a port.
 */
public class ChannelConfig {
	private ChannelType channelType;
	private PacketType packetType;
	private String name;
	private String address;
	private int port;
	private int baudrate;
	private int packetSize = 1024;
	private int bufferSize = 1024;
	private byte[] terminationSequence = {'\r', '\n'};

	public ChannelConfig(ChannelType channelType, PacketType packetType, String name, String address) {
		this.channelType = channelType;
		this.packetType = packetType;
		this.name = name;
		this.address = address;
	}

	public ChannelConfig(ChannelType channelType, PacketType packetType, String name, int port) {
		this(channelType, packetType, name, null);
		this.port = port;
	}

	public ChannelType getChannelType() {
		return channelType;
	}

	public PacketType getPacketType() {
		return packetType;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public int getBaudrate() {
		return baudrate;
	}

	public void setBaudrate(int baudrate) {
		this.baudrate = baudrate;
	}

	public int getPacketSize() {
		return packetSize;
	}

	public void setPacketSize(int packetSize) {
		this.packetSize = packetSize;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public byte[] getTerminationSequence() {
		return terminationSequence;
	}

	public void setTerminationSequence(byte[] terminationSequence) {
		this.terminationSequence = terminationSequence;
	}
}
