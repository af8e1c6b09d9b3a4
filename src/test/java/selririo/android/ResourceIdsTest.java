/*
 * Checks, through reflection over the public nested classes of R, that each int constant equals
 * the id the runtime resources resolve for the same type name and field name. It also requires at
 * least 50 matches, so the check cannot pass by finding almost nothing.
 */
package selririo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    /** Every resource that aapt compiled has the id that the committed R.java gives it. */
    @Test
    public void compiledIdsMatchCommittedR() throws Exception {
	Resources res = RuntimeEnvironment.getApplication().getResources();
	int found = 0;
	for (Class<?> type : R.class.getClasses()) {
	    for (Field f : type.getFields()) {
		if (f.getType() != int.class) {
		    continue;
		}
		int id = res.getIdentifier(f.getName(), type.getSimpleName(), "selririo.android");
		// getIdentifier returns 0 when no resource of that type and name exists, so such fields
		// are skipped and not counted toward the 50.
		if (id != 0) {
		    assertEquals(type.getSimpleName() + "." + f.getName(), f.getInt(null), id);
		    found++;
		}
	    }
	}
	assertTrue("resources found: " + found, found >= 50);
    }
}
