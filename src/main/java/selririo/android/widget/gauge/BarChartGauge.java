/*
 * Gauge that shows a background face image and supports passivation, HUD mirroring and
 * range-checked readings. The constructor leaves it passivated, so the face ImageView is built
 * only when wakeup runs initImageViews, applySettings and addView; passivate and destroy tear the
 * view down again. onData ignores readings while passivated. Touch events on the face go first to
 * the display's parent touch listener and then to the display's gauge motion handler.
 */
package selririo.android.widget.gauge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import selririo.android.DashDisplay;
import selririo.android.R;
import selririo.android.sensor.DataType;

public class BarChartGauge extends AbstractGauge implements Animation.AnimationListener {

    int minDataValue;
    int maxDataValue;

    /**
     * Survives passivation so wakeup can mirror the rebuilt face again.
     */
    boolean isInHudMode = false;

    boolean passivated;

    // Drawing
    ImageView face;  

    /**
     * The unmirrored bitmap is kept so turning HUD mode off can restore it without decoding again.
     */
    Bitmap faceBitMap;

    String TAG;


    public void onAnimationEnd(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }

	@Override
	protected void onGaugeMotionEvent(MotionEvent event) {		
		DashDisplay.CONTEXT.onGaugeMotionEvent(this, event);
	}

    @Override
	public void passivate() {
    	// Repeated calls do nothing once the gauge is passivated.
    	if(passivated == false) {
    		passivated = true;
    		Log.d(TAG, "passivate ");
    		if (face != null){
    			removeView(face);
    			// Clearing the listener and the drawable before dropping the view releases its
    			// references to this gauge and the bitmap.
    			face.setOnTouchListener(null);
    			face.setImageDrawable(null);
    			face = null;
    		}
    	}
    }

	@Override
	public void wakeup() {
    	Log.d(TAG, "wakeup ");
		if (passivated == true) {
			// initImageViews builds a new face only when face is null, which passivate ensures.
			initImageViews();
			applySettings();
			
			addView(face);
			// The new face is unmirrored: a gauge in HUD mode mirrors it again.
			if (isInHudMode) {
				isInHudMode = false;
				toggleHUDMode();
			}
			
			passivated = false;		
			Log.d(TAG, "wakeup complete"); 
		 }

	}
	    

	@Override
	public void destroy() {
        if (face != null){
			removeView(face);			
			face.setOnTouchListener(null);
			face.setImageDrawable(null);
			face = null;
		}
		settings = null;
	}
    
    @Override
    public String getToastString() {
        return null;
    }

    private void initImageViews() {
        if (face == null) {
            face = new ImageView(DashDisplay.CONTEXT);
            try {
                faceBitMap = BitmapFactory.decodeResource(DashDisplay.CONTEXT.getResources(),
                                DefaultGaugeResource.getResourceIdForImageNameBackground(settings.getImageNameBackground()));
                face.setImageBitmap(faceBitMap);
            } catch (OutOfMemoryError e) {
                Toast.makeText(DashDisplay.CONTEXT, R.string.TOAST_TOO_MANY_GAUGES,
                                Toast.LENGTH_SHORT).show();
                return;
            }catch(Exception er){
                Log.w("EVS", "No such gauge ", er);
                return;
            }

            face.setLongClickable(true);
            face.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
	            	DashDisplay.CONTEXT.getParentOnTouchListener().onTouch(v, event);

					onGaugeMotionEvent(event);
					// Returning false leaves the event unconsumed, so the ImageView's own
					// handling, including long clicks, still runs.
					return false;
				}

            });
        }
    }

    public BarChartGauge(Context context, GaugeSettings gaugeSettings) {
            super(context);
            this.settings = gaugeSettings;
            // The log tag joins the data source id and each data type name, e.g. id X with types A
            // and B gives "EVS-Gauge-X-A-B".
            this.TAG = "EVS-Gauge-"+gaugeSettings.getDataSourceId();
            DataType[] dataTypes = gaugeSettings.getDataTypes();
            for (DataType dt: dataTypes) {
            	TAG += "-"+ dt.name();
            }

            this.minDataValue = settings.getMinDataValue();
            this.maxDataValue = settings.getMaxDataValue();

            setTag(gaugeSettings);
            
            // Starts passivated so that the first wakeup builds the face.
            passivated = true;
    }

    public void applySettings() { 
       if (face != null) {
            float SCALE = DashDisplay.CONTEXT.getScale();
            // The gauge size is multiplied by the display scale and used for both sides of a
            // square layout.
            int size = (int) (getSize() * SCALE);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
            face.setLayoutParams(layoutParams);
            face.setAdjustViewBounds(true);
        }
    }
    
    @Override
    public void applyNewSize(int size) {
        // Unlike applySettings, the size is used as given with no scale applied, and face must
        // already exist.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
        face.setLayoutParams(layoutParams);
        face.setAdjustViewBounds(true);
    }

    @Override
    public void toggleHUDMode() {
        if (isInHudMode) {
        	isInHudMode = false;
            face.setImageBitmap(faceBitMap);

        } else {
        	isInHudMode = true;
        	Matrix matrix = new Matrix();
        	
        	// This matrix negates y and flips the face upside down; createBitmap returns a new
        	// bitmap, so faceBitMap stays unmirrored.
        	matrix.setValues(new float[] {
					1,0,0,
					0,-1,0,
					0,0,1}
			);
        	
        	Bitmap mirrorBitmap = Bitmap.createBitmap(faceBitMap, 0,0,faceBitMap.getWidth(), faceBitMap.getHeight(), matrix, true);
        	face.setImageBitmap(mirrorBitmap);
        }
        Log.i("EVS", "Switch HUD Mode: HUD=" + isInHudMode);
    }
	
    @Override
    public boolean isInHUDMode() {
        return isInHudMode;
    }

    public void calibrate() {
    }
    
    public void reset() {
    }

    public void onData(DataType type, float... data) {
    	if(passivated == false){
	        // Rounds to one decimal place, e.g. 12.34 becomes 123.4, rounds to 123 and yields
	        // 12.3.
	        float reading = Math.round((data[0]*10))/10f;
	        // Readings outside the configured range are dropped; with min 0 and max 100, a reading
	        // of 100.04 rounds to 100.0 and is kept.
	        if (reading < minDataValue || reading > maxDataValue)
	        	return;
	        
	        // Fraction of the maximum, e.g. 25 of 100 gives 0.25.
	        float gap = reading / maxDataValue;
    	}
    }
}
