// The user's way to the main screen on a fresh install: launch the app (MainActivity), wait while the
// first run imports the bundled locations, tap accept on the disclaimer. The phone (Phone.setUp) must be
// set up first; the engine MainService asks for is left to Host.startMainService.
package local.host;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import biz.dradalor.babelten.MainActivity;
import biz.dradalor.babelten.R;

public final class MainScreen {

	private MainScreen() {
	}

	public static ActivityController<MainActivity> open() {
		ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
		for (int i = 0; i < 600; i++) {
			Host.runFor(Duration.ofMillis(50));
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			if (shown != null && shown.isShowing() && launch.get().getString(R.string.disclaimer_title).contentEquals(shadowOf(shown).getTitle())) {
				shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				Host.runFor(Duration.ZERO);
				return launch;
			}
		}
		throw new IllegalStateException("no disclaimer after the first-run import");
	}
}
