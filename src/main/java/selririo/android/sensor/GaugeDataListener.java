/*
 * Callback contract: declares the data types it wants and receives timestamped float values for
 * each.
 */
package selririo.android.sensor;

public interface GaugeDataListener
{
    DataType[] getDataTypes();
    
    void onData(DataType datatype, long timestamp, float... values);
    void onData(DataType datatype, long timestamp, float value);

}
