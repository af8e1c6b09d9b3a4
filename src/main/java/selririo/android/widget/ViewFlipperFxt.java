package selririo.android.widget;

import android.content.Context;
import android.widget.ViewFlipper;

/**
 * Holds the dashboard pages, one shown at a time.
 */
public class ViewFlipperFxt extends ViewFlipper {

	public ViewFlipperFxt(Context context) {
		super(context);
	}
}
