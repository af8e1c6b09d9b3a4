package selririo.android.widget.gauge;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import selririo.android.DashDisplay;
import selririo.android.sensor.DataType;
import selririo.android.sensor.GaugeDataListener;

/**
 * Base view of all gauges. A gauge overrides the onData form it needs: the single value form hands
 * on to the varargs form, which does nothing here.
 */
public abstract class AbstractGauge extends FrameLayout implements GaugeDataListener {

	protected GaugeSettings settings;

	public AbstractGauge(Context ctx) {
		super(ctx);
	}

	public GaugeSettings getSettings() {
		return settings;
	}

	/** Takes settings saved elsewhere, such as by GaugePreferences; applySettings shows them. */
	public void setSettings(GaugeSettings settings) {
		this.settings = settings;
	}

	public int getSize() {
		return settings.getSize();
	}

	public DataType[] getDataTypes() {
		return settings.getDataTypes();
	}

	public void onData(DataType type, long timestamp, float value) {
		onData(type, timestamp, new float[] { value });
	}

	public void onData(DataType type, long timestamp, float... values) {
	}

	/**
	 * Hands the gauge's touch events to the dashboard, which drags the gauge and opens its menu.
	 */
	protected void onGaugeMotionEvent(MotionEvent event) {
		DashDisplay.CONTEXT.onGaugeMotionEvent(this, event);
	}

	public abstract void passivate();

	public abstract void wakeup();

	public abstract void destroy();

	public abstract String getToastString();

	public abstract void applySettings();

	public abstract void applyNewSize(int size);

	public abstract void calibrate();

	public abstract void reset();

	public abstract void toggleHUDMode();

	public abstract boolean isInHUDMode();
}
