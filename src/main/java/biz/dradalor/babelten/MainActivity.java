/*
 * Drives the main screen of a connectivity manager that hands off between WiFi and cellular
 * through a background MainService. On first launch, onCreate loads the hotspot location table
 * through InitHotSpotLocations and waits for its result broadcast; once locations exist it checks
 * the telephony state and SIM operator, then starts the service after the disclaimer has been
 * accepted. Later, NEW_STATE broadcasts redraw the WiFi and cellular status icons from the four
 * strings returned by MainService.getStatus(). The auto-selection checkbox and the two radio
 * buttons send preference commands to the running service by permission-protected broadcast. Menus
 * manage friend SSIDs, location updates, settings and info, and the back key either backgrounds
 * the app or stops the service and waits for its stop broadcast.
 */
package biz.dradalor.babelten;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dradalor.babelten.BabelTenOptions;
import com.dradalor.babelten.InitHotSpotLocations;
import com.dradalor.babelten.MainService;
import com.dradalor.babelten.UpdateHotSpotLocations;
import com.dradalor.babelten.storage.DradalorLocationDataSource;
import com.dradalor.babelten.storage.SSIDFriendManager;
import com.markupartist.android.widget.ActionBar;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity
{
    /**
     * Log tag shared by every log call in this activity and its inner classes; it is public so
     * other classes can log under the same tag.
     */
    public static final String TAG = "dradalor";
    /**
     * Name of the preferences file that holds the disclaimer "accepted" flag; showDisclaimerDialog
     * writes it and startMainService reads it, so both must keep using this same name.
     */
    private static final String DISCLAIMER_PREF_NAME = null;
    private CheckBox mainCheckBox = null;
    private TextView wifiNetShownName = null;
    private TextView umtsNetShownName = null;
    private ImageView wifiStatus = null;
    private ImageView umtsStatus = null;
    private ImageView wifiIcon = null;
    private ImageView umtsIcon = null;
    private RadioButton wifiButton = null;
    private RadioButton cellularButton = null;
    private RadioGroup serviceRadioGroup = null;
    private GeneralReceiver generalReceiver = null;
    private NotificationManager notificationManager = null;
    /**
     * Set to this in onCreate, so inner listeners and receivers can reach the activity as a
     * Context; using it before onCreate runs would see null.
     */
    private MainActivity mContext;
    
    /**
     * Created only when the user picks "no" in the back-key dialog; the engine receiver treats a
     * non-null value as the sign that the activity should finish once the service reports it has
     * stopped.
     */
    private ProgressDialog disconnectionProgressDialog = null;
    /**
     * Built during construction on the UI thread, so showToastMessage can post Toasts onto that
     * thread from any caller.
     */
    private Handler handler = new Handler();
    private BabelTenEngineBroadcastReceiver babelTenEngineReceiver = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The two receivers are registered before InitHotSpotLocations can start, so its
        // completion broadcast cannot arrive before the listener is in place.
        Log.d(TAG, "MainActivity onCreate: " + this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_bb10);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setHomeLogo(R.drawable.babelten_logo);
        actionBar.addAction(new LocationAction());
        wifiButton = (RadioButton) findViewById(R.id.radioButtonWiFi);
        wifiButton.setOnClickListener(new WiFiButtonListener());
        cellularButton = (RadioButton) findViewById(R.id.radioButtonCellular);
        cellularButton.setOnClickListener(new CellularButtonListener());
        wifiIcon = (ImageView) findViewById(R.id.wifiNetIcon);
        umtsIcon = (ImageView) findViewById(R.id.umtsNetIcon);
        mainCheckBox = (CheckBox) findViewById(R.id.mainCheckBox1);
        mainCheckBox.setOnClickListener(new MainCheckBoxListener());
        serviceRadioGroup = (RadioGroup) findViewById(R.id.radioGroupService);
        // Auto-selection starts switched on and neither radio button is checked.
        mainCheckBox.setChecked(true);
        wifiNetShownName = (TextView) findViewById(R.id.wifiNetShown);
        umtsNetShownName = (TextView) findViewById(R.id.umtsNetShown);
        wifiStatus = (ImageView) findViewById(R.id.wifiNetStatus);
        umtsStatus = (ImageView) findViewById(R.id.umtsNetStatus);
        mContext = this;
        IntentFilter filter = new IntentFilter("biz.dradalor.babelten.NEW_STATE");
        registerReceiver(generalReceiver = new GeneralReceiver(), filter);
        IntentFilter b10EngineIntentFilter = new IntentFilter();
        b10EngineIntentFilter.addAction("com.dradalor.babelten.initlocationsaction");
        b10EngineIntentFilter.addAction("com.dradalor.babelten.locationsupdateavailable");
        b10EngineIntentFilter.addAction(MainService.BABELTEN_SERVICE_STOPPED);
        registerReceiver(babelTenEngineReceiver = new BabelTenEngineBroadcastReceiver(), b10EngineIntentFilter);
        // Load Location and Load Settings
        BabelTenOptions.initOptions(mContext);
        DradalorLocationDataSource datasource = new DradalorLocationDataSource(this);
        datasource.open();
        int locationCount = datasource.getLocationsCount();
        datasource.close();
        // An empty location table means first run: loading is asynchronous, and the telephony
        // checks and service start continue in BabelTenEngineBroadcastReceiver when the init
        // result arrives.
        if (locationCount == 0) {
            InitHotSpotLocations initHotSpotLocationAsyncTask = new InitHotSpotLocations(mContext);
            initHotSpotLocationAsyncTask.execute();
        }
        else {
            // checks if information required are available
            boolean telFeatures = isTelephonyFeatureAvailable();
            // Both checks always run. A missing SIM makes isTelephonyFeatureAvailable show its own
            // dialog and makes checkSIMProvider fail when provider control is on, so both dialogs
            // can appear together. If telephony fails but the provider check passes, only the
            // telephony dialog is shown.
            boolean simProvider = checkSIMProvider();
            if (telFeatures && simProvider) {
                // If locations previously estabilished shows the disclaimer or starts the service directly
                startMainService();
            }
            else if (!simProvider) {
                showSIMProviderErrorDialog();
            }
        }
    }
    
    /**
     * Tells the user the SIM operator is not accepted; the dialog only dismisses itself and does
     * not close the activity.
     */
    private void showSIMProviderErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String allowedProvidersMessage = "";
        // The names shown here are a fixed literal, not read from
        // BabelTenOptions.allowedProviders, so the text and that array must be kept matching by
        // hand.
        allowedProvidersMessage = "Fastweb";
        builder.setMessage(getString(R.string.sim_operator_error) + " " + allowedProvidersMessage)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * With provider control off, the result is always true. With it on, the result is true only
     * when a TelephonyManager exists, a SIM is present and its operator name exactly equals one
     * entry of allowedProviders (case-sensitive). For example, an operator name that differs from
     * an entry only in letter case is rejected.
     */
    private boolean checkSIMProvider(){
        boolean allowed = false;
        if(BabelTenOptions.is_sim_provider_control_active){
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager != null){
                int simState = telephonyManager.getSimState();
                if(simState!=TelephonyManager.SIM_STATE_ABSENT){
                    String simOperatorName = telephonyManager.getSimOperatorName();
                    Log.d(TAG,"OperatorName: "+simOperatorName);
                    for(int index = 0; index < BabelTenOptions.allowedProviders.length; index++){
                        String provider = BabelTenOptions.allowedProviders[index];
                        if(provider.equals(simOperatorName)){
                            allowed = true;
                            break;
                        }
                    }
                }
                
            }
        }else{
            allowed = true;
        }
        return allowed;
    }
    
    /**
     * Returns false, and shows an error dialog, when there is no TelephonyManager or the SIM state
     * is SIM_STATE_ABSENT; any other SIM state, including unknown or locked, counts as available.
     */
    private boolean isTelephonyFeatureAvailable() {
        boolean available = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            // devi mostrare un errore
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.tel_not_detected)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                        }
                    });
            builder.create();
            builder.show();
            available = false;
        }
        return available;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Safe to call from background threads, such as async tasks or receivers, because the Toast is
     * created inside a Runnable posted to the UI-thread handler; the application context is used
     * so the Toast does not depend on the activity window.
     */
    public void showToastMessage(final String message, final int length) {
        handler.post(new Runnable() {
            public void run() {
                final Toast toast = Toast.makeText(getApplicationContext(), message, length);
                toast.show();
            }
        });
    }
    
    // -----------------------------------------------------------------------------------------------------------------
    // Start Options-BarHeaders Menu Implementation
    // -----------------------------------------------------------------------------------------------------------------
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the currently selected menu XML resource... and attach it to the given menu
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.application_menu, menu);
        // Enable the optionMenu
        return true;
    }
    
    /**
     * Handled items return true; unknown ids fall through to the superclass, whose return value is
     * passed back.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.menuSettings:
                final Intent settingIntent = new Intent(this, SettingsActivity.class);
                this.startActivity(settingIntent);
                break;
            case R.id.menuWiFiNetworks:
                this.showPrivateWiFiNetworksMenu();
                break;
            case R.id.menuUpdateLocations:
                this.showUpdateLocationsMenu();
                break;
            case R.id.menuInfo:
                final Intent infoIntent = new Intent(this, InfoActivity.class);
                this.startActivity(infoIntent);
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }
    
    /**
     * Answering yes starts UpdateHotSpotLocations asynchronously and closes the dialog at once,
     * without waiting for the update to finish. The dialog cannot be dismissed with back because
     * setCancelable is false.
     */
    private void showUpdateLocationsMenu() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(getResources().getString(R.string.update_locations_question)).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes_string), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        UpdateHotSpotLocations updateHotSpotLocationAsyncTask = new UpdateHotSpotLocations(mContext);
                        updateHotSpotLocationAsyncTask.execute();
                        dialog.cancel();
                    }
                }).setNegativeButton(getResources().getString(R.string.no_string), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Lets the user pick friend SSIDs from the device's saved WiFi networks, leaving out networks
     * that are already known hotspot locations.
     */
    private void showPrivateWiFiNetworksMenu() {
        final Dialog dialog = new Dialog(mContext);
        
        dialog.setContentView(R.layout.ssid_dialog);
        dialog.setTitle("Configure Friend SSID List");
        
        final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // getConfiguredNetworks can return null, for example when WiFi is off; the list then stays
        // empty and the dialog shows no networks.
        final List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        final ArrayList<WifiConfiguration> validList = new ArrayList<WifiConfiguration>();
        if (configuredNetworks != null) {
            final DradalorLocationDataSource dradalorLocationDataSource = new DradalorLocationDataSource(this);
            dradalorLocationDataSource.open();
            final int locationsCount = dradalorLocationDataSource.getLocationsCount();
            if (locationsCount > 0) {
                for (final WifiConfiguration wifiConf : configuredNetworks) {
                    // WifiConfiguration.SSID holds the name wrapped in double quotes, so the
                    // quotes are removed before the location lookup. For example, the stored value
                    // "\"Home\"" is looked up as Home.
                    if (!dradalorLocationDataSource.isDradalorLocation(wifiConf.SSID.replace("\"", ""))) {
                        validList.add(wifiConf);
                    }
                }
            }
            else {
                // With no locations stored there is nothing to exclude, so every saved network is
                // offered.
                validList.addAll(configuredNetworks);
            }
            dradalorLocationDataSource.close();
        }
        final SSIDListAdapter ssidListAdapter = new SSIDListAdapter(mContext, R.layout.ssid_list_item, validList);
        final ListView listView = (ListView) dialog.findViewById(R.id.ssidList);
        listView.setAdapter(ssidListAdapter);
        final Button saveSsidListButton = (Button) dialog.findViewById(R.id.saveSsidListButton);
        saveSsidListButton.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                Log.d(TAG, "Saving friend SSID Network ...");
                final SSIDFriendManager ssidFriendManager = new SSIDFriendManager(mContext);
                // A failed write is told to the user and leaves the dialog open, with the friend
                // list kept as it was.
                try {
                    ssidFriendManager.writeSSIDList(ssidListAdapter.getSsidFriendList());
                }
                catch (final FileNotFoundException e) {
                    e.printStackTrace();
                    showToastMessage("Error Saving WiFi Networks ...", Toast.LENGTH_SHORT);
                    return;
                }
                catch (final IOException e) {
                    e.printStackTrace();
                    showToastMessage("Error Saving WiFi Networks ...", Toast.LENGTH_SHORT);
                    return;
                }
                // reload of the ssid friend list
                BabelTenOptions.loadFriendSSIDList(mContext);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    
    @Override
    protected void onStart() {
        Log.d(TAG, "MainActivity onStart");
        super.onStart();
    }
    
    @Override
    protected void onResume() {
        Log.d(TAG, "MainActivity onResume");
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        Log.d(TAG, "MainActivity onPause");
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        Log.d(TAG, "MainActivity onStop");
        super.onStop();
    }
    
    /**
     * Reached when the location-update notification is tapped while this activity is already
     * running, because its intent uses SINGLE_TOP and CLEAR_TOP. The "locationUpdate" extra set
     * there opens the update question again.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            final boolean locationUpdate = intent.getExtras().getBoolean("locationUpdate", false);
            if (locationUpdate) {
                Log.d(TAG, "MainActivity onNewIntent - Location Update Required");
                showUpdateLocationsMenu();
            }
            else {
                Log.d(TAG, "MainActivity onNewIntent - No Location Update Required");
            }
        }
        else {
            Log.d(TAG, "MainActivity onNewIntent - No Location Update Intent");
        }
        super.onNewIntent(intent);
    }
    
    /**
     * The back key never finishes the activity directly. "Yes" only sends the task to the
     * background, leaving the service running. "No" shuts things down, and while the service is
     * still running the activity finishes only when BABELTEN_SERVICE_STOPPED arrives.
     */
    @Override
    public void onBackPressed() {
        final String yes = getResources().getString(R.string.yes_string);
        final String no = getResources().getString(R.string.no_string);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.closeDialog_title).setCancelable(true)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        moveTaskToBack(true);
                    }
                }).setNegativeButton(no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        disconnectionProgressDialog = new ProgressDialog(mContext);
                        disconnectionProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        disconnectionProgressDialog.setIndeterminate(true);
                        disconnectionProgressDialog.setMessage("Stopping ...");
                        disconnectionProgressDialog.setCancelable(true);
                        disconnectionProgressDialog.show();
                        // A running service stops asynchronously, so the progress dialog stays up
                        // until BabelTenEngineBroadcastReceiver gets the stop broadcast; if the
                        // service is not running there is nothing to wait for, and the activity
                        // finishes at once.
                        if (MainService.isRunning()) {
                            // if service is running when exits -> stop
                            stopMainService();
                        }
                        else {
                            disconnectionProgressDialog.dismiss();
                            finish();
                            MainActivity.super.onStop();
                        }
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Accepting saves the flag and calls startMainService again, which now passes its acceptance
     * check. Declining finishes the activity, and the dialog cannot be cancelled with back.
     */
    private void showDisclaimerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.disclaimer_title);
        builder.setMessage(R.string.disclaimer).setCancelable(false)
                .setPositiveButton(R.string.disclaimer_accept, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        final SharedPreferences settings = getSharedPreferences(DISCLAIMER_PREF_NAME, 0);
                        final SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("accepted", true);
                        // commit() writes synchronously, so the flag is already stored when
                        // startMainService reads it on the next line.
                        editor.commit();
                        
                        startMainService();
                    }
                }).setNegativeButton(R.string.disclaimer_decline, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        finish();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    
    @Override
    protected void onDestroy() {
        Log.d(TAG, "MainActivity onDestroy");
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the exception is caught and logged so super.onDestroy still runs.
        try {
            unregisterReceiver(generalReceiver);
            if (babelTenEngineReceiver != null) {
                unregisterReceiver(babelTenEngineReceiver);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Main Activity onDestroy:" + e.getLocalizedMessage());
        }
        super.onDestroy();
    }
    
    /**
     * Reads the service status as four strings: index 0 and 1 describe WiFi, index 2 and 3
     * describe cellular. Nothing is redrawn while the service is stopped. The two name views are
     * cleared on every call.
     */
    private void updateShownStatus() {
        this.wifiNetShownName.setText("");
        this.umtsNetShownName.setText("");
        
        if (!MainService.isRunning()) {
            Log.d(TAG, "MainActivity ---> Main Service is not running ...");
        }
        else {
            final String[] status = MainService.getStatus();
            Log.d(TAG, "MainActivity ---> MainService is running ...");
            Log.d(TAG, "MainActivity ---> MainServiceStatus[0]: " + status[0]);
            Log.d(TAG, "MainActivity ---> MainServiceStatus[1]: " + status[1]);
            Log.d(TAG, "MainActivity ---> MainServiceStatus[2]: " + status[2]);
            Log.d(TAG, "MainActivity ---> MainServiceStatus[3]: " + status[3]);
            // se la prima stringa del servizio nno e' vuota voglio dire
            // che una wifi c'e'
            if (!status[0].equals("")) {
                this.wifiIcon.setImageResource(R.drawable.wifi_pic_new);
                if (!status[1].equals("")) {
                    if (status[1].equals("DISABLED")) {
                        this.wifiStatus.setImageResource(R.drawable.gray_wifi);
                        this.wifiIcon.setImageResource(R.drawable.wifi_pic_new);
                        wifiButton.setClickable(false);
                    }
                    if (status[1].equals("DIS")) {
                        this.wifiStatus.setImageResource(R.drawable.red_wifi);
                        this.wifiIcon.setImageResource(R.drawable.wifi_pic_new);
                        wifiButton.setClickable(true);
                    }
                    if (status[1].equals("CON")) {
                        this.wifiStatus.setImageResource(R.drawable.orange_wifi);
                    }
                    else if (status[1].equals("ACT")) {
                        this.wifiStatus.setImageResource(R.drawable.green_wifi);
                    }
                    else if (status[1].equals("DING")) {
                        this.wifiStatus.setImageResource(R.drawable.orange_wifi);
                    }
                    else if (status[1].equals("CING")) {
                        this.wifiStatus.setImageResource(R.drawable.orange_wifi);
                    }
                    else if (status[1].equals("AING")) {
                        this.wifiStatus.setImageResource(R.drawable.orange_wifi);
                    }
                }
            }
            // if the first element is empty, the second element tells
            // whether the wifi network is unavailable/disabled
            else {
                // With no WiFi entry, only DISABLED (gray, button unclickable) and DIS (red,
                // button clickable) change the display; any other code leaves the previous icons
                // as they were.
                if (status[1].equals("DISABLED")) {
                    this.wifiStatus.setImageResource(R.drawable.gray_wifi);
                    this.wifiIcon.setImageResource(R.drawable.wifi_pic_new);
                    wifiButton.setClickable(false);
                }
                if (status[1].equals("DIS")) {
                    this.wifiStatus.setImageResource(R.drawable.red_wifi);
                    this.wifiIcon.setImageResource(R.drawable.wifi_pic_new);
                    wifiButton.setClickable(true);
                }
            }
            
            // Only "ACT" turns the cellular indicator green. Every other listed code shows red,
            // and an empty status[2] shows gray. An unlisted code in status[3] leaves the previous
            // icon.
            if (!status[2].equals("")) {
                this.umtsIcon.setImageResource(R.drawable.mobile_pic_new);
                if (!status[3].equals("")) {
                    if (status[3].equals("DIS")) {
                        this.umtsStatus.setImageResource(R.drawable.red_mobile);
                    }
                    else if (status[3].equals("CON")) {
                        this.umtsStatus.setImageResource(R.drawable.red_mobile);
                    }
                    else if (status[3].equals("ACT")) {
                        this.umtsStatus.setImageResource(R.drawable.green_mobile);
                    }
                    else if (status[3].equals("DING")) {
                        this.umtsStatus.setImageResource(R.drawable.red_mobile);
                    }
                    else if (status[3].equals("CING")) {
                        this.umtsStatus.setImageResource(R.drawable.red_mobile);
                    }
                    else if (status[3].equals("AING")) {
                        this.umtsStatus.setImageResource(R.drawable.red_mobile);
                    }
                }
            }
            else {
                this.umtsStatus.setImageResource(R.drawable.gray_mobile);
                this.umtsIcon.setImageResource(R.drawable.mobile_pic_new);
            }
        }
    }
    
    /**
     * Nothing starts until the disclaimer flag is true; otherwise the disclaimer dialog is shown,
     * and its accept button calls back into this method. If the service is already running, only
     * the display is refreshed.
     */
    private void startMainService() {
        // the service is started only after the disclaimer has been accepted
        final SharedPreferences settings = getSharedPreferences(DISCLAIMER_PREF_NAME, 0);
        final boolean accepted = settings.getBoolean("accepted", false);
        if(accepted){
            if (!MainService.isRunning()) {
                Intent intent = new Intent(this, MainService.class);
                // Boolean.parseBoolean gives true only for the text "true" in any letter case, so
                // any other value in these string resources turns the feature off.
                boolean is_bandwidth_estimation_active = Boolean.parseBoolean(getString(R.string.is_bandwidth_estimation_active));
                boolean is_remote_logging_active = Boolean.parseBoolean(getString(R.string.is_remote_logging_active));
                // These two options are always sent as true, with no resource to override them.
                boolean isImsiAuthActive = true;
                boolean is_biz_check_active = Boolean.parseBoolean(getString(R.string.is_biz_check_active));
                boolean isRemoteNetworkSelectionActive = true;
                Bundle extra = new Bundle();
                extra.putBoolean("is_bandwidth_estimation_active", is_bandwidth_estimation_active);
                extra.putBoolean("is_remote_logging_active", is_remote_logging_active);
                extra.putBoolean("isImsiAuthActive", isImsiAuthActive);
                extra.putBoolean("is_biz_check_active", is_biz_check_active);
                extra.putBoolean("isRemoteNetworkSelectionActive", isRemoteNetworkSelectionActive);
                intent.putExtras(extra);
                startService(intent);
                // Set right after startService returns, which is before the service has
                // necessarily started, so the service must not need the manager at creation time.
                MainService.setUiCustomizationManager(new BabelTenOfficialUICustomizationManager());
            }
            else {
                updateShownStatus();
            }
        }else{
            this.showDisclaimerDialog();
        }
    }
    
    private void stopMainService() {
        Intent intent = new Intent(this, MainService.class);
        stopService(intent);
    }
    
    /**
     * Commands go out as a broadcast restricted by MAIN_SERVICE_COMMAND_PERMISSION, so only
     * receivers holding that permission get them; the service reads the "command" extra.
     */
    private void sendCommandToMainService(final String command) {
        final Intent commandIntent = new Intent(MainService.MAIN_SERVICE_COMMAND_ACTION);
        final Bundle extras = new Bundle();
        extras.putString("command", command);
        commandIntent.putExtras(extras);
        sendBroadcast(commandIntent, MainService.MAIN_SERVICE_COMMAND_PERMISSION);
    }
    
    /**
     * Static, so it can be called with any Context, not only a live activity. It always uses
     * notification id 2222, so a newer notice replaces an older one, and FLAG_AUTO_CANCEL removes
     * it once tapped.
     */
    public static void showLocationListUpdateNotification(final Context context) {
        Log.d(TAG, "BabelTen Option showLocationListUodateNotification");
        final NotificationManager notificatioMan = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        final CharSequence BGticker = context.getText(R.string.notif_bg_new_location_list);
        final CharSequence BGcontentTitle = context.getText(R.string.notif_bg_new_location_list);
        final CharSequence BGcontentText = context.getText(R.string.notif_bg_new_location_list);
        final Notification notification = new Notification(R.drawable.icon_notification, BGticker, System.currentTimeMillis());
        final Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final Bundle intentBundle = new Bundle();
        intentBundle.putBoolean("locationUpdate", true);
        notificationIntent.putExtras(intentBundle);
        // Request code 0 and flags 0 make a repeated call reuse a matching existing PendingIntent
        // with its extras unchanged; the extras here are always the same, so the tap behaviour
        // stays the same.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, BGcontentTitle, BGcontentText, contentIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificatioMan.notify(2222, notification);
    }
    
    /**
     * Handles the three engine actions registered in onCreate; each is tested separately, so one
     * intent can only match the action it carries.
     */
    private class BabelTenEngineBroadcastReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null && intent.getAction().equals("com.dradalor.babelten.initlocationsaction")) {
                Log.d(TAG, "BabelTenEngineBroadcastReceiver ---> BABEL_TEN_INIT_LOCATIONS_ACTION");
                if (intent.getExtras() != null) {
                    // A missing resultCode defaults to the error value, so only an explicit OK
                    // result continues to the same telephony, SIM and start-service sequence used
                    // by onCreate; anything else shows a long error toast.
                    if (intent.getExtras().getInt("resultCode", InitHotSpotLocations.BABEL_TEN_INIT_LOCATIONS_RESULT_ERROR) == InitHotSpotLocations.BABEL_TEN_INIT_LOCATIONS_RESULT_OK) {
                        Log.d(TAG, "BabelTenEngineBroadcastReceiver ---> BABEL_TEN_INIT_LOCATIONS_RESULT_OK");
                        // locations loaded: checks if information required are available
                        boolean telFeatures = isTelephonyFeatureAvailable();
                        boolean simProvider = checkSIMProvider();
                        if (telFeatures && simProvider) {
                            startMainService();
                        }
                        else if (!simProvider) {
                            showSIMProviderErrorDialog();
                        }
                    }
                    else {
                        Log.e(TAG, "BabelTenEngineBroadcastReceiver ---> BABEL_TEN_INIT_LOCATIONS_RESULT_ERROR");
                        showToastMessage(getResources().getString(R.string.error_loading_locations), Toast.LENGTH_LONG);
                    }
                }
            }
            if (intent != null && intent.getAction().equals("com.dradalor.babelten.locationsupdateavailable")) {
                Log.d(TAG, "BabelTenEngineBroadcastReceiver ---> LOCATIONS_UPDATE_AVAILABLE_ACTION");
                // Instead of asking straight away, posts a notification whose tap brings the
                // activity forward with the locationUpdate extra.
                showLocationListUpdateNotification(mContext);
            }
            if (intent != null && intent.getAction().equals(MainService.BABELTEN_SERVICE_STOPPED)) {
                Log.d(TAG, "BabelTenEngineBroadcastReceiver ---> BABELTEN_SERVICE_STOPPED");
                // A non-null progress dialog means the stop was requested through the back key, so
                // the activity closes; a stop with no progress dialog leaves the activity open.
                if (disconnectionProgressDialog != null) {
                    disconnectionProgressDialog.dismiss();
                    finish();
                }
            }
        }
    }
    
    /**
     * Refreshes the status icons each time the service broadcasts a NEW_STATE change.
     */
    private class GeneralReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals("biz.dradalor.babelten.NEW_STATE")) {
                Log.i(TAG, "MainActivity ---> NEW_STATE");
                updateShownStatus();
            }
        }
    }
    
    /**
     * Choosing WiFi always turns automatic selection off in the UI, but the preference is only
     * sent while the service is running; otherwise the choice is shown and nothing is sent.
     */
    private class WiFiButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View v) {
            ((RadioButton) v).setChecked(true);
            Log.i(TAG, "WiFiButtonListener");
            if (MainService.isRunning()) {
                sendCommandToMainService(MainService.WIFI_PREFERRED);
            }
            mainCheckBox.setChecked(false);
        }
    }
    
    /**
     * Same as the WiFi listener but asks for cellular; when the service is not running, the UI
     * still changes and no command is sent.
     */
    private class CellularButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View v) {
            ((RadioButton) v).setChecked(true);
            Log.i(TAG, "CellularButtonListener");
            if (MainService.isRunning()) {
                sendCommandToMainService(MainService.UMTS_PREFERRED);
            }
            mainCheckBox.setChecked(false);
        }
    }
    
    /**
     * Both branches clear the radio group: turning auto on drops the manual choice, and turning it
     * off also leaves no network selected until the user picks one.
     */
    private class MainCheckBoxListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View v) {
            final CheckBox checkBox = (CheckBox) v;
            if (checkBox.isChecked()) {
                Log.i(TAG, "StatusButtonListener: on");
                if (MainService.isRunning()) {
                    sendCommandToMainService(MainService.AUTO_SELECTION_TRUE);
                }
                serviceRadioGroup.clearCheck();
            }
            else {
                Log.i(TAG, "StatusButtonListener: off");
                if (MainService.isRunning()) {
                    sendCommandToMainService(MainService.AUTO_SELECTION_FALSE);
                }
                serviceRadioGroup.clearCheck();
            }
        }
    }
    
    /**
     * Opens InfoActivity from an action-bar icon; onCreate adds only LocationAction to the bar.
     */
    public class InfoAction extends ActionBar.AbstractAction
    {
        public InfoAction() {
            super(R.drawable.info);
        }
        
        @Override
        public void performAction(final View view) {
            final Intent intent = new Intent(MainActivity.this, InfoActivity.class);
            MainActivity.this.startActivity(intent);
        }
    }
    
    /**
     * Opens SettingsActivity from an action-bar icon, the same target as the Settings menu item.
     */
    public class SettingsAction extends ActionBar.AbstractAction
    {
        public SettingsAction() {
            super(R.drawable.settings);
        }
        
        @Override
        public void performAction(final View view) {
            final Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            MainActivity.this.startActivity(intent);
        }
    }
    
    /**
     * Opens the location map, passing the all_locations string as the "type" extra so the map
     * shows every stored location.
     */
    public class LocationAction extends ActionBar.AbstractAction
    {
        public LocationAction() {
            super(R.drawable.map_icon_3);
        }
        
        @Override
        public void performAction(final View view) {
            final Intent intent = new Intent(MainActivity.this, DradalorLocationMapViewActivity.class);
            intent.putExtra("type", MainActivity.this.getString(R.string.all_locations));
            MainActivity.this.startActivity(intent);
        }
    }
    
}
