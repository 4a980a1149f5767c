/*
 * Shows a start screen with the app version, then runs one background thread that checks ad
 * consent, initializes the preference database and ads, keeps the screen up for at least one
 * second, waits for any consent form, and then opens CsAppMl21Activity and finishes. Below SDK
 * level M the thread starts in onCreate. Otherwise onCreate asks PermissionHelper for permissions,
 * and the thread starts from onStart when no request is pending, or from
 * onRequestPermissionsResult. The thread and the consent callbacks share consentForm and
 * consentState, which the thread polls every 100 ms.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

import ads.AdsInitializer;
import app.core.AdRequestFactory;
import app.core.ConfigDatabase;
import app.core.DatabaseHelper;
import app.core.PermissionHelper;
import util.ConsentChecker;

public class CsAppStartActivity extends Activity  {
	
	
	ConfigDatabase prefsHelper = null;
	DatabaseHelper dbHelper = null;
	/**
	 * Zero until the thread has run the first-start initialization once, then incremented so that
	 * block is skipped on a later run.
	 */
	int startCount = 0;
	Runnable startTask = null;
	Thread startThread = null;
	Handler uiHandler = new Handler();
	String startLang = null;
	Activity activity = this;
	/**
	 * Holds the return value of PermissionHelper.requestPermissions and is never cleared here, so
	 * once it is true onStart never starts the thread.
	 */
	private boolean waitingPermission = false; 
	 
	
    ConsentForm consentForm;
    /**
     * 0 means no consent work, 1 means an info update was requested, 2 means a form was built and
     * is loading or showing, and 3 means a status was settled without a form.
     */
    int consentState;	
	
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extra may be absent; the thread then replaces null with an empty string before
		// initDatabase and forwards it to the next activity.
		startLang = this.getIntent().getStringExtra("start_lang");
		

		//
		//#####################################################################################
		// CREATE CONTENT VIEW
		//#####################################################################################
		//
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_start_activity);
		
		// Set version info
        PackageManager pm = activity.getPackageManager();
        if (pm != null) {
            PackageInfo pInfo;
            String version = "";
			try {
				// If the package lookup throws, the version label keeps the text from the layout.
				pInfo = pm.getPackageInfo( activity.getPackageName(), 0);
				version = pInfo.versionName;
                TextView aboutTv = (TextView) findViewById(R.id.label2);
                aboutTv.setText("v" + version);
			} catch (PackageManager.NameNotFoundException e) {
				//
			}
        }		
		
		prefsHelper = new ConfigDatabase(this.getApplicationContext());
		dbHelper = new DatabaseHelper(activity);
		
		
		
		//
		//#####################################################################################
		// CREATE THREAD TO PERFORM INITIALIZATIONS
		//#####################################################################################
		//

		if (startTask==null) {
		startTask = new Runnable() { public void run() {
			
			// Start getting consent
			checkConsent(activity);
			
			// Measured after checkConsent returns; that call only sends an asynchronous request,
			// so the time spent waiting on consent is not counted here.
			long starttime = System.currentTimeMillis();
			
			// Initialize on first start
			if (startCount==0) {
				
				// Default value
				if (startLang==null) startLang = "";
				
				// Initialize database
				prefsHelper.initDatabase(startLang);
				
				// Setup ads 
				initAds();
				
				// Increase start count
				startCount++;				
				
			}

		
			// Wait at least one second
			if (System.currentTimeMillis()-starttime<1000) {
				try {
					// Pads the elapsed time up to one second, for example 300 ms of initialization
					// leads to a 700 ms sleep; the exception is ignored, so an interrupt shortens
					// the delay.
					Thread.sleep(1000 - (System.currentTimeMillis()-starttime));
				} catch (Exception ex) {
					//
				}
				
			}
			
			
			// The helper is closed once initAds has used it; onDestroy closes it again if the
			// field is still set.
			dbHelper.close();
				
			
			// Check if consent form is set
			if (consentState == 1 || consentState == 2) {		

				// wait 12 sec for consent form
				starttime = System.currentTimeMillis();
				
				// The outer branch polls until the form shows, 12 seconds pass or the state
				// becomes 3. The inner loop then waits with no time limit for as long as the form
				// stays visible.
				while (true) {
					if ((consentForm == null || !consentForm.isShowing()) && (System.currentTimeMillis() - starttime) < 12 * 1000) {
						try {Thread.sleep(100);} catch (Exception e) {}
						// Any state other than 3 keeps polling, so with state 1 and a failed
						// update the thread waits the full 12 seconds.
						if (consentState != 3) continue;
					}
					// Wait while the consent form is showing
					while (consentForm!= null && consentForm.isShowing())
						try {Thread.sleep(100);} catch (Exception e) {}
					break;
				}			
				
			}
			
					
			// Create main intent
			Intent intent = new Intent(activity, CsAppMl21Activity.class);
			intent.putExtra("start_lang", startLang);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// If an instance of the main activity already exists in the task, it is brought to the
			// front instead of creating a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			
			startActivity(intent);
				
			// Finish this activity
			finish();
				
		} }; // startTask

		} // if (startTask==null)

		
		if (startThread==null) {
			startThread = new Thread(startTask);
		} 
        	
		
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Only a thread in the NEW state can be started; a TERMINATED thread makes start throw
			// IllegalThreadStateException, which is caught and ends this activity.
			if (startThread.getState()==Thread.State.RUNNABLE || 
					startThread.getState()==Thread.State.WAITING || 
					startThread.getState()==Thread.State.TIMED_WAITING ||
					startThread.getState()==Thread.State.BLOCKED) {
				// Do nothing			
			} else {
				try {
					startThread.start();					
				} catch(Exception ex) {
					this.finish();
				}
			}
    	} else {
    		// The thread is not started here; it waits for onStart or the permission result.
    		waitingPermission = PermissionHelper.requestPermissions( this, uiHandler, 0);
    	}		
		
		
	}
	

	/**
	 * Called when the activity destroyed
	 */
	@Override
	protected void onDestroy() {
		if (dbHelper!=null)
			dbHelper.close();
		super.onDestroy();
	}

	
	
	/**
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning result closes this start screen.
		super.onActivityResult(requestCode, resultCode, data);
        
		// Finish this activity
		this.finish();
		
	}

	 

	/**
	 * Return from Permission Request dialog
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

  		// process result
  		boolean needToFinish = (1 == PermissionHelper.onRequestPermissionsResult(this, uiHandler, requestCode, permissions, grantResults));

  		// Finish this activity if  permissions denied
  		if (needToFinish==true) this.finish(); else {
			// PermissionHelper returning 1 finishes the activity; any other result starts the
			// thread with the same state guard used in onCreate and onStart.
			if (startThread.getState()==Thread.State.RUNNABLE || 
					startThread.getState()==Thread.State.WAITING || 
					startThread.getState()==Thread.State.TIMED_WAITING ||
					startThread.getState()==Thread.State.BLOCKED) {
				// Do nothing			
			} else {
				try {
					startThread.start();					
				} catch(Exception ex) {
					this.finish();
				}
			}

  		}

		
	}




	/**
	 * Initialize ADS
	 */
	public boolean initAds() {

		(new AdsInitializer()).initialize( this.getApplicationContext(), this.dbHelper );
		
		// Always returns true, and the call in the thread ignores the value.
		return true;
	}
	

	
	
	
	/**
	 * Called under onStart
	 * Starts the initialization thread unless waiting for permissions.
	 */
	protected void onStart() {
		super.onStart();

		// While a permission request is pending, onRequestPermissionsResult is left to start the
		// thread.
		if (waitingPermission==true) return;

		// Start last thread
		if (startThread.getState()==Thread.State.RUNNABLE || 
				startThread.getState()==Thread.State.WAITING || 
				startThread.getState()==Thread.State.TIMED_WAITING ||
				startThread.getState()==Thread.State.BLOCKED) return;
		
		try {
			startThread.start();					
		} catch(Exception ex) {
			this.finish();
		}
		
	} // onStart
	

	

	@Override
  	public void onWindowFocusChanged(boolean hasFocus)  {
		super.onWindowFocusChanged(hasFocus);

	}
	
	
	
	/**
	 * Load consent form
	 */
	private void showConsentForm() {
		URL privacyUrl = null;
		
		 // A malformed URL string leaves privacyUrl null, and that null is passed to the builder.
		 try {privacyUrl = new URL(activity.getString(R.string.appShPref_prvplcy_url));} catch (MalformedURLException e) {}
		 
		 consentForm = new ConsentForm.Builder(activity, privacyUrl)
		         .withListener(new ConsentFormListener() {
		             @Override
					public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {}

		             @Override
					public void onConsentFormLoaded() {
		            	 // Loading is asynchronous, so the form is shown only from this callback;
		            	 // the close and error callbacks leave consentState unchanged, and the
		            	 // thread sees the close only through isShowing.
		            	 consentForm.show();
		             }

		             @Override
					public void onConsentFormError(String errorDescription){}

					@Override
					public void onConsentFormOpened() {}
		         })
		         .withPersonalizedAdsOption()
		         .withNonPersonalizedAdsOption()
		         .build();
		 
		 consentForm.load();
		 


		// Set as soon as loading starts, before the form exists on screen, so the thread keeps
		// polling until it shows or the time runs out.
		consentState = 2;
	}
	
	
	
	/**
	 * Check if consent is needed. If true start the ConsentSDK
	 */
	private void checkConsent(Activity activity) {

		consentForm = null;
		// Reset before each check; if ConsentChecker reports 0, the state stays 0 and the thread
		// skips the consent wait.
		consentState = 0;
		
		// Nothing to do when the check returns 0
		if (ConsentChecker.getStatus( activity )==0) return;
		
		
		// Start consent library 
		ConsentInformation consentInformation = ConsentInformation.getInstance( activity );
		String[] publisherIds = {"pub-0000000000000000"};

		
		// Set before the request so the thread will wait; a failed update leaves it at 1.
		consentState = 1;
		
		consentInformation.requestConsentInfoUpdate(
		        publisherIds, new ConsentInfoUpdateListener() {
		            @Override
					public void onConsentInfoUpdated(ConsentStatus consentStatus) {

		            	AdRequestFactory ff = new AdRequestFactory();
			            
			            if(ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown()){
	
		        	    	
		        	    	
		                    // PERSONALIZED and NON_PERSONALIZED each store a setting through
		                    // AdRequestFactory and end with state 3. UNKNOWN opens the form and
		                    // leaves state 2, and any other status returns with state still 1.
		                    switch (consentStatus) {
		                        case PERSONALIZED:
		                        	ff.setNonPersonalizedAds(activity, true);
		                            break;
		                        case NON_PERSONALIZED:		                        	 
		                        	ff.setNonPersonalizedAds(activity, false);
		                            break;
		                        case UNKNOWN:
									// Show consent modal
									showConsentForm();
			                        return;
		                        default:
		                        	return;
		                    }
			            }
			            
		                else {
		                	ff.setNonPersonalizedAds(activity, true);
		                }		
		                
		                
		                // Reached for the two handled statuses and for requests outside the EEA,
		                // which also lets the thread stop waiting early.
		                consentState = 3;
		            }
		            
		            @Override
					public void onFailedToUpdateConsentInfo(String errorDescription) {
		                // User's consent status failed to update.
		            }
		        });
		
	}
	

}
