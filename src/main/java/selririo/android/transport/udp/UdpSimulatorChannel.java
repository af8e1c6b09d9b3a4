/*
 * Generates test packets on a timer instead of reading a socket. doConnect sets up one shared
 * packet and a 10 ms interval, and doRun starts a timer that fills that packet through the data
 * listener on each tick. While paused, ticks keep firing but their packets are not delivered.
 * doClose cancels the timer.
 */
package selririo.android.transport.udp;

import android.util.Log;

import selririo.android.transport.ChannelConfig;
import selririo.android.transport.ConnectionListener;
import selririo.android.transport.DataListener;
import selririo.android.transport.Packet;
import selririo.android.transport.TransportChannel;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class UdpSimulatorChannel extends TransportChannel {
	
   private boolean running;
   Packet packet;
   Timer timer;
   
	public UdpSimulatorChannel(ChannelConfig config, DataListener dataListener, ConnectionListener connectionListener) {
		super(config, dataListener, connectionListener, true /*async*/);
	}

	@Override
	public void doConnect() throws IOException {
	   Log.i("EVS","UdpChannel:onConnect");
	   running = false;
	
	   packet = new Packet(config.getPacketSize());
	   // doRun uses this as the timer period, so it must be set before doRun runs.
	   timeMsBetweenReads = 10;	// 100hz
	   state = STATE_CONNECTED;
	   connectionListener.onConnected();
	}

	@Override
	protected boolean doIsConnected() {
		// True only between doRun creating the timer and doClose clearing it.
		return (timer != null);
	}
	
	@Override
	public void doClose() {
	   running = false;
	   if (timer != null) {
	      timer.cancel();
	      timer = null;
	   }
	}

	@Override
	protected void doPause() {
		running = false;
	}

	@Override
	protected void doResume() {
		running = true;
	}
	
	@Override
	public void doRun()  {
	   try {
	      Log.i("EVS","UdpChannelSimulator:doRun <<<<<<<<<<<<<<<<<<");
	      
	      running = true;
	      timer = new Timer();
	      
	      TimerTask task = new PacketMaker();
	      // The first tick fires at once, then one tick every timeMsBetweenReads milliseconds.
	      timer.schedule(task,0,timeMsBetweenReads);
	   } catch (Exception e) {
	   	Log.e("EVS",e.getMessage(),e);
	   }
	   
	}

	@Override
	public Packet getPacketBuffer() throws IOException {
		packet.reset();
		return packet;
	}
	
	// Periodically fills the packet with test data and hands it to the listeners
	private class PacketMaker extends TimerTask {
	   
	   @Override
	   public void run() {
	      packet.reset();
	      dataListener.createTestPacket(packet);
	      
	      // While paused, the packet is still filled but then dropped.
	      if (running)
	      	notifyOnData(packet);
	   }
	}

	@Override
	protected void diagnosticsAttached() {}
	@Override
	protected void diagnosticsRemoved() {}

}
