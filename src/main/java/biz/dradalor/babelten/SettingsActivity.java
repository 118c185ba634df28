/*
 * Settings screen for the Wi-Fi password, with two modes chosen by
 * BabelTenOptions.isImsiAuthActive. With IMSI authentication off, onResume fills the password
 * field from the stored value, decrypting it. The OK button encrypts and saves the password to
 * private preferences, pushes it to BabelTenOptions, broadcasts NEW_WIFI_CREDENTIALS and returns
 * to MainActivity. With IMSI authentication on, the password controls are hidden and the account
 * name is shown instead. The action bar home button also returns to MainActivity, without saving.
 */
package biz.dradalor.babelten;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dradalor.babelten.BabelTenOptions;
import com.dradalor.babelten.MainService;
import com.dradalor.babelten.PasswordEncryption;
import com.dradalor.babelten.storage.DradalorLocationDataSource;
import com.markupartist.android.widget.ActionBar;

public class SettingsActivity extends Activity {
	public static final String PASSWORD_KEY = "pwd";
	public static final String PREFERENCES_NAME = "prefs";
	private static final String TAG = "dradalor";

	private SettingsActivity mContext = null;
	private DradalorLocationDataSource datasource = null;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private Handler handler = new Handler();

	private TextView bizLocationInfoTextView = null;
	private EditText pwdField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "SettingsActivity onCreate: " + this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		this.mContext = this;

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(getString(R.string.app_name_bb10));
		actionBar.setHomeAction(new BackToMainAction());
		actionBar.setDisplayHomeAsUpEnabled(true);

		try {
			String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			TextView versionNameTextView = (TextView) findViewById(R.id.versionNumber);
			// Appends the installed version name to the label's existing text; a label X with
			// version 1.2 becomes "X - 1.2".
			versionNameTextView.setText(versionNameTextView.getText() + " - " + versionName);
		} catch (Exception e) {
			// this should never happen, we're getting the info from ourselves!!
			Log.e(TAG, "Error Getting Version Number: " + e.getLocalizedMessage());
		}

		pwdField = (EditText) findViewById(R.id.settingsPasswordField);
		CheckBox showPwdCb = (CheckBox) findViewById(R.id.showPwdCheckbox);
		TextView imsiTextView = (TextView) findViewById(R.id.imsiTextView);
		Button okbutton = (Button) findViewById(R.id.settingsOkButton);

		// The two modes are exclusive: the user either types a password here, or sees only the
		// account name with all password controls hidden.
		if (BabelTenOptions.isImsiAuthActive == false) {

			imsiTextView.setVisibility(View.INVISIBLE);

			pwdField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Returning false leaves the editor action to default handling; nothing is
					// saved until OK is pressed.
					return false;
				}
			});

			showPwdCb.setOnCheckedChangeListener(new CheckBoxListener());

			okbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The password is saved and handed to BabelTenOptions before the broadcast, so
					// receivers of NEW_WIFI_CREDENTIALS can already read the new value.
					storePassword();
					Intent newStateIntent = new Intent("biz.dradalor.babelten.NEW_WIFI_CREDENTIALS");
					mContext.sendBroadcast(newStateIntent);
					Intent intent = new Intent(mContext, MainActivity.class);
					// CLEAR_TOP drops the activities above an existing MainActivity, this screen
					// included, instead of stacking another copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});

		} else {

			pwdField.setVisibility(View.INVISIBLE);
			showPwdCb.setVisibility(View.INVISIBLE);
			okbutton.setVisibility(View.INVISIBLE);

			// Shows a placeholder when either the IMSI or the account name is missing.
			if (BabelTenOptions.getImsi() == null || BabelTenOptions.wifiAccountName() == null) {
				imsiTextView.setText("----");
			} else {
				imsiTextView.setText(BabelTenOptions.wifiAccountName());
			}
		}

		bizLocationInfoTextView = (TextView) findViewById(R.id.bizLocationInfoTextView);
		// The location note is visible only while MainService has its business check active.
		if (MainService.is_biz_check_active) {
			bizLocationInfoTextView.setVisibility(View.VISIBLE);
		} else {
			bizLocationInfoTextView.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Can be called from background threads, because the toast is built and shown on the handler's
	 * thread; length is a Toast duration such as LENGTH_SHORT.
	 */
	public void showToastMessage(final String message, final int length) {
		handler.post(new Runnable() {
			public void run() {
				Toast t = Toast.makeText(getApplicationContext(), message, length);
				t.show();
			}
		});
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "SettingsActivity onResume");
		EditText pwdField = (EditText) findViewById(R.id.settingsPasswordField);

		// loadPassword returns an empty string when nothing is stored, so that case is handled
		// apart from decrypt.
		String password = loadPassword(this);

		// an empty password is stored as is, anything else encrypted
		if (password.equals("")) {
			pwdField.setText("");
		} else {
			PasswordEncryption pe = new PasswordEncryption();
			pwdField.setText(pe.decrypt(password));
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "SettingsActivity onPause");
		super.onPause();
	}

	private void storePassword() {
		EditText pwdField = (EditText) findViewById(R.id.settingsPasswordField);
		String password = pwdField.getText().toString();

		// an empty password is stored as is, anything else encrypted
		if (password.equals("")) {
			storePassword(this, password);
		} else {
			PasswordEncryption pe = new PasswordEncryption();
			// Only the encrypted form reaches preferences and BabelTenOptions.
			storePassword(this, pe.encrypt(password));
		}

	}

	private static void storePassword(Context ctx, String pwd) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(PASSWORD_KEY, pwd);
		// commit writes synchronously, so the value is persisted before the OK handler sends its
		// broadcast.
		editor.commit();
		// BabelTenOptions receives the stored form, which is encrypted unless empty, not the plain
		// text.
		BabelTenOptions.setWifiCredentials(pwd);
	}

	public static String loadPassword(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Defaults to an empty string when no password was ever saved.
		return prefs.getString(PASSWORD_KEY, "");
	}

	private class CheckBoxListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// TYPE_TEXT_VARIATION_PASSWORD is 0x80 and VISIBLE_PASSWORD is 0x90, so the OR
				// yields 0x90 and the text is shown; unchecking sets back 0x80, which masks it.
				pwdField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			} else {
				pwdField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		}
	}

	public class BackToMainAction extends ActionBar.AbstractAction {
		public BackToMainAction() {
			super(R.drawable.home);
		}

		@Override
		public void performAction(View view) {
			// Same navigation as the OK button but with no save, so unsaved edits in the field are
			// dropped.
			Intent intent = new Intent(mContext, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

}
