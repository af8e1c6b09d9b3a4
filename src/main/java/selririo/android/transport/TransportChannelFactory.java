/*
 * Builds the concrete channel named by a configuration's channel type and passes it the caller's
 * data and connection listeners. It can also wrap that channel in a command channel.
 */
package selririo.android.transport;

import android.util.Log;

import selririo.android.transport.bluetooth.BlueToothChannel;
import selririo.android.transport.onboardgps.OnboardGpsChannel;
import selririo.android.transport.udp.UdpChannel;
import selririo.android.transport.udp.UdpSimulatorChannel;

public class TransportChannelFactory {

	static public Channel createChannel(ChannelConfig config, DataListener listener, ConnectionListener connectionListener)
	{
		// Stays null when no case matches the type, so callers must handle a null return.
		Channel ch = null;
		switch(config.getChannelType())
		{
		case UDP:
			ch = new UdpChannel(config, listener, connectionListener);
			break;
		case BLUETOOTH:
			// The last flag picks the role: false connects out to a device, while true listens for
			// one.
			ch = new BlueToothChannel(config, listener, connectionListener, false);
			break;
		case BLUETOOTH_SERVER:
			ch = new BlueToothChannel(config, listener, connectionListener, true);
			break;
		case GPS_ONBOARD:
			ch = new OnboardGpsChannel(config, listener, connectionListener);
			break;
		case UDP_SIMULATOR:
			ch = new UdpSimulatorChannel(config, listener, connectionListener);
			break;
		}
		return ch;
	}
	
	static public Channel createCommandChannel(ChannelConfig config, DataListener listener, ConnectionListener connectionListener) throws Exception
	{
        Log.d("EVS", "TransportChannelFactory createCommandChannel");
		// Wraps the channel from createChannel, so it shares that configuration and those
		// listeners.
		return new CommandChannel(createChannel(config, listener, connectionListener));
	}
}
