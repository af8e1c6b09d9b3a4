/*
 * Maps gauge image names to bundled drawable ids. Only names with the prefix "default@" resolve,
 * and the rest of the name after the prefix is matched against the constants. Any null, custom or
 * unmatched name throws an Exception instead of returning a fallback id. Background and pointer
 * names are resolved by separate methods with separate constant sets.
 */
package selririo.android.widget.gauge;

import selririo.android.R;

public class DefaultGaugeResource {

    public static final String KMPH = "kmph";
    public static final String MPH = "mph";
    public static final String KNOTS = "knots";
    public static final String ACCG = "acceleration";
    public static final String LATG = "lateralg";
    public static final String AMPS = "amps";
    public static final String HIGHAMPS = "highamps";
    public static final String TEMP = "temperature";
    public static final String RPM = "rpm";
    public static final String VOLTS = "voltage";

    
    public static final String NEEDLE = "needle";
    public static final String NEEDLE_SHORT = "needle_short";

    public static boolean isDefaultResourceName(String name) {
        // The prefix check is case-sensitive and throws on null, so both lookups test for null
        // first.
        if (name.startsWith("default@"))
            return true;
        else
            return false;
    }

    public static int getResourceIdForImageNameBackground(String name) throws Exception {
    	if (name == null)
    		throw new Exception(" name was null");
    	
        if (isDefaultResourceName(name)) {
            // Strips the prefix, e.g. "default@mph" gives "mph", which maps to R.drawable.mph400.
            String imgRef = name.substring("default@".length());
            if (KMPH.equals(imgRef))
                return R.drawable.kmph400;
            else if (MPH.equals(imgRef))
                return R.drawable.mph400;
            else if (KNOTS.equals(imgRef))
                return R.drawable.knots400;
            else if (ACCG.equals(imgRef))
            	return R.drawable.accelerationg200;
            else if (LATG.equals(imgRef))
            	return R.drawable.lateralg200;
            else if (AMPS.equals(imgRef))
            	return R.drawable.amps400;
            else if (HIGHAMPS.equals(imgRef))
            	return R.drawable.highamps400;
            else if (TEMP.equals(imgRef))
            	return R.drawable.temp200;
            else if (RPM.equals(imgRef))
            	return R.drawable.rpm400;
            else if (VOLTS.equals(imgRef))
            	return R.drawable.batteryvolt200;
            else {
                // For example, "default@needle" fails here because pointer names are not
                // background names.
                throw new Exception(name + " was custom name or not found");
            }
        } else {
            throw new Exception(name + " was custom name or not found");
        }
    }

    public static int getResourceIdForImageNamePointer(String name) throws Exception {
        if (name == null)
            throw new Exception(" name was null");

        if (isDefaultResourceName(name)) {
            String imgRef = name.substring("default@".length());
            // For example, "default@needle_short" resolves to needlevolt200.
            if (NEEDLE.equals(imgRef))
                return R.drawable.needle400;
            else if (NEEDLE_SHORT.equals(imgRef))
                return R.drawable.needlevolt200;

        }
        // Reached both for names without the prefix and for prefixed names that match neither
        // pointer constant.
        throw new Exception(name + " was custom name or not found");
    }
}
