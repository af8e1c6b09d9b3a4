/*
 * Holds app-wide constants and the edition flags that decide which controllers ControllerFactory
 * offers in its menu; every flag starts false.
 */
package selririo.android;

public final class C {
    public static final String GAUGE_PREFS_KEY = "G";
    public static final String TAG = "EVS";

    /**
     * These four flags are not final so an Application subclass can set them before start-up; PAID
     * also turns the ad banner off in CoreApplication.
     */
    public static boolean PAID = false ;
    public static boolean BRINEVIO = false ;
    public static boolean ZILLA = false ;
    public static boolean LITHIMATE = false ;

    public static final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";

    public static final boolean D = false;
    public static final boolean BETA = false;

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static byte MODE_PORTRAIT = 0;
    public static byte MODE_LANDSCAPE = 1;
}
