/*
 * Builds the settings screen from the preferences XML, fills both Bluetooth device pickers with
 * the phone's bonded devices, shows stored text values as summaries, and narrows each connection
 * list to the links that are switched on. onCreate fills the pickers once; onResume rereads every
 * stored key each time the screen comes back; onPreferenceTreeClick rebuilds a connection list
 * whenever an item whose key starts with "ctrl" is clicked. The enable-key constants are shared by
 * the click handler and getConnectionDisplayName, which both rely on each key's first four
 * characters.
 */
package selririo.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.Set;

public class SpeedoPreferences extends PreferenceActivity
{
    private static final String BT1_LIST_KEY = "bth1_address";
    private static final String BT2_LIST_KEY = "bth2_address";
    private static final String UDP1_ENABLED_KEY = "udp1_enabled";
    private static final String BT1_ENABLED_KEY = "bth1_enabled";
    private static final String BT2_ENABLED_KEY = "bth2_enabled";


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        ArrayList<CharSequence> pairedDeviceStrings = new ArrayList<CharSequence>();
        ArrayList<CharSequence> vals = new ArrayList<CharSequence>();
        ListPreference listPref1 = (ListPreference)getPreferenceScreen().findPreference(BT1_LIST_KEY);
        ListPreference listPref2 = (ListPreference)getPreferenceScreen().findPreference(BT2_LIST_KEY);

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, both enable boxes are disabled and both pickers get empty arrays, so
        // they offer no entries instead of keeping whatever the XML supplied.
        if (mBluetoothAdapter == null) 
        {
          // Device does not support Bluetooth
               CheckBoxPreference btPref1=(CheckBoxPreference)getPreferenceScreen().findPreference(BT1_ENABLED_KEY);
               btPref1.setEnabled(false);
               btPref1.setSummary("Bluetooth is not supported or turned off");
               CheckBoxPreference btPref2=(CheckBoxPreference)getPreferenceScreen().findPreference(BT2_ENABLED_KEY);
               btPref2.setEnabled(false);
               btPref2.setSummary("Bluetooth is not supported or turned off");
               listPref1.setEntries(pairedDeviceStrings.toArray(new CharSequence[0]));
               listPref1.setEntryValues(vals.toArray(new CharSequence[0]));
               listPref2.setEntries(pairedDeviceStrings.toArray(new CharSequence[0]));
               listPref2.setEntryValues(vals.toArray(new CharSequence[0]));
        }
        else
        {
        	// Entries show the name and the address on two lines, but each value holds only the
        	// address, so the stored choice is the address. Both lists share the same arrays, so
        	// entry i and value i always describe the same device.
        	Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        	// If there are paired devices
        	if (pairedDevices.size() > 0) {
        	    // Loop through paired devices
        	    for (BluetoothDevice device : pairedDevices) {
        	        // Add the name and address as entry, the address as value
        		        
        	        	pairedDeviceStrings.add(device.getName() + "\n" + device.getAddress());
        		        vals.add(device.getAddress());
        	    }
        	}
              listPref1.setEntries(pairedDeviceStrings.toArray(new CharSequence[0]));
              listPref1.setEntryValues(vals.toArray(new CharSequence[0]));
              listPref2.setEntries(pairedDeviceStrings.toArray(new CharSequence[0]));
              listPref2.setEntryValues(vals.toArray(new CharSequence[0]));
        }
    	
    }

    /**
     * Matches on the prefix only, so "udp1_enabled" gives "Wifi UDP". A key that matches no prefix
     * comes back with "??" in front, which makes an unknown connection visible in the list.
     */
    private String getConnectionDisplayName(String key) {
		if(key.startsWith("bth1"))
			return "Bluetooth Primary";
		if(key.startsWith("bth2"))
			return "Bluetooth Secondary";
		if(key.startsWith("udp1"))
			return "Wifi UDP";
		
		return "??" + key;
		
	}

	@Override
    protected void onResume()
    {
        // Show the stored values of text preferences as their summaries
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Walks every stored key, not just the keys on this screen, so findPreference may return
        // null and those keys are skipped. A missing or empty value leaves the summary from the
        // XML in place.
        Set<String> keys = prefs.getAll().keySet();
        for(String key: keys)
        {
            Preference prefEd = getPreferenceScreen().findPreference(key);
            if(null != prefEd)
            {
                if( prefEd instanceof EditTextPreference)
                {
                    String val = prefs.getString(key, null);
                    if(null != val && val.length() > 0)
                    {
                        prefEd.setSummary(val);
                    }
                }
            }
        }
        super.onResume();
    }

    @Override
    public boolean onPreferenceTreeClick (PreferenceScreen preferenceScreen, Preference preference)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String prefKey = preference.getKey();
        if( null != prefKey && prefKey.startsWith("ctrl"))
        {
            // Offer only the connections that are enabled
            ListPreference connectionList = (ListPreference)getPreferenceScreen().findPreference(prefKey.substring(5) + "_connection");
        	String[] conKeys = {BT1_ENABLED_KEY,BT2_ENABLED_KEY,UDP1_ENABLED_KEY};
        	ArrayList<CharSequence> conNames = new ArrayList<CharSequence>();
        	ArrayList<CharSequence> values = new ArrayList<CharSequence>();
        	for(String conKey:conKeys)
        	{
        		// Checks the enable keys in a fixed order, so the offered order is always primary
        		// Bluetooth, secondary Bluetooth, then UDP. If none are enabled, the list ends up
        		// empty.
        		if( prefs.getBoolean(conKey, false))
        		{
               	conNames.add(getConnectionDisplayName(conKey));
               	// The stored value is the four-character prefix, for example "bth2_enabled"
               	// becomes "bth2".
               	values.add(conKey.substring(0, 4));
        		}
        	}
            connectionList.setEntries(conNames.toArray(new CharSequence[0]));
            connectionList.setEntryValues(values.toArray(new CharSequence[0]));
        	return true;
        }
        // Clicks on other items also report as handled.
        return true;
    }
}
