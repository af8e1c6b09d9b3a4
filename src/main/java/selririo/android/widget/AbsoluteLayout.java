package selririo.android.widget;

import android.content.Context;

/**
 * A dashboard page: children are placed at absolute x, y positions.
 */
@SuppressWarnings("deprecation")
public class AbsoluteLayout extends android.widget.AbsoluteLayout {

	public AbsoluteLayout(Context context) {
		super(context);
	}

	public static class LayoutParams extends android.widget.AbsoluteLayout.LayoutParams {

		public LayoutParams(int width, int height, int x, int y) {
			super(width, height, x, y);
		}
	}
}
