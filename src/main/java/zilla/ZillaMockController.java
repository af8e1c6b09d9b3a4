/*
 * Emulates a text-menu controller over a channel configured as ChannelType.BLUETOOTH_SERVER with
 * ASCII packets, echoing every sent and received line into a scrolling on-screen console. start
 * must run first, because it builds the channel and the ZillaDAQModeDebugServer that stop, pause,
 * resume and the connection callbacks use. On connect the main menu is sent. Each received line
 * then goes through onData, whose onMainMenu and inDAQmode flags pick the reply. The command Q4
 * starts a background thread that streams counter lines until it stops itself or a space or Esc
 * arrives.
 */
package zilla;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import selririo.android.DashDisplay;
import selririo.android.transport.Channel;
import selririo.android.transport.ChannelConfig;
import selririo.android.transport.ChannelType;
import selririo.android.transport.ConnectionListener;
import selririo.android.transport.DataListener;
import selririo.android.transport.Packet;
import selririo.android.transport.PacketType;
import selririo.android.transport.TransportChannelFactory;
import selririo.android.widget.AbsoluteLayout;

import java.io.IOException;

public class ZillaMockController implements DataListener, ConnectionListener {

	TextView console;
	SharedPreferences prefs;
	Channel channel;
	ZillaDAQModeDebugServer debugServer;
	DashDisplay ctx;
	boolean isDebugServer;
	/**
	 * True once the main menu has been sent; in that state only 'p' is understood.
	 */
	boolean onMainMenu;
	/**
	 * True while streaming is started; in that state only a space or Esc is acted on.
	 */
	boolean inDAQmode;
	
	public ZillaMockController(DashDisplay ctx, AbsoluteLayout frame) {
		this.ctx = ctx;
		ScrollView scrollview = new ScrollView(ctx);
		scrollview.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 0, 0));
		frame.addView(scrollview);
		console = new TextView(ctx);
		console.setBackgroundColor(Color.TRANSPARENT);
		// Keeps up to 1000 lines and sizes the view to 200 lines, so the scroll view has content
		// to scroll.
		console.setMaxLines(1000);
		console.setLines(200);
		console.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		scrollview.addView(console);
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public void start() {
		String key_prefix = "bth2_";
		// The address is null when the "bth2_address" preference is unset.
		String address = prefs.getString(key_prefix + "address", null);
		ChannelConfig config = new ChannelConfig(ChannelType.BLUETOOTH_SERVER, PacketType.ASCII_VARIABLE_LENGTH, "Zilla", address);
		debugServer = new ZillaDAQModeDebugServer();
		isDebugServer = true;
		onMainMenu= false;
		inDAQmode = false;
		// Carriage return is the packet terminator, the same byte sendCommand appends to each
		// line.
		byte[] term = {'\r'};
		config.setTerminationSequence(term);
		// This object receives both data and connection callbacks, so debugServer and the flags
		// are set before this call.
		channel = TransportChannelFactory.createChannel(config, this, this);
		channel.connect();
	}
	public void stop(){
		channel.close();
	}
	public void pause(){
		channel.pause();
	}
	public void resume(){
		channel.resume();
	}
	/**
	 * Interruptions and other exceptions are ignored, so the pause can end early without notice.
	 */
	private void sleep(int d){
		try{
			Thread.sleep(d);
		}catch(Exception err){ };
	}
	/**
	 * Echoes the line on the UI thread, then sends it with '\r' appended; returns false, after
	 * logging, only when sending throws IOException.
	 */
	private boolean sendCommand(final String cmd){
		try {
			ctx.runOnUiThread(new Runnable() { public void run() {
				console.append(cmd + "\n");
			}});
			channel.sendString(cmd+'\r');
		} catch (IOException e) {
			Log.w("EVS", "sendCommand failed: cmd=" + cmd, e);
			return false;
		}
		return true;
	}
	public void onData(final byte[] data) {
		try {
			// The text is taken now: the channel reuses its buffer for the next read.
			final String text = new String(data);
			Log.i("EVS", "Zilla onData " + text);
			ctx.runOnUiThread(new Runnable() { public void run() {
				console.append("[" + text + "]\n");
			}});
			if(inDAQmode){
				// shutdown only sets a flag, so the streaming thread may still send one line after
				// the main menu.
				if(data[0] == ' ' || data[0] == 27){
					if(inDAQmode){
						debugServer.shutdown();
						inDAQmode = false;
					}
					debugServer.sendMainMenu();
					onMainMenu = true;
				}
			}else{
				// Outside streaming, Esc returns to the main menu from any menu.
				if(data[0] == 27){
					// Esc
					debugServer.sendMainMenu();	
					onMainMenu = true;
				}else{
					if(onMainMenu){			
						// Any other first byte gets "Huh?" and the main menu stays current.
						if(data[0] == 'p'){
							debugServer.sendSpecialMenu();
							onMainMenu = false;
						}else{
							debugServer.sendIdontKnowThatCommand();
						}
					}else{
						// Reached when the main menu is not current, e.g. after the special menu;
						// the length check keeps a one-byte line from indexing data[1].
						if(data.length >=2 && data[0] == 'Q' && data[1] == '4'){
							inDAQmode = true;
							Thread t = new Thread(debugServer);
							t.start();
						}else{
							debugServer.sendIdontKnowThatCommand();
						}
					}
				}
			}
		} catch (Exception err) {
			Log.e("EVS", "Zilla rror onData" + err.getMessage(), err);
		}
	}

	public ZillaDAQModeDebugServer createDebugServer(){
		return new ZillaDAQModeDebugServer();
	}

	@Override
	public void onListening() {
	}

	@Override
	public void onConnecting(int info) {

	}

	@Override
	public void onConnected() {
		// Each new connection starts at the main menu.
		debugServer.sendMainMenu();
		onMainMenu = true;
	}

	@Override
	public void onDisconnected() {
		// Stops streaming; inDAQmode keeps its value.
		debugServer.shutdown();
	}

	@Override
	public void onHeartbeat() {
	}

	@Override
	public void onStatusChange(int statusType, int status) {
	}

	@Override
	public void onData(Location location) {
	}

	@Override
	public void createTestPacket(Packet packet) {
	}

	class ZillaDAQModeDebugServer implements Runnable {
	    private boolean quit;
	    
	    /**
	     * Counters persist across runs, since run resets quit and cnt but not these.
	     */
	    private final int data[] = new int[9];
	    
	    public void shutdown(){
	    	quit = true;
	    }
	    public void sendMainMenu(){
	    	sendCommand("d) Display settings");
	    	sendCommand("b) Battery Menu");
	    	sendCommand("m) Motor Menu");
	    	sendCommand("s) Speed Menu");
	    	sendCommand("o) Options Menu");
	    	sendCommand("p) Special Menu");
	    	sendCommand("Esc) Cancel");
	    	sleep(100);
	    	sendCommand("State: 1311");
	    	sendCommand("How may I help you");
	    }
	    public void sendSpecialMenu(){
	    	sendCommand("Special Menu: W) Reset");
	    	sendCommand("c) Clear Error  p) Precharge");
	    	sendCommand("Q) DAQ <1-4> D) Defaults");
	    	sendCommand("Errors, Old-New:");
	    	sendCommand("1111 1111 1111 1111 1111");
	    	sendCommand("Error Count: 0");
	    	sendCommand("Esc) Cancel");
	    	sleep(100);
	    	sendCommand("State: 1311");
	    	sendCommand("How may I help you?");
	    }
	    public void sendIdontKnowThatCommand(){
	    	sendCommand("Huh?");
	    }
		int cnt = 0;
	    public void run() {
	    	// Reset here so the same object can stream again after shutdown.
	    	quit = false;
	    	cnt = 0;
	    	while(!quit){
	    		SystemClock.sleep(100);
	    		String out = "";
	    		// Each pass adds one to every counter and wraps 255 to 0; from all zeros the first
	    		// line is "1 1 1 1 1 1 1 1 1 S".
	    		for(int i = 0; i < 9; i++){
	    			data[i]++;
	    			if(data[i] > 255)
	    				data[i] = 0;
	    			out += Integer.toHexString(data[i]) + " ";
	    		}
	    		if(cnt<40)
	    			out += "S";
	    		if(cnt>=40)
	    			out += "O";
	    		if(cnt>=60)
	    			out += "M";
	    		if(cnt>=60 && cnt <80)
	    			out += "R";
	    		if(cnt>=80)
	    			out += "F";
	    		if(cnt>=60 && cnt <80)
	    			out += "S";
	    		if(cnt>=80)
	    			out += "P";
	    		if(cnt>=100)
	    			out += "V";
	    		// cnt is 0 to 20 on the sends, so a run sends 21 lines, each ending in S, then
	    		// quits.
	    		cnt++;
	    		if(cnt > 20)
	    			quit = true;
	    		sendCommand(out);
	    	}
	    }
	    
	}
}
