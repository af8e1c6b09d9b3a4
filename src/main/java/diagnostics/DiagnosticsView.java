/*
 * Builds a diagnostics panel view that sends typed commands to a selected data-source Channel,
 * shows that channel's data and connection events in a scrolling console, and can dump the device
 * log into the same console. createView inflates the layout, wires the controls and writes version
 * info. Picking a combo entry either attaches this object as the chosen channel's diagnostics
 * listener or starts a CollectLogTask. Channel data and each log line both arrive through onData,
 * which posts the append to DashDisplay's handler. stop() detaches the channel and cancels any log
 * task.
 */
package diagnostics;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import selririo.android.C;
import selririo.android.DashDisplay;
import selririo.android.DataSourceManager;
import selririo.android.R;
import selririo.android.sensor.GaugeDataSource;
import selririo.android.transport.Channel;
import selririo.android.transport.ConnectionListener;
import selririo.android.transport.DataListener;
import selririo.android.transport.Packet;
import selririo.android.widget.ComboBox;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class  DiagnosticsView implements DataListener, ConnectionListener  {

    EditText  editCommand;
    TextView  textConsole;
    ScrollView textScroll;
    Button    sendCommand;
    Button    emailButton;
    boolean   CR, LF, HEX;
    /**
     * The channel this view currently listens to; it is replaced on each combo selection after the
     * old one's listener is removed.
     */
    Channel   channel;
    View      view;
    /**
     * The one log dump this view may run; a new Debug Log selection cancels the previous task
     * first.
     */
    CollectLogTask collectLogTask;
    
    /**
     * Used only by CollectLogTask.onPostExecute to trim the collected text to its last 100000
     * characters.
     */
    final int MAX_LOG_MESSAGE_LENGTH = 100000;
    /**
     * Extra combo entry, added after the data sources, that starts a log dump instead of selecting
     * a channel.
     */
    private static final String DEBUG_LOG = "Debug Log";

	public View createView() {
        // Inflated without a parent, so the caller has to attach the returned view itself.
        LayoutInflater mInflater = (LayoutInflater) DashDisplay.CONTEXT.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        view = mInflater.inflate(R.layout.diagnostics, null);
        
        textScroll = (ScrollView) view.findViewById(R.id.textScroll);
        editCommand = (EditText) view.findViewById(R.id.editTextCommand);
        textConsole = (TextView) view.findViewById(R.id.textViewConsole);
        
        // setup the button for sending commands
        sendCommand = (Button) view.findViewById(R.id.commandButton);
        sendCommand.setClickable(true);
        sendCommand.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				sendCommand();
			}
        });     
        
     // setup the button for emailing the console contents
        emailButton = (Button) view.findViewById(R.id.emailButton);
        emailButton.setClickable(true);
        // Starts disabled; onData enables it once the console has shown received text.
        emailButton.setEnabled(false);
        emailButton.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				emailDiagnosticsPanel();
			}
        });     
        
        
        final CheckBox cbCR = (CheckBox) view.findViewById(R.id.checkBoxCR);
        final CheckBox cbLF = (CheckBox) view.findViewById(R.id.checkBoxLF);
        final CheckBox cbHEX = (CheckBox) view.findViewById(R.id.checkBoxHEX);
        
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
        
        ComboBox combo = (ComboBox) view.findViewById(R.id.comboBoxDataSources);
        
        Collection<GaugeDataSource> sources = DataSourceManager.getInstance().getSources();
        final List<String> sourceNames = new ArrayList<String>();
        
        for (GaugeDataSource gds : sources) {
        	sourceNames.add(gds.getDisplayName());
        }
        
        // Need to add debug log to the list
        sourceNames.add(DEBUG_LOG);
        
        combo.setSuggestionSource(sourceNames);
        
        combo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The position is looked up in sourceNames, the same list passed to the combo box,
				// so the Debug Log entry is compared by name.
				String dataSourceName = sourceNames.get(position);
				
				// Check if dataSourceName is EVS debug log
				if (DEBUG_LOG.equals(dataSourceName)) {
					// Cancel running AsyncTask
					if (collectLogTask != null) {
						// cancel(true) makes the running task's read loop stop at its next
						// isCancelled check.
						collectLogTask.cancel(true);
						collectLogTask = null;
					}
					
		            ArrayList<String> commandLine = new ArrayList<String>();
		            // These filter arguments are appended after "logcat -d" in
		            // CollectLogTask.doInBackground.
		            commandLine.add("AndroidRuntime:E EVS:V *:S");
		            collectLogTask = new CollectLogTask();
		            collectLogTask.execute(commandLine);
				} else {
					Log.d("EVS", "DiagnosticsView:changedDataSource - " + dataSourceName);
					// The old channel's listener is removed before switching, so only one channel
					// feeds this console. A name with no channel leaves channel null, and
					// sendCommand then reports that no data source is selected.
					if (channel != null) {
						channel.removeDiagnosticsListener();						
					}
					channel = DataSourceManager.getInstance().getChannelForDataSource(dataSourceName);
					if (channel != null) {
						Log.d("EVS", "DiagnosticsView:changedDataSource - attaching to channel");
						channel.attachDiagnosticsListener(DiagnosticsView.this);
					}
				}
			}
        	
        });
        
        // Add the Android version info to the top of the diagnostics screen
        textConsole.append("Android version " + getVersionNumber(DashDisplay.CONTEXT) + C.LINE_SEPARATOR);
        
        // Add the kernel version info
        textConsole.append("Kernel version " + getFormattedKernelVersion() + C.LINE_SEPARATOR);
        
        return view;
    }
    
    /**
     * Removes this listener from the current channel and cancels any running log task, whose read
     * loop then stops at its next line.
     */
    public void stop() {
    	if (channel != null) {
    		channel.removeDiagnosticsListener();
    		channel = null;
    		view = null;
    	}
    	
    	if (collectLogTask != null) {
    		collectLogTask.cancel(true);
    	}
    }

	@Override
	public void onData(final byte[] data) {
		if (data != null) {
			// Also called from CollectLogTask's background thread, so the UI work is posted to the
			// handler. The text is taken now: a channel reuses its buffer for the next read.
			final String text = new String(data);
			DashDisplay.CONTEXT.getHandler().post(new Runnable() {
				public void run() {
					textConsole.append(text+C.LINE_SEPARATOR);
					// Scrolling after each append keeps the newest line in view.
					textScroll.fullScroll(ScrollView.FOCUS_DOWN);
					emailButton.setEnabled(true);
				}
			});
		}
	}
	
	/**
	 * With only LF set, "ver" is sent as "ver\n"; with HEX also set it is sent as
	 * "007600650072000a". The echo line shows the text before CR, LF or HEX are applied.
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
     * Every char becomes four lowercase hex digits: 'Z' (0x5a) gives "005a" and a tab (0x09) gives
     * "0009".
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
	public void createTestPacket(Packet p) {}
	
	@Override
	public void onData(Location l) {}

	@Override
	public void onConnected() {
		 // Status lines are wrapped in braces so they stand apart from received data in the
		 // console.
		 DashDisplay.CONTEXT.getHandler().post(new Runnable() {
			public void run() {
				textConsole.append("{Connected}\n");
			}
		});
	}

	@Override
	public void onConnecting(final int satellites) {
		DashDisplay.CONTEXT.getHandler().post(new Runnable() {
			public void run() {
				if (satellites > 0) {
					textConsole.append("{Connecting...("+satellites+" satellites)}\n");
				} else {
					textConsole.append("{Connecting...}\n");
				}
			}
		});

	}

	@Override
	public void onDisconnected() {
		DashDisplay.CONTEXT.getHandler().post(new Runnable() {
			public void run() {
				textConsole.append("{Disconnected}\n");
			}
		});

	}

	@Override
	public void onListening() {
		DashDisplay.CONTEXT.getHandler().post(new Runnable() {
			public void run() {
				textConsole.append("{Listening for Connections}\n");
			}
		});

	}

	@Override
	public void onHeartbeat() {}

	@Override
	public void onStatusChange(int statusType, int status) {}
	
	/**
	 * Email the contents of the Diagnostics Panel
	 */
    private void emailDiagnosticsPanel() {
    	// Sends the whole console text, including the version lines and any log output, as a
    	// plain-text extra; the chooser lets the user pick the sending app.
    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
    	emailIntent.setType("text/plain");
    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
    	        new String[] { "evs-debug@mail.example" });
    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "EVS Debug");
    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
    	        textConsole.getText());
    	DashDisplay.CONTEXT.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }
	
	/**
     * Get the Android version information.
     * @param context The application context.
     * @return The Android SDK level, manufacturer and model.
     */
	private static String getVersionNumber(Context context) {
    	// Built only from Build constants: the SDK level, then manufacturer and model.
    	String versionName = String.format("Android SDK %d, %s %s", Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL);
    	Log.d("EVS", "Got Android Version " + versionName);
    	return versionName;
    }
	
	/**
	 * <p>Returns formatted kernel version</p>
	 */
    private String getFormattedKernelVersion() {
        String procVersionStr;

        try {
            // Only the first line of /proc/version is read and parsed.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
            try {
                procVersionStr = reader.readLine();
            } finally {
                reader.close();
            }

            // The whole line must match. Group 2 keeps user@host but drops everything in the host
            // from its first dot up to the closing parenthesis.
            final String PROC_VERSION_REGEX =
                "\\w+\\s+" /* ignore: Linux */ +
                "\\w+\\s+" /* ignore: version */ +
                "([^\\s]+)\\s+" /* group 1: 2.6.22-omap1 */ +
                "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" /* group 2: (xxxxxx@xxxxx.constant) */ +
                "\\([^)]+\\)\\s+" /* ignore: (gcc ..) */ +
                "([^\\s]+)\\s+" /* group 3: #26 */ +
                "(?:PREEMPT\\s+)?" /* ignore: PREEMPT (optional) */ +
                "(.+)"; /* group 4: date */

            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            Matcher m = p.matcher(procVersionStr);

            if (!m.matches()) {
                Log.e("EVS", "Regex did not match on /proc/version: " + procVersionStr);
                return "Unavailable";
            } else if (m.groupCount() < 4) {
                Log.e("EVS", "Regex match on /proc/version only returned " + m.groupCount()
                        + " groups");
                return "Unavailable";
            } else {
                // The result has three lines: the release, then the builder and build number, then
                // the rest of the line.
                return (new StringBuilder(m.group(1)).append("\n"). //$NON-NLS-1$
                        append(m.group(2)).append(" ").append(m.group(3)).append("\n")
                        .append(m.group(4))).toString();
            }
        } catch (IOException e) {
            Log.e("EVS", "IO Exception when getting kernel version for Device Info screen",
                    e);

            // A read failure yields "Unavailable" instead of an exception, the same as a line that
            // does not match.
            return "Unavailable";
        }
    }

    private class CollectLogTask extends AsyncTask<ArrayList<String>, Void, StringBuilder> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected StringBuilder doInBackground(ArrayList<String>... logcatFilterCommands) {
            BufferedReader bufferedReader = null;
            Process process = null;
            StringBuilder log = new StringBuilder();
            try {
                Log.d("EVS", "Starting background task");
                ArrayList<String> commandLine = new ArrayList<String>();
                commandLine.add("logcat");
                commandLine.add("-d"); // Logs the current log and exits

                ArrayList<String> logcatFilterCommandsList = null;

                if ((logcatFilterCommands != null) && (logcatFilterCommands.length > 0)) {
                    logcatFilterCommandsList = logcatFilterCommands[0];
                }

                // Add the filter parameters to the logcat command
                if (logcatFilterCommandsList != null)
                    commandLine.addAll(logcatFilterCommandsList);

                Log.d("EVS", "Execute logcat");
                process = Runtime.getRuntime().exec(
                        commandLine.toArray(new String[] {}));

                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String line;
                while (!isCancelled() && (line = bufferedReader.readLine()) != null) {
                    // Each line is pushed to the console as it is read, so output appears before
                    // the task finishes. A cancelled dump stops at the next line.
                    onData(line.getBytes());
                    log.append(line);
                    log.append(C.LINE_SEPARATOR);
                }
            } catch (IOException ioex) {
                Log.e("EVS", "CollectLogTask.doInBackground failed", ioex);
                // The text gathered before the failure is still returned.
                return log;
            } finally {
                // The reader is closed and the process destroyed on every path, including
                // cancellation and IOException, so the child process does not outlive the task.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                    }
                }
                if (process != null) {
                    process.destroy();
                }
            }

            return log;
        }

        @Override
        protected void onPostExecute(StringBuilder log) {
            if (log != null) {
                Log.d("EVS", "Ending background task - onPostExecute");
                // Need to limit size of message to just the last 100k characters
                int totalLength = log.length();
                int offset = Math.max(totalLength - MAX_LOG_MESSAGE_LENGTH, 0);
                if (offset > 0) {
                    log.delete(0, offset);
                }
            }
        }
    }
}
