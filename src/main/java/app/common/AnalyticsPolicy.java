package app.common;

import android.content.Context;

import app.core.AdRequestFactory;

/**
 * Analytics events are sent only with the user's consent: the same answer the start screen
 * stored for personalised ads (PERSONALIZED, or a user outside the consent region).
 */
public class AnalyticsPolicy {

    public static boolean isEnabled(Context context) {
        return AdRequestFactory.isPersonalizedAllowed(context);
    }
}
