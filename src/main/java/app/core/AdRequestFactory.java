package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * Builds the ad requests of the screens and keeps the user's ad consent for them.
 */
public class AdRequestFactory {

    // preference (file = package name): personalised ads allowed
    static final String PREF_PERSONALIZED_ADS = "adsPersonalized";

    /**
     * Stores the consent result. The start screen passes true when personalised ads are allowed
     * (consent PERSONALIZED, or a user outside the consent region) and false for NON_PERSONALIZED.
     */
    public void setNonPersonalizedAds(Activity activity, boolean personalizedAllowed) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREF_PERSONALIZED_ADS, personalizedAllowed);
        editor.commit();
    }

    /**
     * A request for non-personalised ads ("npa" = "1") unless personalised ads were allowed.
     */
    public AdRequest buildAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (!isPersonalizedAllowed(context)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    public static boolean isPersonalizedAllowed(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(PREF_PERSONALIZED_ADS, false);
    }
}
