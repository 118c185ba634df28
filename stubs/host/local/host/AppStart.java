// The start command (Maven profile "start": mvn -B -Pstart test): launches the app the way a user does,
// with Robolectric as the host. The phone (Phone) with its radio (Radio) and the local servers stand in
// for the device and the network; the user's part is one tap on the disclaimer's accept, the host's part
// is starting and binding the services (Host). It lets the engine run, prints the app's log lines and
// writes a screenshot of the main screen (system property babelten.screenshot, default
// target/main-screen.png).
package local.host;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Set;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import biz.dradalor.babelten.MainActivity;
import biz.dradalor.babelten.R;
import com.dradalor.babelten.MainService;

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

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the first run imports the bundled locations, then asks for the disclaimer
		AlertDialog disclaimer = null;
		for (int i = 0; i < 600 && disclaimer == null; i++) {
			Host.runFor(Duration.ofMillis(50));
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			if (shown != null && shown.isShowing() && app.getString(R.string.disclaimer_title).contentEquals(shadowOf(shown).getTitle()))
				disclaimer = shown;
		}
		if (disclaimer == null)
			throw new IllegalStateException("no disclaimer after the first-run import");
		disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.runFor(Duration.ZERO);

		Host.startMainService(app);
		Host.runFor(ENGINE_RUN);

		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (APP_TAGS.contains(item.tag))
				System.out.println(item.type + "/" + item.tag + ": " + item.msg);
		String[] status = MainService.getStatus();
		System.out.println("Main screen: Wi-Fi " + status[0] + " " + status[1] + ", cellular " + status[2] + " " + status[3]);

		File png = new File(System.getProperty("babelten.screenshot", "target/main-screen.png"));
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
