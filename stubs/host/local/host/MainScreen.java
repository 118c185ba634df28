// The user's way to the main screen on a fresh install: launch the app (MainActivity), wait while the
// first run imports the bundled locations, tap accept on the disclaimer. The phone (Phone.setUp) must be
// set up first; the engine MainService asks for is left to Host.startMainService.
package local.host;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.AlertDialog;
import android.content.Context;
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
		if (!Host.runUntil(() -> disclaimer(launch.get()) != null))
			throw new IllegalStateException("no disclaimer after the first-run import");
		disclaimer(launch.get()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.runFor(Duration.ZERO);
		return launch;
	}

	/** The disclaimer dialog while it is shown, else null. */
	public static AlertDialog disclaimer(Context context) {
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		return shown != null && shown.isShowing() && context.getString(R.string.disclaimer_title).contentEquals(shadowOf(shown).getTitle()) ? shown : null;
	}
}
