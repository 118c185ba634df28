// The start command (Maven profile "start": mvn -B -Pstart test): launches the app the way a user does,
// with Robolectric as the host. The phone (Phone) with its radio (Radio) and the local servers stand in
// for the device and the network; the user's part is one tap on the disclaimer's accept, the host's part
// is starting and binding the services (Host). It lets the engine run, moves the phone's clock two minutes on
// so that the engine's bandwidth alarm comes due and its measurement runs, prints the app's log lines and
// writes a screenshot of the main screen (system property babelten.screenshot, default
// target/main-screen.png), then opens the other screens through the app's menu and action bar and
// writes one of each beside it (settings, friend-networks, info, map, location-details, location-list).
package local.host;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Set;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import biz.dradalor.babelten.DradalorLocationListViewActivity;
import biz.dradalor.babelten.MainActivity;
import biz.dradalor.babelten.R;
import com.dradalor.babelten.MainService;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.markupartist.android.widget.ActionBar;

import local.servers.Servers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** The tags the app logs under. */
	private static final Set<String> APP_TAGS = Set.of("babelten-engine", "dradalor", "dradalor-login", "wifinet", "ConnectivityResponse");
	private static final Duration ENGINE_RUN = Duration.ofSeconds(25);

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Phone.setUp(app);
		Servers.start();

		// the first run imports the bundled locations, then the user accepts the disclaimer
		MainActivity activity = MainScreen.open().get();

		Host.startMainService(app);
		Host.runFor(ENGINE_RUN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		Host.runUntil(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("BandwidthEvaluationBroadcastReceiver ---> WiFi[")));

		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (APP_TAGS.contains(item.tag))
				System.out.println(item.type + "/" + item.tag + ": " + item.msg);
		String[] status = MainService.getStatus();
		System.out.println("Main screen: Wi-Fi " + status[0] + " " + status[1] + ", cellular " + status[2] + " " + status[3]);

		File png = new File(System.getProperty("babelten.screenshot", "target/main-screen.png"));
		screenshot(activity.getWindow(), png);

		// the other screens, opened as the user opens them, beside the main screen's picture
		File dir = png.getParentFile();
		shadowOf(activity).clickMenuItem(R.id.menuSettings);
		screenshot(next(activity).getWindow(), new File(dir, "settings.png"));
		shadowOf(activity).clickMenuItem(R.id.menuWiFiNetworks);
		Host.runFor(Duration.ZERO);
		Dialog friends = ShadowDialog.getLatestDialog();
		screenshot(friends.getWindow(), new File(dir, "friend-networks.png"));
		friends.dismiss();
		shadowOf(activity).clickMenuItem(R.id.menuInfo);
		screenshot(next(activity).getWindow(), new File(dir, "info.png"));
		ActionBar bar = activity.findViewById(R.id.actionbar);
		((ViewGroup) bar.getChildAt(4)).getChildAt(0).performClick(); // the map
		Activity map = next(activity);
		MapView mapView = map.findViewById(R.id.mapview);
		Host.runUntil(() -> mapView.getOverlays().size() >= 2);
		screenshot(map.getWindow(), new File(dir, "map.png"));
		// a tap on the first location's marker
		Point at = mapView.getProjection().toPixels(((ItemizedOverlay) mapView.getOverlays().get(1)).getItem(0).getPoint(), null);
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, at.x, at.y, 0));
		Host.runFor(Duration.ZERO);
		screenshot(next(map).getWindow(), new File(dir, "location-details.png"));
		// nothing in the app leads to the location list: started on its own
		Activity list = Robolectric.buildActivity(DradalorLocationListViewActivity.class).setup().get();
		screenshot(list.getWindow(), new File(dir, "location-list.png"));
	}

	/** The activity the last one started, as the host starts it. */
	private static Activity next(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity started = Robolectric.buildActivity(type, intent).setup().get();
		Host.runFor(Duration.ZERO);
		return started;
	}

	private static void screenshot(Window window, File png) throws IOException {
		View view = window.getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
