package selririo.android;

/** Free edition: disables the PAID and controller flags before start-up. */

public class EvSpeedoFreeApplication extends CoreApplication {
	@Override 
	public  void onCreate() { 
		   // Set before super.onCreate, so nothing started there sees other flag values.
		   C.PAID = DISABLED ;
		    C.BRINEVIO = DISABLED;
		    C.ZILLA = DISABLED;
		    C.LITHIMATE = DISABLED ;
		
		super.onCreate() ;
	}
}
