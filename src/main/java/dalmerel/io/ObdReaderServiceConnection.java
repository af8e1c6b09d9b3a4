/*
 * Holds the ObdReaderService bound through this connection and clears it when the service
 * disconnects.
 */
package dalmerel.io;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ObdReaderServiceConnection implements ServiceConnection {
	private ObdReaderService service = null;
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder bind) { service = ((ObdReaderService.ObdReaderServiceBinder)bind).getService(); }

	@Override
	public void onServiceDisconnected(ComponentName name) { service = null; }
	
	public ObdReaderService getService() { return service; }
	
	/**
	 * Reports false while no service is bound, instead of calling into a null service.
	 */
	public boolean isRunning() { return (service == null) ? false : service.isRunning(); }
}
