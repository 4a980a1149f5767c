package ads;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

import app.core.DatabaseHelper;
import app.core.SubscriptionPeriods;

/**
 * Starts the Mobile Ads SDK at program start, when the screens will show ads
 * (the same test the screens make before they show a banner).
 */
public class AdsInitializer {

    public void initialize(Context context, DatabaseHelper dbHelper) {
        if (SubscriptionPeriods.isTrialAvailable(context)) {
            return;
        }
        MobileAds.initialize(context);
    }
}
