/*
 * Subclass of DrawableDialView that adds no behaviour and only passes the context to its
 * constructor.
 */
package selririo.android.widget.gauge;

import android.content.Context;

public class DrawableIndicatorView extends DrawableDialView {

	public DrawableIndicatorView(Context context) {
		super(context);
	}

}
