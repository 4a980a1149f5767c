/*
 * Fetches a small set of Firebase Remote Config values, stores them in the app's private shared
 * preferences, and decides from that stored copy whether the config applies. fetchConfig runs
 * fetchAndActivate and, only on success, hands the values to storeConfig. storeConfig writes them
 * and then tells the callback whether isConfigActive now holds. isConfigActive needs the device
 * language to be in the allowed list and the current time to fall inside the stored window.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.hr2g.free.R;

import java.util.Locale;

public class RemoteConfigHelper {

	private void storeConfig(Context context, final Handler.Callback callback,
							 String allowedLanguages, long minResolution, long maxResolution,
     							long versionIntervalToUpgrade, long googleAppsUpgradeRqd) {
        // The preferences file is named after the package, the same file isConfigActive reads.
        SharedPreferences globalPrefs_ = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = globalPrefs_.edit();
		editor.putString(context.getString(R.string.FCMRC_CMTX_101), allowedLanguages);
        editor.putLong(context.getString(R.string.FCMRC_CMTX_102), minResolution);
        editor.putLong(context.getString(R.string.FCMRC_CMTX_103), maxResolution);
        editor.putLong(context.getString(R.string.FCMRC_CMTX_7012), versionIntervalToUpgrade);
        editor.putLong(context.getString(R.string.FCMRC_CMTX_7112), googleAppsUpgradeRqd);

		// commit writes synchronously, so isConfigActive below sees the values just stored.
		editor.commit();

		if (callback != null) {
            Handler hndlr = new Handler(callback);
            Message msg = new Message();

            // arg1 is 1 when the stored config is active and 0 otherwise.
            if (!isConfigActive(context))
                msg.arg1 = 0;
            else
                msg.arg1 = 1;

            hndlr.sendMessage(msg);
        }
	}

	public boolean isConfigActive(Context context) {
		SharedPreferences globalPrefs_ = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

		String allowedLanguages = globalPrefs_.getString(context.getString(R.string.FCMRC_CMTX_101), null);
        long minResolution = globalPrefs_.getLong(context.getString(R.string.FCMRC_CMTX_102), -1);
        long maxResolution = globalPrefs_.getLong(context.getString(R.string.FCMRC_CMTX_103), -1);
        long versionsIntervalToUpgrade = globalPrefs_.getLong(context.getString(R.string.FCMRC_CMTX_7012), 1);

		// When nothing has been stored yet the language list is missing, so the config is
		// inactive.
		if (allowedLanguages == null)
			return false;

		boolean isAllowedLanguage = false;
		// Each comma-separated entry is lower-cased and compared whole with the lower-cased
		// default language, e.g. "en,DE" matches a device set to German ("de").
		for (int i = 0; i < allowedLanguages.split(",").length; i++) {
			if (allowedLanguages.split(",")[i].toLowerCase().equals(Locale.getDefault().getLanguage().toLowerCase())) {
				isAllowedLanguage = true;
				break;
			}
		}
		if (!isAllowedLanguage)
			return false;

		// Both bounds are exclusive and compared with epoch milliseconds. A missing upper bound
		// defaults to -1, which no current time is below, so the result is false.
		if (System.currentTimeMillis() > minResolution && System.currentTimeMillis() < maxResolution)
			return true;

		return false;
	}

	public void fetchConfig(Activity activity, final Handler.Callback callback) {
		// Get Remote Config instance.
		final com.google.firebase.remoteconfig.FirebaseRemoteConfig config = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();

		com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings configSettings = new com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder()
				.setMinimumFetchIntervalInSeconds(60)
				.build();
		config.setConfigSettingsAsync(configSettings);

		// defaults come from the bundled XML resource
		config.setDefaultsAsync(R.xml.fb_rcfg_ad_defaults);

		config.fetchAndActivate()
				.addOnCompleteListener(activity, new com.google.android.gms.tasks.OnCompleteListener<Boolean>() {
					@Override
					public void onComplete(com.google.android.gms.tasks.Task<Boolean> task) {
						// A failed fetch stores nothing and sends no message, so the callback
						// hears only about successful fetches.
						if (task.isSuccessful()) {
							String allowedLanguages = config.getString(activity.getString(R.string.FCMRC_CMTX_101));
							long minResolution = config.getLong(activity.getString(R.string.FCMRC_CMTX_102));
							long maxResolution = config.getLong(activity.getString(R.string.FCMRC_CMTX_103));
                            long versionsIntervalToUpgrade = config.getLong(activity.getString(R.string.FCMRC_CMTX_7012));
                            long googleAppsUpgradeRqd = config.getLong(activity.getString(R.string.FCMRC_CMTX_7112));

                            storeConfig(activity, callback, allowedLanguages, minResolution, maxResolution,
                                    versionsIntervalToUpgrade, googleAppsUpgradeRqd);
						}
					}
				});
	}

}
