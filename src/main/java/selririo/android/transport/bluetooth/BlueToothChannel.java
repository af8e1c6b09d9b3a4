package selririo.android.transport.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import selririo.android.transport.ChannelConfig;
import selririo.android.transport.ConnectionListener;
import selririo.android.transport.DataListener;
import selririo.android.transport.Packet;
import selririo.android.transport.TransportChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * RFCOMM channel that either listens (server) or connects out (client). STATE_CONNECTED marks
 * connected, STATE_NONE marks failed device lookup, and doIsConnected sets
 * STATE_CONNECTED_CONFIRMED.
 */
public final class BlueToothChannel extends TransportChannel {

	/**
	 * Both the listening and the connecting paths use this UUID, so client and server match.
	 */
	private final static UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothAdapter mBluetoothAdapter = null;

	private BluetoothSocket btSocket = null;
	protected OutputStream outputStream = null;
	protected InputStream inputStream = null;
	byte[] buffer;
	private Packet packet;
	private boolean server;
	AcceptThread acceptThread;
	ConnectThread connectThread;
	private boolean running;

	@Override
	public Packet getPacketBuffer() throws IOException {

		// Fills the single shared packet, which each later read overwrites.
		readPacket(packet);

		return packet;
	}

	public BlueToothChannel(ChannelConfig config, DataListener listener, ConnectionListener connectionListener, boolean server) {
		super(config, listener, connectionListener, true);
		this.server = server;
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
		public ConnectThread(BluetoothDevice device) {
			// Get a BluetoothSocket to connect with the given BluetoothDevice
			mmDevice = device;
			try {
				// MY_UUID is the app's UUID string, also used by the server
				// code
				try
				{
					// On platforms without the insecure call, NoSuchMethodError falls through to
					// the secure variant.
					btSocket = mmDevice
							.createInsecureRfcommSocketToServiceRecord(MY_UUID);	
					Log.i("EVS", "BluetoothChannel created insecure rfcomm socket");
				}
				catch(NoSuchMethodError error)
				{
					btSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
					Log.i("EVS", "BluetoothChannel created secure rfcomm socket");
				}
				// Fall back to the hidden createRfcommSocket method via reflection
				if (btSocket == null) {
					Log.w("EVS","BluetoothChannel is Client, createRfcommSocketToServiceRecord failed, trying createRfcommSocket by reflection");
					// Last resort, used only if both calls above returned null. It calls
					// createRfcommSocket with the fixed argument 1.
					Method m= device.getClass().getMethod("createRfcommSocket", new Class<?>[] {int.class});
					btSocket=(BluetoothSocket)m.invoke(mmDevice, new Object[]{1});
				} 

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Takes a snapshot of btSocket. Later changes to btSocket do not affect this thread's
			// socket.
			mmSocket = btSocket;
		}

		@Override
		public void run() {
			// Cancel discovery because it will slow down the connection
			mBluetoothAdapter.cancelDiscovery();
			// No socket could be made: the attempt ends as a failed connect does.
			if (mmSocket == null)
				return;

			try {
				// Connect the device through the socket. This will block
				// until it succeeds or throws an exception
				Log.i("EVS", "BluetoothChannel connect - blocking");
				mmSocket.connect();
				Log.i("EVS", "BluetoothChannel connected - getoutput stream");
				outputStream = mmSocket.getOutputStream();
				// State is set before onConnected, so listeners already see the channel as
				// connected. inputStream is fetched later, by doRun or getInputStream.
				state = STATE_CONNECTED;
				connectionListener.onConnected();
			} catch (IOException connectException) {
				// Unable to connect; close the socket and get out
				try {
					// On failure the socket is closed, no listener is called and the thread just
					// ends.
					mmSocket.close();
				} catch (IOException closeException) {
				}
				return;
			}
		}

		/** Will cancel an in-progress connection, and close the socket */
		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}

	private class AcceptThread extends Thread {
		// The local server socket
		private final BluetoothServerSocket mmServerSocket;

		@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
		public AcceptThread() {
			BluetoothServerSocket tmp = null;
			try {
				try
				{
					tmp = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord("EvSpeedoBT", MY_UUID);	
					Log.i("EVS", "BluetoothCannel created insecure rfcomm");
				}
				catch(NoSuchMethodError error)
				{
					tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("EvSpeedoBT", MY_UUID);
					Log.i("EVS", "BluetoothCannel created secure rfcomm");
				}
			} catch (IOException e) {
				Log.e("EVS", "Socket listen() failed", e);
			}
			mmServerSocket = tmp;
		}

		@Override
		public void run() {
			setName("AcceptThread");

			// Keep listening until exception occurs or connected. Without a listening socket
			// there is nothing to accept.
			while (state != STATE_CONNECTED && mmServerSocket != null) {
				try {
					connectionListener.onListening();
					btSocket = mmServerSocket.accept();
				} catch (IOException e) {
					Log.e("EVS", "Socket accept() failed", e);
					break;
				}
				// If a connection was accepted
				if (btSocket != null) {
					try {
						Log.d("EVS", "BluetoothChannel AcceptThread get outputstream");
						outputStream = btSocket.getOutputStream();
					} catch (IOException e) {
						Log.e("EVS", "BluetoothChannel AcceptThread Output stream creation failed.", e);
					}
					synchronized (this) {
						
						// NONE and CONNECTED reject the new socket. LISTEN and CONNECTING accept it.
						switch (state) {
						case STATE_NONE:
						case STATE_CONNECTED:
							// Either not ready or already connected. Terminate
							// new socket.
							try {
								btSocket.close();
								connectionListener.onDisconnected();
							} catch (IOException e) {
								Log.e("EVS", "Could not close unwanted socket", e);
							}
							break;
						case STATE_LISTEN:
						case STATE_CONNECTING:
							// Situation normal. Mark connected and start reading.
							state = STATE_CONNECTED;
							connectionListener.onConnected();
							// The read loop runs on this accept thread and returns only when
							// running goes false. The while condition then re-checks state.
							doRun();
							break;
						}
					}
				}
			}
		}

		public void cancel() {
			try {
				if (mmServerSocket != null)
					mmServerSocket.close();
				connectionListener.onDisconnected();
			} catch (IOException e) {
				Log.e("EVS", "Socket close() of server failed", e);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected boolean doIsConnected() {
		if(btSocket != null){
			try{
				if(btSocket.isConnected()){
					// A connected socket moves state to STATE_CONNECTED_CONFIRMED.
					state = STATE_CONNECTED_CONFIRMED;
					return true;
				}
			}
			catch(NoSuchMethodError e){
				// Where isConnected is missing, any existing socket counts as connected.
				return true;
			}
		}
		return false;
	}

	@Override
	protected void doConnect() throws IOException {
		Log.d("EVS", "BluetoothChannel onConnect");
		// Drops any previous socket first. init then checks the adapter and address before a
		// thread is started.
		doClose();
		init();
		
		bluetoothconnect();
	}
	

	@Override
	protected InputStream getInputStream()
			throws IOException {
		if (inputStream == null && btSocket != null)
			inputStream = btSocket.getInputStream();
		return inputStream;
	}

	@Override
	protected OutputStream getOutputStream()
			throws IOException {
		return outputStream;
	}

	@Override
	protected void diagnosticsAttached() {
	}

	@Override
	protected void diagnosticsRemoved() {
	}

	@Override
	protected void doClose() {
		Log.w("EVS", "doClose: About to flush and close socket.");
		// A server stops listening too, which ends its accept thread.
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}
		if (outputStream != null) {
			try {
				outputStream.flush();
			} catch (IOException e) {
				Log.e("EVS", "doClose: Couldn't flush output stream.", e);
			}
		}
		try{
			if (btSocket != null) {
				btSocket.close();
			}
		}
		catch (IOException e2) {
			Log.e("EVS", "doClose: Unable to close socket.", e2);
		}
		// Nulling inputStream makes the next doRun fetch a fresh stream from the socket.
		outputStream = null;
		inputStream = null;
		btSocket = null;
	}

	@Override
	protected void doPause() {
		Log.w("EVS", "BluetoothChannel doPause");
		running = false;
	}

	@Override
	protected void doResume() {
		Log.w("EVS", "BluetoothChannel doResume");
		running = true;
		run();
	}
	
	/**
	 * Each failed check closes the channel and throws IOException. The buffer field aliases the
	 * packet's backing array, sized by config.
	 */
	public void init() throws IOException {
		
		Log.d("EVS", "BluetoothChannel init");
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			close();
			throw new IOException("Bluetooth is not available.");
		} 

		if (!mBluetoothAdapter.isEnabled()) {
			close();
			throw new IOException("Please enable your BT and re-run this program.");
		} 

		packet = new Packet(config.getBufferSize());
		buffer = packet.getBackingBuffer();

		if(config.getAddress() == null){
			close();
			throw new IOException("No bluetooth devices detected.");
		}
				
		Log.d("EVS", "BluetoothChannel init finished");
	}

	

    
	public void bluetoothconnect() throws IOException {
		BluetoothDevice device;
		
		try{
			device = mBluetoothAdapter.getRemoteDevice(config.getAddress());
		}
		catch(Exception e){
			Log.e("EVS", "Failed to obtain remote device: " + config.getAddress()  + " due to " + e.getMessage(), e);
			// A bad address is logged and sets STATE_NONE without throwing, so doConnect returns
			// normally with no thread started.
			state = STATE_NONE;
			return;
		}
			
		if(server==true) {
			Log.d("EVS", "BluetoothChannel is Server, start accept thread");
	    acceptThread = new AcceptThread();
	    acceptThread.start();
		} else {		
			Log.d("EVS", "BluetoothChannel is Client, createRfcommSocket");
			connectThread = new ConnectThread(device);
			connectThread.start();
		}
	}

	@Override
	public void doSendString(String pstr) throws IOException {
		// Uses the platform default charset.
		byte[] msgBuffer = pstr.getBytes();
		outputStream.write(msgBuffer);
		outputStream.flush();
	}
	
	@Override
	public void doSendChar(char c) throws IOException {
		// OutputStream.write(int) sends only the low 8 bits of the char.
		outputStream.write(c);
	}

	@Override
	protected void doRun() {

		try {
			running = true;

			if(inputStream == null)
				inputStream = btSocket.getInputStream();
				
			// Zero-length packets are not delivered. An IOException closes the channel and ends
			// the loop. Other exceptions are logged and reading continues.
			while(running) {

				try{
					if (timeMsBetweenReads > 0)
						SystemClock.sleep(timeMsBetweenReads);

					readPacket(packet);

					if(packet.getLength()>0) {
						notifyOnData(packet);
					}
				}
				catch(IOException io){
					Log.w("EVS", "IO Error reading:" + io.getMessage());
					close();
					connectionListener.onDisconnected();
					running = false;
				}
				catch(Exception e){
					Log.w("EVS", "Error reading/notifying:" + e.getMessage());
				}
			}
					
		} catch (IOException e) {
			// Only reached if fetching the input stream fails.
			Log.e("EVS", e.getMessage(), e);
		}
	}	
}
