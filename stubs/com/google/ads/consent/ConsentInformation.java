// Stand-in for com.google.ads.consent.ConsentInformation (Google Consent SDK, not served here).
// Answers as for a user outside the consent region (EEA): the location is known and not in the EEA,
// and no consent has been given or is needed (status UNKNOWN). The answer comes at once, on the calling thread.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private static ConsentInformation instance;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return false;
    }
}
