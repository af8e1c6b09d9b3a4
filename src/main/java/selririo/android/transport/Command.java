/*
 * A request sent over a CommandChannel: renderCommand gives the bytes to write, then receiveResult
 * reads the reply from the channel's input stream, and subclasses do the parsing. It implements
 * Delayed so that CommandChannel's DelayQueue can hold it.
 */
package selririo.android.transport;

import java.io.InputStream;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class Command implements Delayed {
    protected String cmd = null; //Send Command String
    protected String desc = null; //Description. Used for UI
    protected String resType = null; //Response Type. Used to choose Parser
	protected Object rawValue = null; //Assigned via overloaded receiveResult()
	protected String impType = null; //Implementation Type. Used to choose Impl class. 
	protected Exception error = null;
	private long time;
	private String result;

	public Command (String cmd, String desc, String rtype, String itype){
		this.cmd = cmd;
		this.desc = desc;
		this.resType = rtype;
		this.impType = itype;
		// time is the creation instant, so getDelay is 0 once any time has passed: created at 1000
		// ms and asked at 1005, diff is -5 and 0 is returned, so a queued command is due at once.
		this.time = System.currentTimeMillis();
	}
	
	@Override
	public long getDelay(TimeUnit unit) {
		long diff = time - System.currentTimeMillis();
        return diff > 0 ? unit.convert(diff, TimeUnit.MILLISECONDS) : 0;
	}
	
	@Override
    public int compareTo(Delayed other) {
        // Orders by remaining delay, smallest first.
        Long thisDelay = getDelay(TimeUnit.MILLISECONDS);
        Long otherDelay = other.getDelay(TimeUnit.MILLISECONDS);
        return thisDelay.compareTo(otherDelay);
    }
	
    protected byte[] renderCommand(){
    	// Encodes with the platform default charset.
    	return cmd.getBytes();
    }
    
    protected void formatResult(byte[] buff){
    	result = new String(buff);
    }
    
    //Subclasses read and parse the response here
    protected void receiveResult(InputStream in){
	}
    
    public String getResult(){
    	return result;
    }
    
    //Getters
    public String getCmd(){return cmd;}
    public String getDesc(){return desc;}
    public String getResType(){return resType;}

	public void setError(Exception e){
		error = e;
	}
	public Exception getError(){
		return error;
	}
	public Object getRawValue(){
		return rawValue;
	}

}
