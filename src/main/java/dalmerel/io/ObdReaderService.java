package dalmerel.io;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import dalmerel.command.TimingAdvanceObdCommand;
import selririo.android.transport.ChannelConfig;
import selririo.android.transport.ChannelType;
import selririo.android.transport.CommandChannel;
import selririo.android.transport.ConnectionListener;
import selririo.android.transport.PacketType;
import selririo.android.transport.TransportChannelFactory;

import java.io.InputStream;

/**
 * Reads the OBD-II adapter whose Bluetooth address comes as the intent extra "address": once the
 * link is up it asks for the timing advance every second and logs each reply.
 */
public class ObdReaderService extends Service implements ConnectionListener {

	public class ObdReaderServiceBinder extends Binder {
		public ObdReaderService getService() { return ObdReaderService.this; }
	}

	private final IBinder binder = new ObdReaderServiceBinder();
	// The poll waits for the adapter's reply, so it runs on a thread of its own, not the main one.
	private final HandlerThread pollThread = new HandlerThread("ObdPoll");
	private Handler handler;
	private CommandChannel channel;
	private volatile boolean running = false;

	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			channel.queueCommand(new TimingAdvanceObdCommand() {
				@Override
				protected void receiveResult(InputStream in) {
					super.receiveResult(in);
					String reply;
					try {
						reply = formatResult();
					} catch (RuntimeException e) { // "?", or nothing when the link went down
						reply = getResult().trim() + (getError() == null ? "" : " (" + getError() + ")");
					}
					Log.i("EVS", "OBD " + getDesc() + ": " + reply);
				}
			});
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate() {
		pollThread.start();
		handler = new Handler(pollThread.getLooper());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		open(intent);
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		open(intent);
		return binder;
	}

	private void open(Intent intent) {
		String address = intent == null ? null : intent.getStringExtra("address");
		if (channel != null || address == null) return;
		try {
			channel = (CommandChannel) TransportChannelFactory.createCommandChannel(
					new ChannelConfig(ChannelType.BLUETOOTH, PacketType.OBDII, "OBD", address), null, this);
			channel.connect();
		} catch (Exception e) {
			Log.e("EVS", "ObdReaderService: " + e.getMessage(), e);
		}
	}

	public boolean isRunning() { return running; }

	@Override
	public void onDestroy() {
		handler.removeCallbacks(poll);
		pollThread.quit();
		running = false;
		if (channel != null) channel.close();
		channel = null;
	}

	@Override
	public void onConnected() {
		running = true;
		handler.post(poll);
	}

	@Override
	public void onDisconnected() {
		handler.removeCallbacks(poll);
	}

	@Override
	public void onStatusChange(int statusType, int status) {}
	@Override
	public void onConnecting(int info) {}
	@Override
	public void onListening() {}
	@Override
	public void onHeartbeat() {}
}
