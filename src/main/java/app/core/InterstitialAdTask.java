package app.core;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Loads the banner (when an AdView is given) and an interstitial ad for a screen,
 * and shows the interstitial when the screen is left.
 */
public class InterstitialAdTask {

    // placeholder, like the publisher id of the consent request
    static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    private final Activity activity;
    private final Handler handler;
    private final AdView adView;
    private InterstitialAd interstitialAd = null;
    private boolean adsEnabled = true;

    public InterstitialAdTask(Activity activity, Handler handler, AdView adView) {
        this.activity = activity;
        this.handler = handler;
        this.adView = adView;
    }

    /** Starts loading the ads on the UI thread. */
    public void execute() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdRequest request = new AdRequestFactory().buildAdRequest(activity);
                if (adView != null) {
                    adView.loadAd(request);
                }
                InterstitialAd.load(activity, INTERSTITIAL_AD_UNIT_ID, request, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                    }
                });
            }
        });
    }

    /** While the screen is paused no interstitial is shown. */
    public void disableAds() {
        adsEnabled = false;
    }

    public void enableAds() {
        adsEnabled = true;
    }

    /**
     * Shows the loaded interstitial once.
     * @return 0 when it was shown, 1 when there is none to show (or ads are disabled)
     */
    public int showInterstitial() {
        if (!adsEnabled || interstitialAd == null) {
            return 1;
        }
        InterstitialAd ad = interstitialAd;
        interstitialAd = null;
        ad.show(activity);
        return 0;
    }
}
