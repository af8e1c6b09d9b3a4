package selririo.android;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import selririo.android.test.ShadowLegacyGpsLocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part of starting the app here (README): Robolectric starts EvSpeedoFreeApplication and
 * DashDisplay, runs the main looper for -Dseconds (20) so the sources and the watchdog run, then
 * writes a picture of the window to target/dashboard.png. Not a test: run it with -Dtest=LaunchApp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLegacyGpsLocationManager.class, qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void run() throws Exception {
	DashDisplay activity = Robolectric.buildActivity(DashDisplay.class).setup().get();
	long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 20);
	while (System.currentTimeMillis() < end) {
	    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
	    Thread.sleep(100);
	}
	View window = activity.getWindow().getDecorView();
	window.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
		View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
	window.layout(0, 0, 800, 480);
	Bitmap picture = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
	window.draw(new Canvas(picture));
	FileOutputStream out = new FileOutputStream(new File("target", "dashboard.png"));
	picture.compress(Bitmap.CompressFormat.PNG, 100, out);
	out.close();
    }
}
