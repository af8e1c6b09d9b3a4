/*
 * Fixed-capacity byte buffer with a separate valid length, filled and reused by TransportChannel's
 * readers.
 */
package selririo.android.transport;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class Packet {
    private byte[] buffer;
    private int length = 0;

    public Packet(int size) {
        buffer = new byte[size];
        reset();
    }
    
    public Packet(int size, byte[] postbytes) {
        buffer = new byte[size];
        reset();
    }

    public void reset(){
        Arrays.fill(buffer, (byte) 0);
        length = 0;
    }

    /**
     * Returns the whole backing array, not a copy trimmed to getLength.
     */
    public byte[] getData(){
        return buffer;
    }

    public byte[] getBackingBuffer(){
        return buffer;
    }
    
    public void setData(byte[] data) throws Exception{
        // Copies at most the capacity: 10 bytes into an 8-byte buffer gives length 8 and drops the
        // last 2.
        length = data.length > buffer.length ? buffer.length : data.length;
        System.arraycopy(data, 0,  buffer,  0,  length);
    }

    public int getLength(){
        return length;
    }

    public void setLength(int lenth){
        length = lenth;
    }
    
    public String toString(){
        // Decodes only the first length bytes, using the default charset.
        return new String(buffer, 0, length);        
    }

    public String toString(String charset) throws UnsupportedEncodingException{
        return new String(buffer, 0, length, charset);        
    }
    
}
