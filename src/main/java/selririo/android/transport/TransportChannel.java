/*
 * Abstract base for transports: it tracks a connection state using the STATE_ codes and leaves the
 * actual transport work to subclass hooks such as doConnect, doRun, doClose and doSendData.
 * connect moves NONE to CONNECTING, and back to NONE if doConnect fails; close calls doClose and
 * then resets to NONE. Received packets and locations reach the data and diagnostics listeners
 * through notifyOnData and notifyOnLocation. Sends require a connected state and update counters
 * and timestamps. readPacket reads one packet from the subclass's input stream, framed by the
 * configured packet type.
 */
package selririo.android.transport;

import android.location.Location;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.AlreadyConnectedException;

/**
 * Base class for all TransportChannel types
 * 
 *
 */
public abstract class TransportChannel implements Channel {
	public static final int STATE_NONE = 0;       // we're doing nothing
	public static final int STATE_LISTEN = 1;     // now listening for incoming connections
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
	public static final int STATE_CONNECTED = 3;  // now connected to a remote device
	public static final int STATE_CONNECTED_CONFIRMED = 4;  // connection to the remote device confirmed

	protected ChannelConfig config;
	protected DataListener dataListener;    // raw data input listener
	protected DataListener diagnositicsListener;    // raw data diagnostics listener
	protected ConnectionListener connectionListener;
	/**
	 * Holds one of the STATE_ codes and starts at STATE_NONE (0) as an unset int field.
	 */
	protected int state;

	protected long timeMsBetweenReads;

	/**
	 * Both timestamps start at 0, so isReceiving and isSending are false until the first receive
	 * or send.
	 */
	protected long lastReceivedData = 0;// Use for read inactivity timeout
	protected long lastSentData = 0;    // Use for write inactivity timeout
	protected long dataReceivedCount = 0;
	protected long dataSentCount = 0;

	private boolean runnable = false;

	protected TransportChannel(ChannelConfig config, DataListener dataListener, ConnectionListener connectionListener, boolean runnable) {
		this.config = config;
		this.runnable = runnable;
		this.dataListener = dataListener;
		this.connectionListener = connectionListener;
	}

	public boolean isRunnable() {
		return runnable;
	}

	@Override
	public int getState() {
		return state;
	}
	@Override
	public boolean isConnected() {
		// Either connected state counts as connected. doIsConnected is checked only in
		// STATE_CONNECTED, and a mismatch only logs a warning; the result stays true.
		if (state == STATE_CONNECTED || state == STATE_CONNECTED_CONFIRMED){
			if (state == STATE_CONNECTED && !doIsConnected()){
				Log.w("EVS",config.getName()+":State is CONNECTED but underlying socket is not");
			}
			return true;
		}
		return false;
	}

	public boolean isConnectedConfirmed() {
		return state == STATE_CONNECTED_CONFIRMED;
	}


	@Override
	public boolean isConnecting(){
		return state == STATE_CONNECTING; 
	}


	@Override
	public boolean isDisconnected(){
		return state == STATE_NONE; 
	}

	@Override
	public boolean isReceiving() {
		// True when data arrived within the last 10000 ms: with the last receipt at 50000 and now
		// at 58000, the gap is 8000 < 10000, so true; at 61000 it is false.
		return System.currentTimeMillis() - lastReceivedData < 10000 ? true : false; 
	}

	@Override
	public boolean isSending() {
		return System.currentTimeMillis() - lastSentData < 10000 ? true : false; 
	}


	protected abstract void doConnect() throws IOException;
	protected abstract boolean doIsConnected();
	protected abstract void doClose();
	protected abstract void diagnosticsAttached();
	protected abstract void diagnosticsRemoved();
	protected abstract void doRun();
	protected abstract void doPause();
	protected abstract void doResume();

	public abstract Packet getPacketBuffer() throws IOException;

	@Override
	public boolean connect() throws AlreadyConnectedException {
		Log.d("EVS",config.getName()+":connect");
		try {
			// AlreadyConnectedException is unchecked and not caught below, so calling connect in
			// any state other than STATE_NONE throws to the caller instead of returning false.
			if (state != STATE_NONE) {
				throw new AlreadyConnectedException();
			}
			// State is set before the listener and doConnect run, so isConnecting is true while
			// they work.
			state = STATE_CONNECTING;

			// connectionListener is used here and in close without a null check, so it must be
			// passed to the constructor.
			connectionListener.onConnecting(0);

			doConnect();

			// Returns true once doConnect returns; this method leaves state at STATE_CONNECTING
			// and sets no connected state itself.
			return true;

		} catch (IOException e) {
			// A failed doConnect resets to STATE_NONE, so connect can be called again.
			state = STATE_NONE;
		}
		return false;
	}

	@Override
	public void close() {
		Log.d("EVS",config.getName()+":close");
		// State is reset only after doClose, and the listener is told after that, so
		// onDisconnected sees STATE_NONE and isDisconnected is true.
		doClose();
		state = STATE_NONE;
		connectionListener.onDisconnected();
	}

	@Override
	public void run() {
		// doRun starts only in a connected state; each call that passes this check starts another
		// thread.
		if (!isConnected()){
			Log.w("EVS",config.getName()+":run but state not connected");
			return;
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				doRun();
			}
		});
		t.setName("TransportChannel-" + config.getName());
		t.start();
	}
	
	@Override
	public void pause() {
		doPause();		
	}

	@Override
	public void resume() {
		doResume();		
	}

	/**
	 * Both default streams throw, so a subclass must override them before readPacket or
	 * CommandChannel's sendCommand and getInputStream can work.
	 */
	protected InputStream getInputStream() throws IOException{
		throw new IOException(config.getName()+":getInputStream method not implemented by GaugeDataSource");
	}
	
	protected OutputStream getOutputStream() throws IOException{
		throw new IOException(config.getName()+":getOutputStream method not implemented by GaugeDataSource");
	}

	protected void notifyOnData(Packet p) {
		lastReceivedData = System.currentTimeMillis();
		dataReceivedCount++;
		if (dataListener != null) {
			// Listeners get the whole backing array, not a copy trimmed to the packet length, so
			// bytes past getLength are included and the next read into the same Packet overwrites
			// them.
			dataListener.onData(p.getData());
		}
		if (diagnositicsListener != null) {
			diagnositicsListener.onData(p.getData());
		}
	}

	protected void notifyOnLocation(Location l) {
		lastReceivedData = System.currentTimeMillis();
		dataReceivedCount++;
		if (dataListener != null) {
			dataListener.onData(l);
		}
		if (diagnositicsListener != null) {
			diagnositicsListener.onData(l);
		}
	}

	public ChannelConfig getConfig() {
		return config;
	}

	@Override
	public void sendData(byte[] data) throws IOException{
		if (!isConnected()){
			// Sending requires isConnected, that is STATE_CONNECTED or STATE_CONNECTED_CONFIRMED.
			throw new IOException(config.getName()+":sendData - channel not in STATE_CONNECTED");
		}
		try{
			doSendData(data);
			
			// Diagnostics sees the data only after the send succeeds. The counter counts calls,
			// not bytes, and a failing doSendData leaves the counter and timestamp unchanged.
			if (diagnositicsListener != null){
				diagnositicsListener.onData(data);
			}
			dataSentCount ++;
			lastSentData = System.currentTimeMillis();
		}catch(IOException e){
			Log.e("EVS",config.getName()+":sendData - EXCEPTION:"+e.getMessage(), e);
			throw e;
		}
	}

	@Override
	public void sendString(String msg) throws IOException{
		if (!isConnected()){
			throw new IOException(config.getName()+":sendString - channel not in STATE_CONNECTED");
		}
		try{
			doSendString(msg);

			if (diagnositicsListener != null){
				diagnositicsListener.onData(msg.getBytes());
			}
			dataSentCount ++;
			lastSentData = System.currentTimeMillis();
		}catch(IOException e){
			Log.e("EVS",config.getName()+":sendString - EXCEPTION:"+e.getMessage(), e);
			throw e;
		}		
	}

	@Override
	public void sendChar(char data) throws IOException{
		if (!isConnected()){
			throw new IOException(config.getName()+":sendChar - channel not in STATE_CONNECTED");
		}
		try{
			doSendChar(data);
			//Diagnostics copy of the char gets a trailing newline
			if (diagnositicsListener != null){
				// The (byte) cast keeps the low 8 bits of the char, so U+0141 is mirrored as 0x41.
				diagnositicsListener.onData(new byte[]{(byte) data, '\n'});
			}
			dataSentCount ++;
			lastSentData = System.currentTimeMillis();
		}catch(IOException e){
			Log.e("EVS",config.getName()+":sendChar - EXCEPTION:"+e.getMessage(), e);
			throw e;
		}
		
	}

	/**
	 * The default send hooks throw, so a subclass must override the ones it uses; the public send
	 * methods log and rethrow that IOException.
	 */
	public void doSendData(byte[] data) throws IOException{
		throw new IOException(config.getName()+":doSendData method not implemented by GaugeDataSource");
	}

	public void doSendString(String data) throws IOException{
		throw new IOException(config.getName()+":doSendString method not implemented by GaugeDataSource");
	}

	public void doSendChar(char data) throws IOException{
		throw new IOException(config.getName()+":doSendChar method not implemented by GaugeDataSource");
	}

	
	protected int readPacket(Packet packet) throws IOException{
		// reset zeroes the buffer and length before dispatch. Only the two ASCII framing types
		// have readers; every other PacketType throws IOException.
		packet.reset();
		
		int ret = 0;
		switch (config.getPacketType()) {
			case ASCII_FIXED_PACKET_LENGTH:
				ret = readASCIIFixedLength(packet);
				break;
			case ASCII_VARIABLE_LENGTH:
				ret = readASCIIVariableLength(packet);
				break;
			default:
				throw new IOException("No reader available for type "+config.getPacketType().name());			
		}
		return ret;
	}
	

	//TODO: Implement packet termination timeouts for fixed length packets
	private int readASCIIFixedLength(Packet packet) throws IOException{
		packet.reset();
		byte[] buff = packet.getBackingBuffer();
		InputStream inp = getInputStream();
		
		int offset = 0;
		// A fixed-length packet always fills the whole backing buffer; its capacity is the packet
		// length.
		int remaining = buff.length;
		int read = inp.read(buff, offset, remaining);
		if (read < remaining){
			// With an 8-byte buffer, a first read of 3 leaves offset 3 and the loop asks for the
			// last 5 bytes; reads of 2 and then 3 bring offset to 8 and end it.
			offset = read;
			// A stream that ends inside a packet is an I/O error, as a failed read is.
			while (read != -1 && offset < remaining) {
				read = inp.read(buff, offset, remaining - offset);
				offset += read;
			}
			// read is -1 only when the stream ended, either on the first read (the loop is then
			// skipped) or inside the loop; the length stays 0 from reset.
			if (read == -1)
				throw new EOFException(config.getName()+":stream ended inside a packet");
		} else {
			System.arraycopy(buff, 0, packet.getBackingBuffer(), offset, read);
		}
		// On success the length is the full capacity.
		packet.setLength(remaining);
		dataReceivedCount++;
		return remaining;
	}

	//TODO: Implement packet termination timeouts for variable length packets
	private int readASCIIVariableLength(Packet packet) throws IOException{
		// Relies on readPacket having reset the buffer; this reader does not reset it.
		byte[] buff = packet.getBackingBuffer();
		InputStream inp = getInputStream();
		
		int offset = 0;
		int read = 0;
		// Only a two-byte sequence is matched as a pair; for any other length only its first byte
		// ends the packet. An empty sequence throws ArrayIndexOutOfBoundsException on the next
		// line.
		boolean doubleByteTermination = config.getTerminationSequence().length == 2 ? true : false;
		byte lastByte = doubleByteTermination ? config.getTerminationSequence()[1] : config.getTerminationSequence()[0]; 
		
		// Reads one byte at a time so that no byte after the terminator is consumed, and read is 1
		// on each pass. The loop stops at the terminator, when the buffer is full, or at end of
		// stream, which returns the bytes gathered so far (possibly 0) without error.
		while (offset < buff.length && (read = inp.read(buff, offset, 1)) != -1) {
			//Check termination sequence
			if (buff[offset] == lastByte){
				if (!doubleByteTermination){
					offset += read;
					break;
				}
				// The byte before must be the first terminator byte, and offset > 0 keeps the
				// check inside this packet. With CR LF, reading O, K, CR, LF brings LF at offset 3
				// with buff[2] equal to CR, so offset becomes 4 and the packet keeps the
				// terminator.
				if (offset > 0 && buff[offset-1] == config.getTerminationSequence()[0]){
					offset += read;
					break;
				}
			}
			offset += read;
		}

		packet.setLength(offset);
		dataReceivedCount++;

	
		return offset;
	}



	@Override
	public long getDataReceivedCount(){
		return dataReceivedCount;
	}
	
	@Override
	public long getDataSentCount(){
		return dataSentCount;
	}

	@Override
	public void attachDiagnosticsListener(DataListener dataListener) {
		// There is one diagnostics slot: attaching replaces any earlier listener, then the
		// subclass hook runs.
		this.diagnositicsListener = dataListener;
		diagnosticsAttached();
	}

	@Override
	public void removeDiagnosticsListener() {
		this.diagnositicsListener = null;
		diagnosticsRemoved();
	}
	
}
