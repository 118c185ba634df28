/*
 * Shows a static HTML page from the app's assets in a WebView, under an action bar whose home
 * action returns to MainActivity.
 */
package biz.dradalor.babelten;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.markupartist.android.widget.ActionBar;

public class InfoActivity extends Activity {
	
	private static final String TAG = "dradalor";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.i(TAG, "InfoActivity onCreate: "+this);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		
	    /** BB's ActionBar configuration */
	    ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
	    actionBar.setTitle(this.getString(R.string.app_name_bb10));
	    actionBar.setHomeAction(new BackToMainAction());
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    
	    WebView webview = (WebView) findViewById(R.id.infowebview);
	    // The page file name comes from a string resource, so each locale can load a different
	    // asset file.
	    String pageName = getResources().getString(R.string.info_page);
	    webview.loadUrl("file:///android_asset/info_activity_html/"+pageName);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "InfoActivity onResume");
		super.onResume();
	}
	
	public class BackToMainAction extends ActionBar.AbstractAction {
		public BackToMainAction() {
			super(R.drawable.home);
        }

        @Override
        public void performAction(View view) {
            Intent intent = new Intent(InfoActivity.this, MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing MainActivity in
            // the task instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
