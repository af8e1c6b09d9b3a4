/*
 * Gauge that hands drawing and values to a DrawableDialView. The dial is created lazily in the
 * first wakeup, so onData, reset and applyNewSize need wakeup to have run first. passivate only
 * detaches the dial and keeps the instance for the next wakeup, while destroy drops it.
 */
package selririo.android.widget.gauge;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import selririo.android.DashDisplay;
import selririo.android.sensor.DataType;

public class DialGauge extends AbstractGauge {

    DrawableDialView dial;

    public DialGauge(Context context, GaugeSettings gaugeSettings) {
        super(context);
        this.settings = gaugeSettings;
    }

    @Override
    public void onData(DataType type, long timestamp, float data) {
    	dial.onData(data);
    }

	@Override
	public void toggleHUDMode() {
	}

	@Override
	public boolean isInHUDMode() {
		return false;
	}

    public void calibrate() {
    }

	@Override
	public void reset() {
		dial.onData(0.01f);
		dial.onData(0f);
	}

    @Override
    public void passivate() {
    	removeAllViews();
    }

	@Override
	public void wakeup() {	
		if (dial == null) {
			dial = new DrawableDialView(DashDisplay.CONTEXT.getApplicationContext());
			dial.init(settings);
		}
	
    	applySettings();
        
       	// removeAllViews in passivate clears the dial's parent, so it is added back here; adding a
       	// view that still has a parent would throw.
       	if(dial.getParent() == null){
       		addView(dial);
       	}
       	
    	dial.setClickable(true);
        dial.setLongClickable(true);
        // Each wakeup replaces the listener; returning false keeps the dial's own click and
        // long-click handling.
        dial.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				DashDisplay.CONTEXT.getParentOnTouchListener().onTouch(v, event);
				onGaugeMotionEvent(event);
				return false;
			}
        });
        dial.onData(0.0f);
	}

	@Override
	public String getToastString() {
		return null;
	}

	@Override
	public void destroy() {
		removeAllViews();
		dial = null;
	}

	@Override
	public void applySettings() {
		if (dial != null) {
			float SCALE = DashDisplay.CONTEXT.getScale();

			int size = (int) (getSize() * SCALE);

			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					size, size);
			layoutParams.setMargins(0, 0, 0, 0);
			dial.setLayoutParams(layoutParams);
			// Re-initialises the dial from settings and sets refresh; postInvalidate then requests
			// a redraw and may be called from any thread.
			dial.init(settings);
			dial.refresh = true;
			dial.postInvalidate();
		}
		
	}
	
	@Override
	public void applyNewSize(int size) {
		// Stores the new size in settings so it is kept; unlike applySettings, no display scale is
		// applied here.
		settings.setSize(size);
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size,
				size);
		layoutParams.setMargins(0, 0, 0, 0);
		dial.setLayoutParams(layoutParams);
		dial.postInvalidate();
		
	}
}
