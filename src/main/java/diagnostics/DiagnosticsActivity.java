/*
 * Deprecated console screen that lets a user type a command, send it over a Channel, and see
 * connection events and received bytes in a text console. onCreate wires the command button and
 * three check boxes whose flags CR, LF and HEX are read by sendCommand to shape the outgoing
 * string. The data-source combo box is filled with display names only. Each listener callback that
 * touches the console posts its append with runOnUiThread so the view is changed on the UI thread.
 * onPause detaches the diagnostics listener when a channel is set.
 */
package diagnostics;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import selririo.android.DataSourceManager;
import selririo.android.R;
import selririo.android.sensor.GaugeDataSource;
import selririo.android.transport.Channel;
import selririo.android.transport.ChannelType;
import selririo.android.transport.ConnectionListener;
import selririo.android.transport.DataListener;
import selririo.android.transport.Packet;
import selririo.android.widget.ComboBox;

import com.nullwire.trace.ExceptionHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Deprecated
public class DiagnosticsActivity extends Activity implements DataListener, ConnectionListener  {

    EditText  editCommand;
    TextView  textConsole;
    Button    sendCommand;
    /**
     * Each flag is set by its matching check box in onCreate and read by sendCommand at send time.
     * All start false, so nothing is appended or hex-encoded until a box is toggled.
     */
    boolean   CR, LF, HEX; 
    /**
     * Null until a data source is attached; sendCommand and onPause test it for null before using
     * it.
     */
    Channel   channel;
    /**
     * Compared in onConnected: only a Bluetooth channel has run() called there.
     */
    ChannelType   type;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this order
        // cannot be swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.diagnostics);
        
        // Registered before the views are wired, so failures in the rest of setup reach the
        // handler.
        ExceptionHandler.register(this, "http://errors.example/reporterror");
                
        // setup text area for commands
        editCommand = (EditText) findViewById(R.id.editTextCommand);
        
        // text console
        textConsole = (TextView) findViewById(R.id.textViewConsole);
        
        // setup the button for sending commands
        sendCommand = (Button) findViewById(R.id.commandButton);
        sendCommand.setClickable(true);
        sendCommand.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				sendCommand();
			}
        });     
        
        final CheckBox cbCR = (CheckBox) findViewById(R.id.checkBoxCR);
        final CheckBox cbLF = (CheckBox) findViewById(R.id.checkBoxLF);
        final CheckBox cbHEX = (CheckBox) findViewById(R.id.checkBoxHEX);
        
        // Each listener only copies the box's new checked state into its field; sendCommand reads
        // it on the next click.
        cbCR.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				CR = isChecked;
			}        	
        });
        
        cbLF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LF = isChecked;
			}        	
        });
        
        cbHEX.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				HEX = isChecked;
			}        	
        });
        
        // Only display names are given to the combo box; no item listener is set here, so picking
        // an entry does not attach a channel in this activity.
        ComboBox combo = (ComboBox)findViewById(R.id.comboBoxDataSources);
        
        Collection<GaugeDataSource> sources = DataSourceManager.getInstance().getSources();
        List<String> sourceNames = new ArrayList<String>();
        
        for (GaugeDataSource gds : sources) {
        	sourceNames.add(gds.getDisplayName());
        }
        
        combo.setSuggestionSource(sourceNames);
        
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	
    }

    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    @Override
    protected void onPause() {
    	// Detaching here stops the channel from delivering data to this activity while it is
    	// paused.
    	if (channel != null)
    		channel.removeDiagnosticsListener();
    	super.onPause();
    }
    
    
    /**
     * The typed text is echoed to the console before CR, LF or HEX are applied, so even a send
     * with no channel shows up. With CR and LF set, "AT" becomes "AT\r\n"; with HEX also set it is
     * sent as "00410054000d000a". Any exception from sendString is shown by its message instead of
     * leaving the click handler.
     */
    private void sendCommand() {
		StringBuilder cmd =new StringBuilder(editCommand.getText().toString());
		textConsole.append("> "+cmd.toString()+"\n");
		if (channel == null) {
			textConsole.append("No data source selected\n");
			return;
		}
		
		try {
			
			if (CR)
				cmd.append('\r');
			if (LF)
				cmd.append('\n');
			
			if (HEX)
				channel.sendString(toHex(cmd.toString()));
			else
				channel.sendString(cmd.toString());

		} catch (Exception e) {
			textConsole.append(e.getMessage()+"\n");
			e.printStackTrace();
		} 
	}
    
    

    /**
     * Encodes each UTF-16 char as exactly four lowercase hex digits by left-padding
     * Integer.toHexString: 0x0d gets "000" to give "000d", 0x41 gets "00" to give "0041", 0x1a3
     * gets "0" to give "01a3", and 0x20ac needs none. An empty string yields an empty result.
     */
    private String toHex(String str) {
		StringBuffer hex = new StringBuffer();
		
		char[] raw = str.toCharArray();
		
		for (int i = 0; i < raw.length; i++) {
			if (raw[i] <= 0x000f) {
				hex.append("000");
			} else if (raw[i] <= 0x00ff) { 
				hex.append("00");
			} else if (raw[i] <= 0x0fff) { 
				hex.append("0");
			}
			
			hex.append(Integer.toHexString(raw[i]));
		}
		
		return hex.toString();
		
	}

	@Override
	public void onData(final byte[] data) {
		if (data != null) {
			Log.d("EVS", "onData " + data.length + "bytes");
			
			runOnUiThread(new Runnable() {
				public void run() {
					textConsole.append(new String(data)+"\n");
				}
			});
		}
	}
	
	@Override
	public void onData(Location l) {
		
	}

	@Override
	public void onConnected() {
		 // Only when type is BLUETOOTH is channel.run() called, and that call finishes before the
		 // "Connected" line is posted.
		 if (type == ChannelType.BLUETOOTH)
			 channel.run();
		 
		 runOnUiThread(new Runnable() {
			public void run() {
				textConsole.append("Connected\n\n> ");
			}
		});
	}

	@Override
	public void onConnecting(final int satellites) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A positive satellite count is shown in the message; zero or a negative count
				// prints the plain text.
				if (satellites > 0) {
					textConsole.append("Connecting...("+satellites+" satellites)\n");
				} else {
					textConsole.append("Connecting...\n");
				}
			}
		});

	}

	@Override
	public void onDisconnected() {
		runOnUiThread(new Runnable() {
			public void run() {
				textConsole.append("Disconnected\n");
			}
		});

	}

	@Override
	public void onListening() {
		runOnUiThread(new Runnable() {
			public void run() {
				textConsole.append("Listening for Connections\n");
			}
		});

	}

	@Override
	public void onHeartbeat() {

	}

	@Override
	public void onStatusChange(int statusType, int status) {

	}

	@Override
	public void createTestPacket(Packet p) {

	}

}
