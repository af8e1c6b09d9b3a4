/*
 * Builds a GPS readout panel: a fixed 300 by 300 RelativeLayout showing altitude, a quadrant-style
 * bearing, longitude, latitude, satellite count and location accuracy, each text sized by
 * fontScale. The constructor first calls applySettings so fontScale is known. It then creates each
 * view with an id from DashDisplay.getNextUID, so later layout rules can anchor to views built
 * earlier. Readings arrive through onData, which formats them with formatLocation, formatBearing
 * and a DecimalFormat and sets view text, mostly inside Runnables posted to the handler of
 * DashDisplay.CONTEXT. Touches are passed on to DashDisplay.CONTEXT through onGaugeMotionEvent.
 */
package selririo.android.widget.gauge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import selririo.android.DashDisplay;
import selririo.android.R;
import selririo.android.sensor.DataType;
import selririo.android.sensor.GaugeDataListener;

import java.text.DecimalFormat;

public class GpsInfoGauge extends AbstractGauge implements GaugeDataListener {
	/**
	 * View references kept as fields because onData and formatBearing rewrite their text after
	 * construction; the label views are locals because their text never changes.
	 */
	TextView longTextView, latTextView;
	TextView bearingPrefixTextView, bearingSuffixTextView;
	TextView altitudeTextView;
	TextView bearingTextView;
	TextView satCountTextView, satAccTextView;
	
	/**
	 * Container for every child view; its fixed size and backdrop are set in the constructor.
	 */
	RelativeLayout baseLayout;
	
	
	//current scale factor from original size
	float fontScale;
	
	
	TextView accuracyTextView;
	TextView bearingRawDataView;
	
	float lastAccuracy = 0;
	float lastData = -1f;
	
	/**
	 * At most two decimals and no trailing zeros: 123.456 shows as "123.46" and 120.0 as "120".
	 */
	DecimalFormat df = new DecimalFormat("#.##");
	
	public GpsInfoGauge(final Context ctx, GaugeSettings settings) {
		super(ctx);
		Log.i("EVS", "GpsInfoGauge init");
		
		this.settings = settings;
		setTag(settings);
		// Every setTextSize below multiplies by fontScale, so this must run before any view is
		// built; until then fontScale is 0 and each text would get size 0.
		applySettings();
		
		baseLayout = new RelativeLayout(ctx);
		
		baseLayout.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.el_backdrop));
		
		// Width and height here are fixed pixel sizes, not layout constants, so the panel does not
		// follow the gauge size.
		addView(baseLayout,300,300);
		
		setClickable(true);
		setLongClickable(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		// Returning false leaves the event unconsumed, so the view's own click and long-click
		// handling still sees it.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d("EVS","Got Touch on text gauge");
				
				onGaugeMotionEvent(event);
				
				return false;
			}
		});
		
		
		altitudeTextView = new TextView(baseLayout.getContext());
		// RelativeLayout rules refer to siblings by id, so every view that another view anchors to
		// needs its own id before the rules are added.
		altitudeTextView.setId(DashDisplay.getNextUID());
		altitudeTextView.setTypeface(Typeface.createFromAsset(ctx.getAssets(),"fonts/Crysta.ttf"));
		altitudeTextView.setTextColor(0xFF0604A5);
		// Scaled by fontScale like every other view: at 0.75, 48 gives 36.
		altitudeTextView.setTextSize(48 * fontScale);
		altitudeTextView.setText("000.0");
		RelativeLayout.LayoutParams altLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		altLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		altLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		baseLayout.addView(altitudeTextView, altLayoutParams);
		
		
		TextView altLabel = new TextView(baseLayout.getContext());
		altLabel.setId(DashDisplay.getNextUID());
		altLabel.setTextColor(0xFF0604A5);
		altLabel.setTextSize(18 * fontScale);
		altLabel.setText("ALT");
		RelativeLayout.LayoutParams altLabLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		altLabLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// ALIGN_PARENT_TOP keeps the label on the same row as the centred altitude value, and
		// LEFT_OF places it just before that value.
		altLabLayoutParams.addRule(RelativeLayout.LEFT_OF, altitudeTextView.getId());
		baseLayout.addView(altLabel, altLabLayoutParams);
		
		TextView altUnitLabel = new TextView(baseLayout.getContext());
		altUnitLabel.setId(DashDisplay.getNextUID());
		altUnitLabel.setTextColor(0xFF0604A5);
		altUnitLabel.setTextSize(24 * fontScale);
		altUnitLabel.setText("M");
		RelativeLayout.LayoutParams altUnitLabLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		altUnitLabLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, altitudeTextView.getId());
		altUnitLabLayoutParams.addRule(RelativeLayout.RIGHT_OF, altitudeTextView.getId());
		baseLayout.addView(altUnitLabel, altUnitLabLayoutParams);
		
		
		// Its text is not set here; formatBearing fills it, together with the prefix and suffix
		// views, after all three exist.
		bearingTextView = new TextView(baseLayout.getContext());
		bearingTextView.setId(DashDisplay.getNextUID());
		bearingTextView.setTypeface(Typeface.createFromAsset(ctx.getAssets(),"fonts/Crysta.ttf"));
		bearingTextView.setTextColor(0xFF0604A5);
		bearingTextView.setTextSize(48 * fontScale);
		RelativeLayout.LayoutParams brgLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		brgLayoutParams.addRule(RelativeLayout.BELOW, altitudeTextView.getId());
		brgLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		baseLayout.addView(bearingTextView, brgLayoutParams);
		
		
		bearingPrefixTextView = new TextView(baseLayout.getContext());
		bearingPrefixTextView.setId(DashDisplay.getNextUID());
		bearingPrefixTextView.setTextColor(0xFF0604A5);
		bearingPrefixTextView.setTextSize(32 * fontScale);
		RelativeLayout.LayoutParams bearingLabPrefLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bearingLabPrefLayoutParams.addRule(RelativeLayout.LEFT_OF, bearingTextView.getId());
		bearingLabPrefLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, bearingTextView.getId());
		baseLayout.addView(bearingPrefixTextView, bearingLabPrefLayoutParams);
		
		
		bearingSuffixTextView = new TextView(baseLayout.getContext());
		bearingSuffixTextView.setId(DashDisplay.getNextUID());
		bearingSuffixTextView.setTextColor(0xFF0604A5);
		bearingSuffixTextView.setTextSize(32 * fontScale);
		RelativeLayout.LayoutParams bearingLabSuffLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bearingLabSuffLayoutParams.addRule(RelativeLayout.RIGHT_OF, bearingTextView.getId());
		bearingLabSuffLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, bearingTextView.getId());
		baseLayout.addView(bearingSuffixTextView, bearingLabSuffLayoutParams);
		
		
		// Seeds the three bearing views: 0 is below 90, so they read "N", "0" and "°E".
		formatBearing(0f);
		
		
		TextView longLabel = new TextView(baseLayout.getContext());
		longLabel.setId(DashDisplay.getNextUID());
		longLabel.setTextColor(0xFF0604A5);
		longLabel.setTextSize(18 * fontScale);
		longLabel.setText("LNG");
		RelativeLayout.LayoutParams longLabLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The longitude row starts below the bearing row at the left edge, and its value sits to
		// the right of the label.
		longLabLayoutParams.addRule(RelativeLayout.BELOW, bearingTextView.getId());
		longLabLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		baseLayout.addView(longLabel, longLabLayoutParams);
		
		
		longTextView = new TextView(baseLayout.getContext());
		longTextView.setId(DashDisplay.getNextUID());
		longTextView.setTypeface(Typeface.createFromAsset(ctx.getAssets(),"fonts/Crysta.ttf"));
		longTextView.setTextColor(0xFF0604A5);
		longTextView.setTextSize(30 * fontScale);
		longTextView.setText("00.00.000");
		RelativeLayout.LayoutParams lngLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lngLayoutParams.addRule(RelativeLayout.BELOW, bearingTextView.getId());
		lngLayoutParams.addRule(RelativeLayout.RIGHT_OF, longLabel.getId());
		baseLayout.addView(longTextView, lngLayoutParams);
		
		
		TextView latLabel = new TextView(baseLayout.getContext());
		latLabel.setId(DashDisplay.getNextUID());
		latLabel.setTextColor(0xFF0604A5);
		latLabel.setTextSize(18 * fontScale);
		latLabel.setText("LAT");
		RelativeLayout.LayoutParams latLabLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The latitude row is anchored below the longitude value, which is the taller view in that
		// row.
		latLabLayoutParams.addRule(RelativeLayout.BELOW, longTextView.getId());
		latLabLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		baseLayout.addView(latLabel, latLabLayoutParams);
		
		
		latTextView = new TextView(baseLayout.getContext());
		latTextView.setId(DashDisplay.getNextUID());
		latTextView.setTypeface(Typeface.createFromAsset(ctx.getAssets(),"fonts/Crysta.ttf"));
		latTextView.setTextColor(0xFF0604A5);
		latTextView.setTextSize(30 * fontScale);
		latTextView.setText("00.00.000");
		RelativeLayout.LayoutParams latLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		latLayoutParams.addRule(RelativeLayout.BELOW, longTextView.getId());
		latLayoutParams.addRule(RelativeLayout.RIGHT_OF, latLabel.getId());
		baseLayout.addView(latTextView, latLayoutParams);
		
		
		
		
		Bitmap b = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.status_icon_satellite);
		
		// setPixel needs a mutable bitmap, so the pixels are changed on an ARGB_8888 copy rather
		// than on the decoded resource.
		Bitmap myBitmap = b.copy(Bitmap.Config.ARGB_8888, true);
		
		// tint the icon: keep each pixel's alpha, replace its colour
		for(int i = 0; i < myBitmap.getWidth(); i++){
			for(int j = 0; j < myBitmap.getHeight(); j++){
				int pix = myBitmap.getPixel(i, j);
				// The mask keeps only the alpha byte, and the OR sets RGB to 0604A5, the same
				// colour as the text, so the icon's shape and transparency stay while its colour
				// matches the digits.
				pix = (0xff000000 & pix) | 0x000604a5;
				myBitmap.setPixel(i, j, pix);
			}
		}
		
		
		ImageView satelliteIconView = new ImageView(baseLayout.getContext());
		satelliteIconView.setImageBitmap(myBitmap);
		RelativeLayout.LayoutParams satIconLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// Together with the count's ALIGN_LEFT on the latitude value, this puts the icon in the
		// row below latitude, just left of the satellite count.
		satIconLayoutParams.addRule(RelativeLayout.LEFT_OF, latTextView.getId());
		satIconLayoutParams.addRule(RelativeLayout.BELOW, latTextView.getId());
		baseLayout.addView(satelliteIconView, satIconLayoutParams);
		
		
		
		
		
		satCountTextView = new TextView(baseLayout.getContext());
		satCountTextView.setId(DashDisplay.getNextUID());
		satCountTextView.setTypeface(Typeface.createFromAsset(ctx.getAssets(),"fonts/Crysta.ttf"));
		satCountTextView.setTextColor(0xFF0604A5);
		satCountTextView.setTextSize(32 * fontScale);
		satCountTextView.setText("00");
		RelativeLayout.LayoutParams satCountLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		satCountLayoutParams.addRule(RelativeLayout.BELOW, latTextView.getId());
		satCountLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, latTextView.getId());
		baseLayout.addView(satCountTextView, satCountLayoutParams);
		
		
		TextView satAccLabel = new TextView(baseLayout.getContext());
		satAccLabel.setId(DashDisplay.getNextUID());
		satAccLabel.setTextColor(0xFF0604A5);
		satAccLabel.setTextSize(18 * fontScale);
		satAccLabel.setText(" LOC ACC");
		RelativeLayout.LayoutParams satAccLabLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		satAccLabLayoutParams.addRule(RelativeLayout.BELOW, latTextView.getId());
		satAccLabLayoutParams.addRule(RelativeLayout.RIGHT_OF, satCountTextView.getId());
		baseLayout.addView(satAccLabel, satAccLabLayoutParams);
		
		
		
		satAccTextView = new TextView(baseLayout.getContext());
		satAccTextView.setId(DashDisplay.getNextUID());
		satAccTextView.setTypeface(Typeface.createFromAsset(ctx.getAssets(),"fonts/Crysta.ttf"));
		satAccTextView.setTextColor(0xFF0604A5);
		satAccTextView.setTextSize(32 * fontScale);
		satAccTextView.setText("00");
		RelativeLayout.LayoutParams satAccLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		satAccLayoutParams.addRule(RelativeLayout.BELOW, latTextView.getId());
		satAccLayoutParams.addRule(RelativeLayout.RIGHT_OF, satAccLabel.getId());
		baseLayout.addView(satAccTextView, satAccLayoutParams);
		
		
		
		TextView satAccUnitLabel = new TextView(baseLayout.getContext());
		satAccUnitLabel.setId(DashDisplay.getNextUID());
		satAccUnitLabel.setTextColor(0xFF0604A5);
		satAccUnitLabel.setTextSize(18 * fontScale);
		satAccUnitLabel.setText("M");
		RelativeLayout.LayoutParams satAccUnitLabLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Aligning baselines keeps the smaller "M" on the same text line as the larger accuracy
		// digits.
		satAccUnitLabLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE, satAccTextView.getId());
		satAccUnitLabLayoutParams.addRule(RelativeLayout.RIGHT_OF, satAccTextView.getId());
		baseLayout.addView(satAccUnitLabel, satAccUnitLabLayoutParams);
		
		
		
		
		// Added last, so it is drawn over the views added before it.
		ImageView backlightImg = new ImageView(baseLayout.getContext());
		backlightImg.setBackgroundResource(R.drawable.el_backlight);
		RelativeLayout.LayoutParams backLpm = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		backLpm.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		backLpm.addRule(RelativeLayout.CENTER_HORIZONTAL);
		baseLayout.addView(backlightImg, backLpm);
	}
	
	
	@Override
	public void passivate() {
		
	}
	
	@Override
	public void wakeup() {
		
	}
	
	@Override
	public void destroy() {
		settings = null;
	}
	
	@Override
	public String getToastString() {
		return null;
	}
	
	@Override
	public void applySettings() {
		
		float size = getSize();
		// The text sizes are given for a 400 size: a size of 200 gives 0.5, so a 48 text becomes
		// 24. Only the constructor reads this value.
		fontScale = size / 400.0f;
		
	}
	
	@Override
	public void applyNewSize(int size) {
		
	}
	
	@Override
	public void calibrate() {
		// nothing to calibrate
	}
	
	@Override
	public void reset() {
		lastData = -1f;
	}
	
	@Override
	public void toggleHUDMode() {
		
	}
	
	@Override
	public boolean isInHUDMode() {
		return false;
	}
	
	
	
	@Override
	public void onData(DataType type, long timestamp, float... data) {
		
		// BEARING, SATELLITE_COUNT and LOCATION are the only types handled; any other type is
		// ignored.
		switch (type) {
		
			case BEARING:
				// A bearing of 0 or below leaves the previous bearing text in place.
				if (data[0] > 0f)
					formatBearing(data[0]);
				break;
			
			case SATELLITE_COUNT:
				
				// The cast drops any fraction, so 7.9 shows as 7.
				final int count = (int) data[0];
				
				// The count is held in a final local because the Runnable runs later, after onData
				// has returned.
				DashDisplay.CONTEXT.getHandler().post(new Runnable() {
					@Override
					public void run() {
						satCountTextView.setText(Integer.toString(count));
					}
				});
				
				// falls through to LOCATION
			
			case LOCATION:
				
				// A LOCATION payload needs six values: d[0] latitude, d[1] longitude, d[2]
				// accuracy, d[4] altitude and d[5] bearing; d[3] is not read. A SATELLITE_COUNT
				// call with fewer values updates only the count.
				if (data.length < 6) break;
				
				// Final alias so the posted Runnable can read the values.
				final float[] d = data;
				
				DashDisplay.CONTEXT.getHandler().post(new Runnable() {
					@Override
					public void run() {
						Log.i("EVS","GpsInfo:OnLocation Sat Accuracy="+d[2]);
						// The sign picks the hemisphere and the magnitude is formatted, so -33.5
						// becomes formatLocation(33.5, "S ").
						latTextView.setText(formatLocation(Math.abs(d[0]), d[0] < 0 ? "S ": "N "));
						longTextView.setText(formatLocation(Math.abs(d[1]), d[1] < 0 ? "W": "E"));
						// The int cast truncates, so an accuracy of 4.8 shows as 4.
						satAccTextView.setText(Integer.toString((int) d[2]));
						altitudeTextView.setText(df.format(d[4]));
						
						// Same rule as the BEARING case: a non-positive bearing keeps the old
						// text.
						if (d[5] > 0f)
							formatBearing(d[5]);
						
					}
				});
				
				break;
			
			default:
				break;
		}
		
	}
	
	
	/**
	 * Callers pass the absolute value, so the hemisphere comes only from the suffix.
	 * FORMAT_SECONDS yields "deg:min:sec.frac", the fraction after the locale's '.' or ','.
	 * Splitting on ':', '.' or ',' gives four tokens, or three for whole seconds. For example,
	 * "12:30:15.5" becomes 12, 30, 15 and 5, and the fractional seconds are dropped.
	 */
	private String formatLocation(float data, String suffix) {
		
		String[] tokens = Location.convert(data,Location.FORMAT_SECONDS).split(":|\\.|,");//  [0] = deg [1] = min [2] = sec
		
		// With fewer than three tokens the view is set to an empty string.
		if (tokens.length >= 3) {
			// The LOCATION units string is the format pattern, and it receives degrees, minutes,
			// whole seconds and the hemisphere suffix in that order.
			return String.format(DataType.LOCATION.getUnits(),tokens[0],tokens[1],tokens[2],suffix);
		}
		
		return "";
		
	}
	
	/**
	 * Turns a compass bearing in degrees into quadrant form: N or S, the angle away from that
	 * axis, then °E or °W. For example, 135 gives "S", 180 - 135 = 45 and "°E", and 300 gives "N",
	 * 360 - 300 = 60 and "°W".
	 */
	private void formatBearing(float data) {
		
		// The range checks use the float value and the shown angle uses this truncated int, so
		// 89.7 shows as "N 89°E".
		int d = (int) data;
		
		// set prefix (N or S)
		if (data < 90f) {
			bearingPrefixTextView.setText("N");
		} else if (data < 180f) {
			// A bearing of exactly 90 falls into this branch and shows as "S 90°E".
			bearingPrefixTextView.setText("S");
		} else if (data < 270f) {
			bearingPrefixTextView.setText("S");
		} else {
			bearingPrefixTextView.setText("N");
		}
		
		
		// set data
		if (data < 90f) {
			bearingTextView.setText(Integer.toString(d));
		} else if (data < 180f) {
			// In the south-east quadrant the angle is measured from south, so 100 shows as 80.
			bearingTextView.setText(Integer.toString(180 - d));
		} else if (data < 270f) {
			// In the south-west quadrant the angle is measured from south, so 200 shows as 20.
			bearingTextView.setText(Integer.toString(d - 180));
		} else {
			bearingTextView.setText(Integer.toString(360 - d));
		}
		
		
		// set suffix (°E or °W)
		if (data < 90f) {
			bearingSuffixTextView.setText("°E");
		} else if (data < 180f) {
			bearingSuffixTextView.setText("°E");
		} else if (data < 270f) {
			bearingSuffixTextView.setText("°W");
		} else {
			bearingSuffixTextView.setText("°W");
		}
		
		
	}
	
	@Override
	protected void onGaugeMotionEvent(MotionEvent event) {
		// Passes this gauge along with the event so DashDisplay.CONTEXT knows which gauge was
		// touched.
		DashDisplay.CONTEXT.onGaugeMotionEvent(this, event);
	}
	
}
