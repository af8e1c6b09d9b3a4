package selririo.android.transport.udp;

import android.os.SystemClock;
import android.util.Log;

import selririo.android.transport.ChannelConfig;
import selririo.android.transport.ConnectionListener;
import selririo.android.transport.DataListener;
import selririo.android.transport.Packet;
import selririo.android.transport.TransportChannel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Receives datagrams on the configured port and delivers them from an async read loop.
 */
public class UdpChannel extends TransportChannel {
	
	/**
	 * Static, so every UdpChannel shares one socket; a later doConnect replaces it.
	 */
	private static DatagramSocket dsocket;
   private boolean running;
   Packet packet;
   DatagramPacket datagram;
   
	public UdpChannel(ChannelConfig config, DataListener dataListener, ConnectionListener connectionListener) {
		super(config, dataListener, connectionListener, true /*async*/);
	}

	@Override
	public void doConnect() throws IOException {
	   Log.i("EVS","UdpChannel:onConnect");
	   running = false;
	
	   int port = config.getPort();
	   
	   // Note, we trim from the output of the packet as it may be bigger than actual reads
	   packet = new Packet(config.getPacketSize());
	   byte [] buffer = packet.getBackingBuffer(); 
	   // The datagram writes straight into the packet's backing buffer; longer datagrams are
	   // truncated to the buffer length.
	   datagram = new DatagramPacket(buffer, buffer.length);
	   dsocket = new DatagramSocket(port);
	   dsocket.setReuseAddress(true);
	   state = STATE_CONNECTED;
	   connectionListener.onConnected();
	}

	@Override
	protected boolean doIsConnected() {
		// The socket is bound to its port, never connected to a peer: open and bound is connected.
		if (dsocket != null && dsocket.isBound() && !dsocket.isClosed()) {
			state = STATE_CONNECTED_CONFIRMED;
			return true;
		} else
		   return false;
	}
	
	@Override
	public void doClose() {
	   running = false;
	   if (dsocket != null) {
	      dsocket.close();
	      dsocket = null;
	   }
	}

	@Override
	protected void doPause() {
		running = false;
	}

	@Override
	protected void doResume() {
		running = true;
		run();
	}
	
	@Override
	public void doRun() {
	   try {
	      Log.i("EVS","UdpChannel:doRun <<<<<<<<<<<<<<<<<<");
	      
	      running = true;
	      while (running) {
	        if (timeMsBetweenReads > 0)
	            SystemClock.sleep(timeMsBetweenReads);   // Prevent reading too fast
	         
	         packet.reset();
	         // Blocks until a datagram arrives; closing the socket from another thread makes this
	         // throw, ending the loop through the catch.
	         dsocket.receive(datagram);
	         
	         // Set the length properly if buffer size where smaller than datagram
	         packet.setLength(datagram.getLength());
	         
	         // running is checked again after the blocking receive, so a datagram that arrives
	         // after a pause is dropped.
	         if (running)
	         	notifyOnData(packet);
	      }
	      Log.i("EVS","UdpChannel:doRun ended XXXXXXXXXXXXXXXXXX");
	   } catch (Exception e) {
	   	Log.e("EVS",e.getMessage(),e);
	   }
	}

	@Override
	public Packet getPacketBuffer() throws IOException {
		// Shares packet and datagram with doRun, so mixing this with the loop overwrites the same
		// buffer.
		packet.reset();
		dsocket.receive(datagram);
		
		// Set the length properly if buffer size where smaller than datagram
		packet.setLength(datagram.getLength());
		return packet;
	}

	@Override
	protected void diagnosticsAttached() {}
	@Override
	protected void diagnosticsRemoved() {}

}
