/*
 * Lets the user edit a web calendar profile (name, description, phone, email, GPS position,
 * password), stores each field through ConfigDatabase and hands the server work to background
 * services. Saving runs through saveSettings: with no known subDir it first needs a Google account
 * email, starts SrvcGetServerDir, and when the ".gsdr" broadcast brings back a numeric subDir it
 * stores it and calls saveSettings again, which then starts SrvcWebCal. One local broadcast
 * receiver handles the ".gsdr", ".chpr" and ".upst" replies; each hides the progress overlay and
 * shows a timed message, and a ".upst" reply closes the activity two seconds later. The fields
 * subDir, resetPending and dialog are shared between the click handlers, the receiver and the
 * lifecycle methods.
 */
package gmin.app.reservations.hr2g.free.webcal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

import gmin.app.reservations.hr2g.free.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.core.ConfigDatabase;
import app.core.ConfirmDeleteDialog;
import app.core.FooterMenu;
import app.core.SubscriptionPeriods;
import app.core.UiHelper;
import dialogs.TextInputDialog;

public class ActWebCal extends Activity {

	/**
	 * Alias for the activity, so anonymous listeners and runnables can reach it without a
	 * qualified this.
	 */
	private Activity activity = this;
	private FooterMenu cfgHelper;

	/**
	 * Built on the thread constructing the activity; used only to delay finish() after a ".upst"
	 * reply.
	 */
	private Handler handler = new Handler();
	/**
	 * Holds the most recent timed message so onPause can dismiss it before the window goes away.
	 */
	private Dialog dialog = null;
	/**
	 * Server-side ID for this profile; empty means none is known yet, which sends saveSettings
	 * down the account and SrvcGetServerDir path instead of SrvcWebCal.
	 */
	private String subDir = "";

	/**
	 * Set by the delete confirmation and consumed by the next successful ".upst" reply, which then
	 * clears the stored subDir and password instead of marking the save as done.
	 */
	private boolean resetPending = false;
	/**
	 * A single receiver serves all three registered actions; each branch tests the action, and an
	 * intent carries one action, so at most one branch runs per broadcast.
	 */
	private BroadcastReceiver resultReceiver = new  BroadcastReceiver() {  
		@Override  
		public void onReceive(Context context, Intent intent) {

			// A ".gsdr" broadcast without the "rcsd" extra is ignored, and the progress overlay
			// stays visible.
			if (intent.getAction().equals(getApplicationContext().getPackageName()+".gsdr") && intent.hasExtra("rcsd")) {	// Get Server Dir response received 

    				findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

					// A missing "rc" reads as -1, so only an explicit 0 counts as success; any
					// other code just hides the overlay silently.
					if (intent.getIntExtra("rc", -1) == 0) {
						subDir = intent.getStringExtra("rcsd");
						// Only an all-digit value is accepted: "4821" passes, while "48a1", an
						// empty string or null shows the error message and nothing is stored.
						if (subDir == null || subDir.isEmpty() || !subDir.matches("[0-9]+")) {
							dialog = UiHelper.showTimedMessage(activity, getString(R.string.text_CreateGetCalIDErrE));
						}
						else {
							// == save to be re-used when editing same data again == //
							ConfigDatabase.setConfigValue(activity, getString(R.string.appCfg_webCal_subDir), subDir);
							((TextView)findViewById(R.id.serverdir_tv)).setText(subDir);

							// The delete button is shown only once a server ID exists, matching
							// the rule onStart applies.
							findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);
							findViewById(R.id.delete_btn).setEnabled(true);
							
							// == continue to saving password == //

							saveSettings(R.id.ok_btn);
						}
					}
			}

			// Password change reply; the new password comes back in the "np" extra.
			if (intent.getAction().equals(getApplicationContext().getPackageName()+".chpr")) {	// Change password response received 

	    		findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
	    		if (intent.getIntExtra("rc", -1) == 0) {
	    			// A success code without a new password leaves the stored password and the
	    			// field unchanged.
	    			if (intent.getStringExtra("np") == null || intent.getStringExtra("np").isEmpty()) {
	    				// no new password received
	    				return;
	    			}
	    			else {
		    			// Any exception while storing or showing the new password is swallowed, so
		    			// the field may not reflect what was stored.
		    			try {
		    				// Save received NEW password !
		    				ConfigDatabase.setConfigValue(activity, getString(R.string.appCfg_webCal_pass), intent.getStringExtra("np"));
							dialog = UiHelper.showTimedMessage(activity, getString(R.string.text_Updated)+": "+intent.getStringExtra("np"));
							((EditText)findViewById(R.id.password_et)).setText(intent.getStringExtra("np"));
		    			}
		    			catch (Exception e) {}
	    			}
	    		}
	    		else {
	    			dialog = UiHelper.showTimedMessage(activity, getString(R.string.text_UpdateFailedEx));
	    		}
			}

			if (intent.getAction().equals(getApplicationContext().getPackageName()+".upst")) {	// UPST response received 

    				findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
    				// Code 0 gives the updated message, 101 and 102 the failure message, and any
    				// other code shows "?"; in every case the activity still closes afterwards.
    				int rc = intent.getIntExtra("rc", -1);
    				String infoMessage = "?";
    				
    				switch (rc) {
					case 0:
						infoMessage = getString(R.string.text_Updated);
						// Activity-private preferences, separate from ConfigDatabase; only the
						// "spsuo9" flag lives here.
						SharedPreferences.Editor ed = getPreferences(MODE_PRIVATE).edit();
						// After a delete, success wipes the stored subDir and password and clears
						// the flag, so onStart leaves the password field editable.
						if (resetPending) {
							// clear
							resetPending = false;
							ConfigDatabase.setConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_subDir), "");
							ConfigDatabase.setConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_pass), "");
							((TextView)findViewById(R.id.serverdir_tv)).setText("?");
							((EditText)findViewById(R.id.password_et)).setText("");
							ed.putBoolean("spsuo9", false);
						}
						else {
							// After a normal save the flag is set, and onStart then locks the
							// password field while a subDir is known.
							ed.putBoolean("spsuo9", true); 
						}
						// commit writes synchronously, so the flag is already stored when onStart
						// reads it.
						ed.commit();
						break;
						
					case 101:
					case 102:
						infoMessage = getString(R.string.text_UpdateFailedEx);
						break;

					default:
						break;
					}

					// No message or delayed finish once the activity is already finishing.
					if (activity != null && !activity.isFinishing()) {
						dialog = UiHelper.showTimedMessage(activity, infoMessage);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Reports RESULT_OK to whichever activity started this one for a
								// result.
								activity.setResult(RESULT_OK);
								activity.finish();
							}
						}, 2000); // close after the message has been shown
					}
				
			}
		}
	};

	/**
	 * Created lazily by requestGpsUpdates and released in onDestroy.
	 */
	LocationManager locationManager = null;
	Animation blinkAnimation = null;
	AnimationDrawable gpsAnimation = null;

    /**
     * Returns the email of the last signed-in Google account; otherwise it launches the sign-in
     * screen with request code 31093 and returns an empty string, which tells saveSettings to stop
     * and wait for onActivityResult.
     */
    private String getAccountName() {

    	String account = "";
    	GoogleSignInAccount gsa = GoogleSignIn.getLastSignedInAccount(this);
    	if (gsa != null) {
    		// An account with an empty email falls through to the sign-in screen.
    		if (!gsa.getEmail().isEmpty()) {
    			account = gsa.getEmail();

        		return account;
    		}
    	}
    	
        // Request Google account permission from user
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 31093);
        return account;
    }
    
    /**
     * Ties the GPS button to location updates: permission first, then the GPS provider, then the
     * blinking icon and one listener registration.
     */
    private void requestGpsUpdates() {
    
    	// Without permission this asks the system and returns; onRequestPermissionsResult calls
    	// back here once access is granted.
    	checkLocationPermission();
    	if (!hasLocationPermission) return;

		try {
			
			if (locationManager == null) {
				locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			}

			if (blinkAnimation == null) {
				blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink_text);
			}

			// With GPS switched off the coordinates show "..." and the location settings screen
			// opens, but the listener is still registered below so fixes arrive once GPS is
			// enabled.
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

				((EditText)findViewById(R.id.gps_lat_et)).setText(String.format("...")); 
				((EditText)findViewById(R.id.gps_lon_et)).setText(String.format("...")); 
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				activity.startActivity(intent);                 
			}

			startGpsBlink();
		}
		catch (Exception e) {}

		if (locationManager != null) {
			// Removing first keeps a single registration even when the button is pressed
			// repeatedly.
			locationManager.removeUpdates(locationListener);	// Or else request keeps coming from multiple clicks 
			try {
				// Asks for fixes at least 1 ms and 1 m apart, i.e. about as often as GPS delivers
				// them.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, (float)1, locationListener);
			}
            catch (SecurityException se) {}
		}
	}

    /**
     * Each fix beeps and writes latitude and longitude into the two text fields; provider on and
     * off events start or stop the blinking icon.
     */
    final LocationListener locationListener = new LocationListener() {
    	
		@Override
		public void onLocationChanged(Location location) {
			
			try {
				// A short tone, volume 40 of 100, lasting 30 ms, marks each fix; a failure to
				// create the tone is ignored.
				ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_ALARM, 40);
				toneGen.startTone(ToneGenerator.TONE_SUP_ERROR, 30);
			}
			catch (Exception e) {}
			
			// The new Handler uses the looper of the thread delivering the callback, so the text
			// fields are written on that thread after this callback returns.
			Handler handler = new Handler();
			handler.post(new Runnable() {
			    @Override
			    @SuppressLint("DefaultLocale")
			    public void run() {
			    	((EditText)findViewById(R.id.gps_lat_et)).setText(String.format("%.6f", location.getLatitude())); 
			    	((EditText)findViewById(R.id.gps_lon_et)).setText(String.format("%.6f", location.getLongitude())); 
			    }       
			});
		}	

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }

		@Override
		public void onProviderEnabled(String provider) {
			startGpsBlink();
		}

		@Override
		public void onProviderDisabled(String provider) {
			stopGpsBlink();
		}
	};

    /**
     * Rewritten on every check and on every permission result, so it reflects only the latest
     * answer.
     */
    private boolean hasLocationPermission = false;
    private void checkLocationPermission() {

    	hasLocationPermission = false;
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        	hasLocationPermission = true;
        } else {
            // The code 13239 is matched in onRequestPermissionsResult to resume requestGpsUpdates.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 13239);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied or cancelled request leaves the flag false, and no updates are requested.
        hasLocationPermission = false;
        if (requestCode == 13239) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	hasLocationPermission = true;
            	requestGpsUpdates();
            }
        }
    }

	/**
	 * Only the sign-in result (31093) is handled; the result from the usage info screen (21043) is
	 * ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 31093) {

			if (resultCode != RESULT_OK) {
				return;
			}

			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			// On success saveSettings runs again; getAccountName now finds the signed-in account
			// and the save proceeds.
			if (task.isSuccessful()) {
				saveSettings(R.id.ok_btn);
			}
			else { 
				dialog = UiHelper.showTimedMessage(activity, getApplicationContext().getString(R.string.text_failed));
			}
		}
	}

	/**
	 * Stores every field locally before any check, so edits are kept even when the password is
	 * rejected or the subscription is inactive; only then does it start the server step.
	 */
	private void saveSettings(int viewId) {

		boolean saveToServer = false;
		// Without an active web calendar subscription nothing is sent to the server.
		if (SubscriptionPeriods.isWebcalActive(getApplicationContext())) saveToServer = true;

		// The password is stored trimmed here but checked below untrimmed, so leading or trailing
		// spaces count toward the length limit.
		String tmp = ((EditText)findViewById(R.id.password_et)).getText().toString();
		if (tmp != null) {
			ConfigDatabase.setConfigValue(activity, getString(R.string.appCfg_webCal_pass), tmp.trim());
		}

		tmp = ((EditText)findViewById(R.id.co_name_et)).getText().toString();
		if (tmp != null) { 
			ConfigDatabase.setConfigValue(activity, getString(R.string.appCfg_webCal_coName), tmp.trim());
		}
		
		tmp = ((EditText)findViewById(R.id.co_descr_et)).getText().toString();
		if (tmp != null) { 
			ConfigDatabase.setConfigValue(activity, getString(R.string.appCfg_webCal_coDescr), tmp.trim());
		}

		tmp = ((EditText)findViewById(R.id.tel_no_et)).getText().toString();
		if (tmp != null) { 
			ConfigDatabase.setConfigValue(activity, getString(R.string.appCfg_webCal_coTel), tmp.trim());
		}

		tmp = ((EditText)findViewById(R.id.email_et)).getText().toString();
		if (tmp != null) { 
			ConfigDatabase.setConfigValue(activity, getString(R.string.appCfg_webCal_coEma), tmp.trim());
		}

		tmp = ((EditText)findViewById(R.id.gps_lat_et)).getText().toString();
		if (tmp != null) {
			ConfigDatabase.setConfigValue(activity, getString(R.string.appCfg_webCal_coLocLat), tmp.trim());
		}

		tmp = ((EditText)findViewById(R.id.gps_lon_et)).getText().toString();
		if (tmp != null) {
			ConfigDatabase.setConfigValue(activity, getString(R.string.appCfg_webCal_coLocLng), tmp.trim());
		}

		tmp = ((EditText)findViewById(R.id.password_et)).getText().toString();

		// An empty password stops the save; the message asks for a password when subscribed and
		// for a renewal otherwise.
		if (tmp == null || tmp.isEmpty()) {
			dialog = UiHelper.showTimedMessage(activity, saveToServer ? getString(R.string.text_CreateEnterPasswordC) : getString(R.string.text_PurchaseRenewalRquiredEx));
			return;
		}

		// Longer than 64 characters is refused: 64 characters pass, 65 show the limit message.
		if (tmp.length() > 64) {
			dialog = UiHelper.showTimedMessage(activity, getString(R.string.text_PasswordC).replace(":", " !")+"\n"+getString(R.string.text_Max64LettersEx));
			return;
		}

		if (saveToServer) {

			// No server ID yet: obtain one first; the ".gsdr" reply stores it and calls this
			// method again.
			if (subDir == null || subDir.isEmpty()) {

				String account = getAccountName();	// request google account name/permission + continues in onActivityResult()
				if (account == null || account.isEmpty()) {
					return;
				}
							
				// The account email travels to the service in the "cgae" extra.
				Intent intent = new Intent(getApplicationContext(), SrvcGetServerDir.class);
				intent.putExtra("cgae", account);
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);

				// From API 26 a background start must go through startForegroundService.
				if (Build.VERSION.SDK_INT < 26) // Android 8.0=26
					getApplicationContext().startService(intent);
				else
					ContextCompat.startForegroundService(activity, intent);
			}

			else {
			
				// With a server ID, SrvcWebCal is started with action "GDA" and "lbr" set to 1;
				// its outcome is read from the ".upst" broadcast.
				Intent intent = new Intent(getApplicationContext(), SrvcWebCal.class);
				intent.setAction("GDA");
				intent.putExtra("lbr", 1);
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
				
				if (Build.VERSION.SDK_INT < 26) // Android 8.0=26
					getApplicationContext().startService(intent);
				else
					ContextCompat.startForegroundService(activity, intent);
			}
		}
		
		else {
			dialog = UiHelper.showTimedMessage(activity, getString(R.string.text_PurchaseRenewalRquiredEx));
		}
	}

	/**
	 * Sends a new password to SrvcChgPass; the ".chpr" broadcast stores it once the reply
	 * succeeds.
	 */
	private void changePassword(String newPass) {
		
		String oldPassword = ConfigDatabase.getConfigValue(activity, getString(R.string.appCfg_webCal_pass));
		// No stored password (null) never equals the new one, so the request still goes out.
		if (newPass.equals(oldPassword)) return; // unchanged

		Intent intent = new Intent(getApplicationContext(), SrvcChgPass.class);
		intent.putExtra("newp", newPass);
		findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);

		if (Build.VERSION.SDK_INT < 26) // Android 8.0=26
			getApplicationContext().startService(intent);
		else
			ContextCompat.startForegroundService(activity, intent);

	}

    /**
     * Swaps the GPS button image for the themed blinking animation and starts it.
     */
    private void startGpsBlink() {

		ImageView view = findViewById(R.id.gps_btn_iv);
		view.setImageResource(UiHelper.getThemeAttrResource(activity, R.attr.ic_gps_blink));

		// The themed resource must be an AnimationDrawable, or this cast throws.
		gpsAnimation  = (AnimationDrawable) view.getDrawable();
		gpsAnimation.setCallback(view);
		gpsAnimation.setVisible(true, true);
		// The start is posted to the view, so it runs after the current UI pass instead of inside
		// it.
		view.post(new GpsBlinkRunnable());
    }

    /**
     * Does nothing before any blink has started; otherwise it restores the static satellite icon.
     */
    private void stopGpsBlink() {
    	if (gpsAnimation == null) return;
		((ImageView)findViewById(R.id.gps_btn_iv)).post(new GpsBlinkRestartRunnable());
		((ImageView)findViewById(R.id.gps_btn_iv)).setImageResource(UiHelper.getThemeAttrResource(activity, R.attr.ic_gps_sat_blue_formbtn));
    }

	/**
	 * Builds the screen, wires the five buttons, loads the stored coordinates and registers the
	 * receiver for the three reply actions.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UiHelper.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.act_web_cal);
	
    	// Opens the web calendar usage info
    	findViewById(R.id.info_btn_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, ActWebCalUsageInfo.class);
				// Passes the stored server ID to the usage info screen in the "sdr" extra.
				intent.putExtra("sdr", ConfigDatabase.getConfigValue(activity, getString(R.string.appCfg_webCal_subDir)));
				startActivityForResult(intent, 21043);
			}
		});
    	
    	findViewById(R.id.password_chg_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TextInputDialog.show(activity, getString(R.string.text_PasswordChangeE), new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						// Only the OK button counts, and only with a non-empty String; cancel or
						// blank input changes nothing.
						if (msg.arg1 == R.id.ok_btn) {
							if (msg.obj == null || !(msg.obj instanceof String)) {
								return false;
							}

							if (((String)msg.obj).isEmpty()) {
								return false; // ignore blank password
							}
							
							changePassword((String)msg.obj);
						}
						return false;
					}
				});
			}
		});

    	findViewById(R.id.gps_btn_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				requestGpsUpdates();
			}
		});
    	
	    findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveSettings(view.getId());
			}
		});
	    
	    // Each new activity starts without a pending delete.
	    resetPending = false;
		findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// Deletion needs confirmation; the handler runs only for the OK button.
				ConfirmDeleteDialog.showConfirmDeleteDialog(view, "?", new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						if (msg.arg1 == R.id.ok_btn) {
							
							// Resets the local profile to placeholders ("....", empty, "0") before
							// asking the server to delete.
							ConfigDatabase.setConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_coName), "....");
							ConfigDatabase.setConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_coDescr), "....");
							ConfigDatabase.setConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_coTel), "");
							ConfigDatabase.setConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_coEma), "");
							ConfigDatabase.setConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_coLocLat), "0");
							ConfigDatabase.setConfigValue(getApplicationContext(), getString(R.string.appCfg_webCal_coLocLng), "0");

							// Must be set before the service starts, so the ".upst" reply that
							// follows takes the clearing branch.
							resetPending = true;
							Intent intent = new Intent(getApplicationContext(), SrvcWebCal.class);
							// Action "CCD" with "lbr" set to 1; the outcome arrives as a ".upst"
							// broadcast like a normal save.
							intent.setAction("CCD");
							intent.putExtra("lbr", 1);
							findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
							
							if (Build.VERSION.SDK_INT < 26) // Android 8.0=26
								getApplicationContext().startService(intent);
							else
								ContextCompat.startForegroundService(activity, intent);
							
							// Rereads the stored values into the fields; coordinates are loaded
							// only in onCreate, so the latitude and longitude fields still show
							// their earlier values.
							onStart();	// refresh the shown values
						} 
						return false;
					}
				}, false);
			}
		});

	    ((EditText)findViewById(R.id.gps_lat_et)).setText(
	    		ConfigDatabase.getConfigValue(activity, getString(R.string.appCfg_webCal_coLocLat)));
	    ((EditText)findViewById(R.id.gps_lon_et)).setText(		
	    		ConfigDatabase.getConfigValue(activity, getString(R.string.appCfg_webCal_coLocLng)));
	    
    	cfgHelper = new FooterMenu();
    	cfgHelper.setup(activity);

    	// One receiver, three filters; the single unregisterReceiver in onDestroy removes all of
    	// them.
    	LocalBroadcastManager.getInstance(this)
    		.registerReceiver(resultReceiver, new IntentFilter(getApplicationContext().getPackageName()+".gsdr"));
    	LocalBroadcastManager.getInstance(this)
    		.registerReceiver(resultReceiver, new IntentFilter(getApplicationContext().getPackageName()+".upst"));
    	LocalBroadcastManager.getInstance(this)
    		.registerReceiver(resultReceiver, new IntentFilter(getApplicationContext().getPackageName()+".chpr"));
	}

	/**
	 * Stops broadcasts and location updates so neither reaches the destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (resultReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);

		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
	}

	@Override
	protected void onPause() {
		// Dismissing here keeps a timed message from outliving the window.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = null;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Refreshes the profile fields from ConfigDatabase each time the activity becomes visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		((EditText)findViewById(R.id.co_name_et)).setText(
				ConfigDatabase.getConfigValue(this, getString(R.string.appCfg_webCal_coName)));
		
		((EditText)findViewById(R.id.co_descr_et)).setText(
				ConfigDatabase.getConfigValue(this, getString(R.string.appCfg_webCal_coDescr)));
		
		((EditText)findViewById(R.id.tel_no_et)).setText(
				ConfigDatabase.getConfigValue(this, getString(R.string.appCfg_webCal_coTel)));
		
		((EditText)findViewById(R.id.email_et)).setText(
				ConfigDatabase.getConfigValue(this, getString(R.string.appCfg_webCal_coEma)));
		
		// Only loads subDir when none is held in memory, so an ID just received from ".gsdr" is
		// not overwritten.
		if (subDir == null || subDir.isEmpty()) {
			String tmp = ConfigDatabase.getConfigValue(this, getString(R.string.appCfg_webCal_subDir));
			if (tmp != null && !tmp.isEmpty()) {
				subDir = tmp;
				((TextView)findViewById(R.id.serverdir_tv)).setText(subDir);

				// Show delete server-account option only when exists
				findViewById(R.id.delete_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.delete_btn).setEnabled(true);
			}
			else {
				// No stored server ID hides the delete option.
				findViewById(R.id.delete_btn).setVisibility(View.GONE);
			}
		}

		// An empty stored password leaves the field blank and editable; a stored one is shown only
		// when a subDir is known.
		String tmp1 = ConfigDatabase.getConfigValue(this, getString(R.string.appCfg_webCal_pass));
		if (tmp1 == null || tmp1.isEmpty()) {

			((EditText)findViewById(R.id.password_et)).setText("");
			((EditText)findViewById(R.id.password_et)).setEnabled(true);
		}
		else if (subDir != null && !subDir.isEmpty()) {
			
			// After a confirmed save ("spsuo9" true) the password can no longer be edited here,
			// only changed through the change-password dialog.
			if (getPreferences(Activity.MODE_PRIVATE).getBoolean("spsuo9", false)) {
				((EditText)findViewById(R.id.password_et)).setEnabled(false);  
			}
			else { 
				((EditText)findViewById(R.id.password_et)).setEnabled(true);  
			}
			((EditText)findViewById(R.id.password_et)).setText(tmp1);
		}
	}

	/**
	 * Starts the current GPS animation if one has been set up.
	 */
	class GpsBlinkRunnable implements Runnable {
		@Override
		public void run() {
			if (gpsAnimation != null) {
				gpsAnimation.start();
			}
		}
	}

	/**
	 * Runs the same start as GpsBlinkRunnable, posted from stopGpsBlink before the static icon is
	 * set.
	 */
	class GpsBlinkRestartRunnable implements Runnable {
   	 	@Override
	    public void run() {
			if (gpsAnimation != null) {
				gpsAnimation.start();
			}
	    }
  	}
}
