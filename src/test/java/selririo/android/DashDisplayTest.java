/*
 * Exercises DashDisplay in Robolectric through its menus, touch events and preference screens. The
 * tests check the effects on GaugeManager, DataSourceManager, the saved gauge preferences and the
 * views CoreApplication holds. Each test starts the activity with start, adds gauges with add,
 * which clicks an options menu item and picks out the gauge it made, and reads stored settings
 * back with saved. touch and drag build synthetic MotionEvents for swipes and gauge moves.
 * TestState.reset runs before every test and again when a test restarts the app, because the
 * managers are singletons reached through getInstance.
 */
package selririo.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selririo.android.sensor.RecordingGaugeListener.await;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import diagnostics.DiagnosticsActivity;

import selririo.android.sensor.GaugeDataSource;
import selririo.android.test.ShadowLegacyGpsLocationManager;
import selririo.android.transport.Channel;
import selririo.android.transport.bluetooth.RecordingBluetoothShadows;
import selririo.android.util.ObjectSerializer;
import selririo.android.widget.StatusIcon;
import selririo.android.widget.ViewFlipperFxt;
import selririo.android.widget.gauge.AbstractGauge;
import selririo.android.widget.gauge.DialGauge;
import selririo.android.widget.gauge.GaugePreferences;
import selririo.android.widget.gauge.GaugeSettings;

import gps.GpsGaugeType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowLegacyGpsLocationManager.class, RecordingBluetoothShadows.Device.class })
public class DashDisplayTest {
    /** The options menu numbers its add-gauge items from 100, GPS's first, in GpsGaugeType order. */
    private static final int ADD_GPS_KPH = 100 + GpsGaugeType.SPEED_KPH.ordinal();
    // Item ids come from ordinals, so reordering GpsGaugeType changes which item these click.
    private static final int ADD_GPS_MAP = 100 + GpsGaugeType.MAP.ordinal();
    /** Gauge menu items: bigger, remove, settings. */
    private static final int GAUGE_BIGGER = 11, GAUGE_REMOVE = 13, GAUGE_SETTINGS = 14;

    @Before
    public void setUp() {
	TestState.reset();
    }

    private static DashDisplay start() {
	// setup takes the activity through create, start, resume and becoming visible, so its views
	// exist before the test touches them.
	return Robolectric.buildActivity(DashDisplay.class).setup().get();
    }

    private static AbstractGauge add(DashDisplay activity, int item) {
	activity.openOptionsMenu();
	shadowOf(activity).clickMenuItem(item);
	// Picks the gauge the click made. The first gauge seen starts as the pick, and any later gauge
	// not yet saved in GaugePrefs replaces it. When every gauge is saved, the first one in
	// iteration order is returned.
	AbstractGauge newest = null;
	for (AbstractGauge g : GaugeManager.getInstance().getAllGauges()) {
	    if (!CoreApplication.GaugePrefs.contains(g.getSettings().getId()) || newest == null) {
		newest = g;
	    }
	}
	return newest;
    }

    private static GaugeSettings saved(String id) throws Exception {
	// Gauge settings are stored as a serialized string under the gauge's id.
	return (GaugeSettings) ObjectSerializer.deserialize(CoreApplication.GaugePrefs.getString(id, null));
    }

    private static void touch(View v, int action, float x, float y, long time) {
	// Down time is 0 for every event and no modifier keys are set; only the event time orders a
	// gesture.
	v.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    private static void drag(View v, float fromX, float toX, float fromY, float toY) {
	long t = SystemClock.uptimeMillis();
	touch(v, MotionEvent.ACTION_DOWN, fromX, fromY, t);
	// Five equal steps 10 ms apart: a drag from x 400 to 50 passes 330, 260, 190, 120 and 50, and
	// the up follows at 60 ms.
	for (int i = 1; i <= 5; i++) {
	    touch(v, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, fromY + (toY - fromY) * i / 5, t + i * 10);
	}
	touch(v, MotionEvent.ACTION_UP, toX, toY, t + 60);
    }

    @Test
    public void startShowsThePagesLogoAndBannerAndASwipeFlipsThePage() {
	DashDisplay activity = start();
	shadowOf(getMainLooper()).idle();
	CoreApplication app = CoreApplication.getInstance();
	ViewFlipperFxt dashboard = app.getDashboardView();
	assertSame(activity.getWindow().getDecorView(), dashboard.getRootView());
	// Three pages, with the centre one shown at start.
	assertEquals(3, dashboard.getChildCount());
	assertEquals(1, dashboard.getDisplayedChild());
	// two dots on each page; the centre page also holds the floating layer with logo and banner
	assertEquals(2, app.getLayout(0).getChildCount());
	assertEquals(3, app.getLayout(1).getChildCount());
	assertEquals(2, app.getLayout(2).getChildCount());
	assertNotNull(app.getSelririoLabel().getDrawable());
	assertEquals(View.VISIBLE, app.getAdView().getVisibility());
	assertEquals(activity.getText(R.string.HIDE_BANNER), app.getAdLabel().getText());

	// Clicking the banner hides both the banner and its label.
	app.getAdView().performClick();
	assertEquals(View.GONE, app.getAdView().getVisibility());
	assertEquals(View.GONE, app.getAdLabel().getVisibility());

	// A leftward swipe moves to the right-hand page, and the rightward swipe after it comes back
	// to the centre.
	drag(dashboard, 400, 50, 100, 100);
	assertEquals(2, dashboard.getDisplayedChild());
	assertEquals(2, app.getCurrentPageIdx());
	drag(dashboard, 50, 400, 100, 100);
	assertEquals(1, app.getCurrentPageIdx());
    }

    @Test
    public void addingAGpsDialShowsItRunsItsSourceAndSavesIt() throws Exception {
	DashDisplay activity = start();
	AbstractGauge gauge = add(activity, ADD_GPS_KPH);
	assertTrue(gauge instanceof DialGauge);
	assertSame(CoreApplication.getInstance().getCurrentLayout(), gauge.getParent());
	GaugeDataSource gps = DataSourceManager.getInstance().getDataSource("@gps");
	// The new dial holds one reference on the "@gps" source, which starts connecting and lists the
	// dial as a listener.
	assertEquals(1, gps.getReferenceCount());
	assertTrue(gps.getChannel().isConnecting());
	assertTrue(gps.getGaugeDataListeners().contains(gauge));
	assertEquals(GpsGaugeType.SPEED_KPH.getGaugeDefinition().getTitle(), saved(gauge.getSettings().getId()).getTitle());

	add(activity, ADD_GPS_MAP);
	// The second map request is refused with a toast, which leaves the speed dial and one map.
	add(activity, ADD_GPS_MAP);
	assertEquals(activity.getText(R.string.TOAST_ONLY_ONE_MAP_ALLOWED), ShadowToast.getTextOfLatestToast());
	assertEquals(2, GaugeManager.getInstance().getAllGauges().size());
    }

    @Test
    public void aDraggedGaugeKeepsItsPositionAndComesBackWhereItWas() throws Exception {
	DashDisplay activity = start();
	AbstractGauge gauge = add(activity, ADD_GPS_KPH);
	String id = gauge.getSettings().getId();
	View dial = gauge.getChildAt(0);
	// The touch moves 60 right and 120 down, so the dial, which starts at 0,0, ends at 60,120.
	drag(dial, 10, 70, 10, 130);
	assertEquals(activity.getText(R.string.TOAST_POSITION_SAVED), ShadowToast.getTextOfLatestToast());
	android.widget.AbsoluteLayout.LayoutParams params = (android.widget.AbsoluteLayout.LayoutParams) gauge.getLayoutParams();
	assertEquals(Arrays.asList(60, 120), Arrays.asList(params.x, params.y));
	// saved in landscape order: swapped in portrait
	GaugeSettings settings = saved(id);
	// A set comparison lets the check pass in either orientation.
	assertEquals(Set.of(60, 120), Set.of(settings.getPosX(), settings.getPosY()));
	int size = settings.getSize();

	// The app starts again: no gauges in memory, only those saved in "G".
	DataSourceManager.getInstance().stopAll();
	TestState.reset();
	CoreApplication.getInstance().setDashboardView(null);
	start();
	AbstractGauge restored = GaugeManager.getInstance().getAllGauges().iterator().next();
	assertEquals(id, restored.getSettings().getId());
	// The restored gauge lands on page 1, the centre page, with the dragged position and the size
	// saved before.
	assertSame(CoreApplication.getInstance().getLayout(1), restored.getParent());
	params = (android.widget.AbsoluteLayout.LayoutParams) restored.getLayoutParams();
	assertEquals(Arrays.asList(60, 120), Arrays.asList(params.x, params.y));
	assertEquals(size, restored.getSize());
    }

    @Test
    public void theGaugeMenuResizesEditsAndRemovesAGauge() throws Exception {
	DashDisplay activity = start();
	AbstractGauge gauge = add(activity, ADD_GPS_KPH);
	String id = gauge.getSettings().getId();
	assertTrue(gauge.showContextMenu());

	int size = gauge.getSize();
	activity.onContextItemSelected(new RoboMenuItem(GAUGE_BIGGER));
	// Bigger scales the size by five quarters with integer division: 200 becomes 250, 150 becomes
	// 187.
	assertEquals(size * 5 / 4, saved(id).getSize());

	activity.onContextItemSelected(new RoboMenuItem(GAUGE_SETTINGS));
	Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
	assertEquals(id, intent.getStringExtra("gaugeid"));
	// The label goes into the default preferences before the preference screen is built; the
	// result passed back then brings it to the gauge.
	PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(GaugePreferences.GP_GAUGE_LABEL, "Road").commit();
	GaugePreferences prefs = Robolectric.buildActivity(GaugePreferences.class, intent).setup().get();
	prefs.finish();
	// Hands the dashboard the preference screen's result code as if that screen had returned,
	// which applies the settings to the gauge.
	shadowOf(activity).receiveResult(intent, shadowOf(prefs).getResultCode(), null);
	assertEquals("Road", gauge.getSettings().getLabel());

	assertTrue(gauge.showContextMenu());
	activity.onContextItemSelected(new RoboMenuItem(GAUGE_REMOVE));
	// Removing detaches the view, forgets the gauge, deletes its saved settings and drops the
	// source's reference count to zero.
	assertNull(gauge.getParent());
	assertFalse(GaugeManager.getInstance().getAllGauges().contains(gauge));
	assertFalse(CoreApplication.GaugePrefs.contains(id));
	assertEquals(0, DataSourceManager.getInstance().getDataSource("@gps").getReferenceCount());
    }

    @Test
    public void theSettingsScreenOffersPairedDevicesAndEnabledConnections() {
	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	shadowOf(adapter).setEnabled(true);
	BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
	shadowOf(device).setName("Zilla link");
	// The bonded device must exist before the settings screen is built, since its entries are
	// expected to come from the paired list.
	shadowOf(adapter).setBondedDevices(Set.of(device));
	DashDisplay activity = start();
	PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("bth2_enabled", true)
		.putBoolean("udp1_enabled", true).putString("venue_search_url", "http://127.0.0.1:8080").commit();
	activity.openOptionsMenu();
	// Menu item 4 starts the settings screen, which the test then builds from the started intent.
	shadowOf(activity).clickMenuItem(4);
	Intent intent = shadowOf(activity).getNextStartedActivity();
	SpeedoPreferences settings = Robolectric.buildActivity(SpeedoPreferences.class, intent).setup().get();

	ListPreference bt1 = (ListPreference) settings.findPreference("bth1_address");
	// Each paired device is listed as its name and its address on two lines, and the address is
	// the stored value.
	assertEquals(Arrays.asList("Zilla link\n00:11:22:33:44:55"), Arrays.asList(bt1.getEntries()).stream().map(Object::toString).toList());
	assertEquals("00:11:22:33:44:55", bt1.getEntryValues()[0]);
	assertEquals("http://127.0.0.1:8080", settings.findPreference("venue_search_url").getSummary());

	// Opening the Zilla controller screen fills its connection list from enabled connections only,
	// so bth1 is absent.
	settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("ctrl_zil"));
	ListPreference connection = (ListPreference) settings.findPreference("zil_connection");
	assertEquals(Arrays.asList("Bluetooth Secondary", "Wifi UDP"), Arrays.asList(connection.getEntries()).stream().map(Object::toString).toList());
	assertEquals(Arrays.asList("bth2", "udp1"), Arrays.asList(connection.getEntryValues()).stream().map(Object::toString).toList());
    }

    @Test
    public void theDiagnosticsConsoleShowsASourcesDataAndSendsCommands() throws Exception {
	shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	RecordingBluetoothShadows.SOCKETS.clear();
	DashDisplay activity = start();
	PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("zil_enabled", true)
		.putString("zil_connection", "bth1").putString("bth1_address", "00:11:22:33:44:55").commit();
	// Adding a source for a Zilla gauge definition creates and starts the "@zil" source on bth1
	// without placing a gauge.
	DataSourceManager.getInstance().addSourceForGauge(new GaugeSettings(zilla.ZillaController.getGaugeDefinition(0), 1));
	Channel channel = DataSourceManager.getInstance().getDataSource("@zil").getChannel();
	assertTrue(await(() -> channel.isConnected()));
	// Index 0 holds because SOCKETS was cleared above and this source opened the only socket.
	BluetoothSocket socket = RecordingBluetoothShadows.SOCKETS.get(0);

	activity.openOptionsMenu();
	// Menu item 5 opens the diagnostics console.
	shadowOf(activity).clickMenuItem(5);
	assertNotNull(CoreApplication.getInstance().getDiagnosticsView());
	TextView console = activity.findViewById(R.id.textViewConsole);
	AutoCompleteTextView sources = (AutoCompleteTextView) ((android.view.ViewGroup) activity.findViewById(R.id.comboBoxDataSources)).getChildAt(0);
	// Choosing the entry second from the end of the source list attaches the console to the Zilla
	// source, so this position depends on that list's order.
	sources.getOnItemClickListener().onItemClick(null, null, sources.getAdapter().getCount() - 2, 0);
	shadowOf(socket).getInputStreamFeeder().write("Hello Zilla\r".getBytes());
	assertTrue(await(() -> console.getText().toString().contains("Hello Zilla")));

	((EditText) activity.findViewById(R.id.editTextCommand)).setText("AT");
	((CheckBox) activity.findViewById(R.id.checkBoxCR)).setChecked(true);
	((CheckBox) activity.findViewById(R.id.checkBoxHEX)).setChecked(true);
	activity.findViewById(R.id.commandButton).performClick();
	InputStream sent = shadowOf(socket).getOutputStreamSink();
	// With CR and HEX ticked, the socket must carry the given hex text for "AT" and its
	// terminator.
	assertTrue(RecordingBluetoothShadows.readUntil(sent, new StringBuilder(), "00410054000d").endsWith("00410054000d"));

	activity.findViewById(R.id.emailButton).performClick();
	// The email button starts a chooser, and the mail intent inside it under EXTRA_INTENT carries
	// the console text.
	Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Hello Zilla"));

	// Back closes the console and puts the dashboard back as the window content.
	activity.onBackPressed();
	assertNull(CoreApplication.getInstance().getDiagnosticsView());
	assertSame(activity.getWindow().getDecorView(), CoreApplication.getInstance().getDashboardView().getRootView());

	// the older console screen, left with no source picked
	Robolectric.buildActivity(DiagnosticsActivity.class).setup().pause();
    }

    @Test
    public void aStatusIconTellsItsSourcesStateAndCounts() {
	DashDisplay activity = start();
	// the new dial lies at 0,0, under the logo and the icon
	add(activity, ADD_GPS_KPH);
	shadowOf(getMainLooper()).idle();
	// The icon sits on the floating layer. Tapping its centre is expected to toast the source's
	// state, gauge count and data counters.
	StatusIcon icon = DataSourceManager.getInstance().getDataSource("@gps").getStatusIcon();
	assertSame(CoreApplication.getInstance().getFloatingLayout(), icon.getParent());
	int[] at = new int[2];
	icon.getLocationInWindow(at);
	long t = SystemClock.uptimeMillis();
	for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
	    // The events go through the activity in window coordinates rather than straight to the
	    // icon, so they must reach it through the layers that overlap it.
	    activity.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + icon.getWidth() / 2, at[1] + icon.getHeight() / 2, 0));
	}
	shadowOf(getMainLooper()).idle();
	assertEquals("GPS is CONNECTING.\nUsed by 1 gauge(s).\nData count received: 0 sent:0", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWatchdogRestartsDisconnectedSourcesAndPausesUnusedOnes() throws Exception {
	ActivityController<DashDisplay> controller = Robolectric.buildActivity(DashDisplay.class).setup();
	DashDisplay activity = controller.get();
	add(activity, ADD_GPS_KPH);
	DataSourceManager manager = DataSourceManager.getInstance();
	GaugeDataSource gps = manager.getDataSource("@gps");
	// Closing the channel and interrupting the watchdog's wait makes it check now; it is expected
	// to reconnect the source.
	gps.getChannel().close();
	manager.watchdogThread.interrupt();
	assertTrue(await(() -> !gps.getChannel().isDisconnected()));

	// Home: the activity pauses, its gauges are passivated and their source is queued
	controller.pause();
	// Moves lastMadeRedundant back by 11000. Once woken, the watchdog is then expected to empty
	// redundantSources, and the GPS location listeners go away.
	manager.lastMadeRedundant -= 11000;
	manager.watchdogThread.interrupt();
	LocationManager locations = (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
	assertTrue(await(() -> manager.redundantSources.isEmpty()));
	assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

	// Without an activity the watchdog ends by itself; coming back starts a new one.
	DashDisplay.CONTEXT = null;
	// With CONTEXT null, the interrupted watchdog is expected to end, and join waits up to five
	// seconds for it.
	Thread ended = manager.watchdogThread;
	ended.interrupt();
	ended.join(5000);
	// CONTEXT is restored before resume, which is expected to start a new watchdog thread.
	DashDisplay.CONTEXT = activity;
	controller.resume();
	assertTrue(manager.watchdogThread.isAlive());
    }
}
