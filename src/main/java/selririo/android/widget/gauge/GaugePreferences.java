/*
 * Edits one placed gauge through a preference screen, with the app's default shared preferences
 * acting as a scratch area shared by both paths through the class.
 * storeTempGaugeSettingsToPreferences writes a GaugeSettings object's fields into those default
 * preferences under the GP_ keys. The activity then receives the gauge's id through the "gaugeid"
 * extra. When it finishes, it loads the serialized gauge stored under that id in the private "G"
 * preferences and overwrites its fields with the values read back from the default preferences. It
 * then serializes the gauge, stores it under the same id and returns result code 100, or returns
 * RESULT_CANCELED without saving if the gauge could not be loaded.
 */
package selririo.android.widget.gauge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import selririo.android.R;
import selririo.android.util.ObjectSerializer;

public class GaugePreferences extends PreferenceActivity {

	// preference keys of the gauge settings screen
	public static final String GP_MIN_VALUE = "gp_min_val";
	public static final String GP_MAX_VALUE = "gp_max_val";
	public static final String GP_SWEEP_ANGLE = "gp_sweep_angle";
	public static final String GP_NUMBER_OF_LABELS = "gp_number_labels";
	public static final String GP_GAUGE_LABEL = "gp_gauge_label";
	public static final String GP_CLOCKWISEE = "gp_clockwise";
	public static final String GP_DRAW_RIM = "gp_draw_rim";
	public static final String GP_DRAW_SCALE = "gp_draw_scale";
	public static final String GP_DRAW_SCLAE_TEXT = "gp_draw_scaletext";
	public static final String GP_DRAW_TITLE = "gp_draw_title";
	

	/**
	 * Colour keys hold packed ARGB ints, while the image key holds a string name.
	 */
	public static final String GP_BACKGROUND_IMG = "gp_bg_img";
	public static final String GP_BACKGROUND_COLOR = "gp_bg_color";
	public static final String GP_SCALE_COLOR = "gp_scale_color";
	public static final String GP_RIM_COLOR = "gp_rim_color";
	public static final String GP_TEXT_COLOR = "gp_text_color";
	public static final String GP_HAND_COLOR = "gp_hand_color";
	public static final String GP_HANDSCREW_COLOR = "gp_handscrew_color";
	public static final String GP_HANDSHADOW_COLOR = "gp_handshadow_color";
	public static final String GP_WARNING_COLOR = "gp_warning_color";

	public static final String GP_WARNING_VALUE = "gp_warning_value";
	public static final String GP_SHORT_NEEDLE = "gp_short_needle";

	
	/**
	 * Id of the gauge being edited, used as the entry name in the "G" preferences; it stays null
	 * when the intent carries no extras.
	 */
	String key;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Preferences inflated here persist to the default shared preferences, which are the same
		// store that finish reads and storeTempGaugeSettingsToPreferences writes.
		addPreferencesFromResource(R.xml.gaugepreferences);
		
		
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			key = extras.getString("gaugeid");
		}
		
		Log.d("EVS", "Created Pref Screen for "+key);
	}

	
	/**
	 * Saving is done here rather than behind a button, so any path that finishes the activity,
	 * such as the default back handling, writes the edited values.
	 */
	@Override
	public void finish() {
		Log.i("EVS","finish");
		

        // Each gauge lives in this private store as a serialized string keyed by its id.
        SharedPreferences gPrefs = getSharedPreferences("G", MODE_PRIVATE);
        
        GaugeSettings settings = null;
        
        try {
        	Log.d("EVS","Get serializedSettings for "+key);
        	String serializedSettings= gPrefs.getString(key, null);
        	// There is no stored gauge to update, so the method cancels; it calls super.finish
        	// because calling finish would re-enter this override.
        	if (serializedSettings == null) {
        		Log.w("EVS","GaugePreferences error serialized settinggs == null");
        		setResult(RESULT_CANCELED);
        		super.finish();
        		return;
        	}
        	
			// Decoding errors and a stored object of another type (ClassCastException) both fall
			// into the catch below and cancel without saving.
			settings = (GaugeSettings) ObjectSerializer.deserialize( serializedSettings );
    	} catch (Exception ex) {
    		Log.e("EVS","GaugePreferences error deserializing - "+ex.getMessage(),ex);
    		setResult(RESULT_CANCELED);
    		super.finish();
    		return;
    	}
    
        // now copy the settings from the preference screen into the gauge settings object
        try {
        	// A key that was never written takes the default given here; for example, a missing
        	// max gives 100, a missing sweep gives 275, and a missing colour gives 0, which is
        	// fully transparent black.
        	SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        	settings.setMinDataValue(defPrefs.getInt(GP_MIN_VALUE,0));
        	settings.setMaxDataValue(defPrefs.getInt(GP_MAX_VALUE,100));
        	settings.setNeedleSweepAngle(defPrefs.getInt(GP_SWEEP_ANGLE, 275));
        	settings.setNumberOfLabels(defPrefs.getInt(GP_NUMBER_OF_LABELS, 10));
        	settings.setLabel(defPrefs.getString(GP_GAUGE_LABEL, ""));
        	settings.setRotateClockwise(defPrefs.getBoolean(GP_CLOCKWISEE,true));
        	settings.setImageNameBackground(defPrefs.getString(GP_BACKGROUND_IMG, ""));
        	settings.setBackgroundColor(defPrefs.getInt(GP_BACKGROUND_COLOR,0));
        	settings.setScaleColor(defPrefs.getInt(GP_SCALE_COLOR,0));
        	settings.setRimColor(defPrefs.getInt(GP_RIM_COLOR,0));
        	settings.setTextColor(defPrefs.getInt(GP_TEXT_COLOR,0));
        	settings.setHandColor(defPrefs.getInt(GP_HAND_COLOR, 0));
        	settings.setHandScrewColor(defPrefs.getInt(GP_HANDSCREW_COLOR,0));
        	settings.setHandShadowColor(defPrefs.getInt(GP_HANDSHADOW_COLOR,0));
        	settings.setWarningColor(defPrefs.getInt(GP_WARNING_COLOR,0));
        	settings.setWarningDataValue(defPrefs.getInt(GP_WARNING_VALUE,0));
        	settings.setDrawShortNeedle(defPrefs.getBoolean(GP_SHORT_NEEDLE,true));
        	settings.setDrawRim(defPrefs.getBoolean(GP_DRAW_RIM, true));
        	settings.setDrawScale(defPrefs.getBoolean(GP_DRAW_SCALE,true));
        	settings.setDrawScaleText(defPrefs.getBoolean(GP_DRAW_SCLAE_TEXT,true));
        	settings.setDrawTitle(defPrefs.getBoolean(GP_DRAW_TITLE,true));
        	
        	
        	// The new serialized string replaces the old entry for the same id; commit writes
        	// synchronously before the activity closes.
        	SharedPreferences.Editor editor = gPrefs.edit();
        	editor.putString(key,ObjectSerializer.serialize(settings));
    		Log.i("EVS","Saving gauge prefs");
    		editor.commit();
        	
        } catch (Exception ex) {
        	Log.e("EVS","GaugePreferences error serializing - "+ex.getMessage(),ex);

        }
        
        // Callers can tell a completed edit (100) from a failed load (RESULT_CANCELED, which is
        // 0).
        setResult(100);
		super.finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("EVS","stop");
	}
	
	
	/**
	 * Every field that finish reads back is written here, overwriting whatever an earlier gauge
	 * left in the default preferences, so the screen opens showing this gauge's values. Any
	 * exception, for example from a null settings argument, is logged rather than thrown.
	 */
	public static void storeTempGaugeSettingsToPreferences(Context ctx, GaugeSettings settings) {
		try {
			SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor editor = defPrefs.edit();
			
			editor.putInt(GP_MIN_VALUE, settings.getMinDataValue());
			editor.putInt(GP_MAX_VALUE, settings.getMaxDataValue());
			editor.putInt(GP_NUMBER_OF_LABELS, settings.getNumberOfLabels());
			editor.putInt(GP_SWEEP_ANGLE, settings.getNeedleSweepAngle());
			editor.putString(GP_GAUGE_LABEL, settings.getLabel());
			editor.putBoolean(GP_CLOCKWISEE, settings.getRotateClockwise());
			editor.putString(GP_BACKGROUND_IMG, settings.getImageNameBackground());
			editor.putInt(GP_BACKGROUND_COLOR, settings.getBackgroundColor());
			editor.putInt(GP_SCALE_COLOR, settings.getScaleColor());
			editor.putInt(GP_RIM_COLOR, settings.getRimColor());
			editor.putInt(GP_TEXT_COLOR, settings.getTextColor());
			editor.putInt(GP_HAND_COLOR, settings.getHandColor());
			editor.putInt(GP_HANDSHADOW_COLOR, settings.getHandShadowColor());
			editor.putInt(GP_HANDSCREW_COLOR, settings.getHandScrewColor());
			editor.putInt(GP_WARNING_COLOR, settings.getWarningColor());
			editor.putInt(GP_WARNING_VALUE, settings.getWarningDataValue());
			editor.putBoolean(GP_SHORT_NEEDLE, settings.isDrawShortNeedle());
			editor.putBoolean(GP_DRAW_RIM, settings.isDrawRim());
			editor.putBoolean(GP_DRAW_TITLE, settings.isDrawTitle());
			editor.putBoolean(GP_DRAW_SCALE, settings.isDrawScale());
			editor.putBoolean(GP_DRAW_SCLAE_TEXT, settings.isDrawScaleText());
			
			// The single commit comes after all the puts, so if a getter throws partway through,
			// none of the values are persisted.
			editor.commit();
	        

		} catch (Exception ex) {
			Log.e("EVS","Problem storing gauge settings temporarily into shared prefrences due to "+ex.getMessage(),ex);
		}
	}


}
