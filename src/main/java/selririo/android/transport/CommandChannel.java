package selririo.android.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Queue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Writes commands to a TransportChannel's streams and reads replies from them. State, counters and
 * diagnostics delegate to the wrapped channel.
 */
public class CommandChannel implements Channel{
    
    /**
     * Hands out only commands whose delay has expired. poll returns null when none is due.
     */
    Queue<Command>commands = new DelayQueue <Command>();
    
    Channel channel;
    /**
     * One lock guards sending and the queue, so one command is on the wire at a time; cmd wakes
     * the consumer.
     */
    final Lock lock = new ReentrantLock();
    final Condition cmd  = lock.newCondition();

    //Use this for direct calls if you want to take command one at a time  
    public Command executeCommand (Command c) throws IOException, InterruptedException{        
        
        lock.lock();        
        try {
        	sendCommand(c.renderCommand());
        	c.receiveResult(getInputStream());
        }finally {
            lock.unlock();
        }
        return c;
    }
    
    //Use this when queueing up more than one command
    public void queueCommand (Command c) {
        lock.lock(); 
        try {
        	commands.offer(c);//Does NOT Block
        	cmd.signal(); //Wake up the consumer
        } finally {
            lock.unlock();
        }
    }

    //Consumer of queued commands
    private void onRun(){
        lock.lock(); 
        try{
            // The loop ends only on interruption or an I/O error, and both end the consumer
            // without reporting.
            for (;;)
            {
            	while (commands.isEmpty()) cmd.await(); //Will block if no Cmds, waits for signal from queueCommand() method
            	Command c;
            	while ((c = commands.poll()) != null){
                	sendCommand(c.renderCommand());
                	// The reply is read while the lock is held, so no other command is written
                	// until it is consumed.
                	c.receiveResult(getInputStream());
            	}
            }

        }
        catch (InterruptedException e) {}
        catch (IOException e) {}
        finally { 
        	lock.unlock(); 
        }
    }
    
    void sendCommand(byte[] cmd) throws IOException{
    	// Flushes so the whole command reaches the transport before a reply is read.
    	OutputStream outputStream = ((TransportChannel) channel).getOutputStream();
    	if (outputStream == null) throw new IOException("Link not connected");
    	outputStream.write(cmd);
    	outputStream.flush();
    }

    // Taken from the link when needed: it has no streams until it is connected.
    InputStream getInputStream() throws IOException{
    	return ((TransportChannel) channel).getInputStream();
    }

    //Construct the CommandChannel with an initialised TransportChannel. Will not work without one	
	public CommandChannel(Channel tc) throws Exception{
		// Only a TransportChannel exposes its streams, and any other Channel is rejected. The base
		// getInputStream throws unless a subclass overrides it.
		if (tc instanceof TransportChannel){ //Bit of a hack, inputStream exposed.
    		channel = tc;
    		Thread consumer = new Thread(new Runnable() { public void run() { onRun(); } });
    		consumer.setDaemon(true);
    		consumer.start();
			return;
		}
		throw new Exception("CommandChannel Cannot use a runnable channel");		
	}
	
	//CommandChannel is NOT runnable
	@Override
	public void run() {}
	
	@Override
	public boolean connect() {
		return channel.connect();
	}
	@Override
	public void close() {
		channel.close();
	}
	@Override
	public void pause() {
		channel.pause();
	}
	@Override
	public void resume() {
		channel.resume();
	}
	@Override
	public ChannelConfig getConfig() {
		return channel.getConfig();
	}
	@Override
	public Packet getPacketBuffer() throws IOException {
		// Input goes through commands, so raw packet access is refused.
		throw new IOException("Not allowed access to packet on command channel");
	}
	/**
	 * These three send methods are left empty, and data passed to them is dropped. Commands go
	 * through executeCommand or queueCommand.
	 */
	@Override
	public void sendData(byte[] data) throws IOException {
	}
	@Override
	public void sendString(String string) throws IOException {
	}
	@Override
	public void sendChar(char data) throws IOException {
	}
	@Override
	public int getState() {
		return channel.getState();
	}
	@Override
	public boolean isConnected() {
		return channel.isConnected();
	}
	@Override
	public boolean isDisconnected() {
		return channel.isDisconnected();
	}
	@Override
	public long getDataReceivedCount() {
		return channel.getDataReceivedCount();
	}
	@Override
	public long getDataSentCount() {
		return channel.getDataSentCount();
	}
	@Override
	public void attachDiagnosticsListener(DataListener dataListener) {
		channel.attachDiagnosticsListener(dataListener);
	}
	@Override
	public void removeDiagnosticsListener() {
		channel.removeDiagnosticsListener();
	}
	@Override
	public boolean isConnecting() {
		return channel.isConnecting();
	}
	@Override
	public boolean isReceiving() {
		return channel.isReceiving();
	}
	@Override
	public boolean isSending() {
		return channel.isSending();
	}

	
}
