/*
 * Receives the raw bytes or locations that a transport channel delivers.
 */
package selririo.android.transport;

import android.location.Location;

public interface DataListener
{
    public void onData(byte[] data);
    public void onData(Location loc);
    public void createTestPacket(Packet testData);
}
