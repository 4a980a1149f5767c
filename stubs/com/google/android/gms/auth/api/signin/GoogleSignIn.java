// Stands in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google Sign-In; not served here).
// The Google account of the device is what a run or a test sets with setDeviceAccount(email) (or the
// system property "google.signin.email"); none is set by default. The sign-in screen (the intent of
// GoogleSignInClient.getSignInIntent) signs that account in: getSignedInAccountFromIntent succeeds with
// it, and from then on getLastSignedInAccount returns it. With no account it fails.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private static String deviceAccount = null;
    private static GoogleSignInAccount signedIn = null;

    private GoogleSignIn() {
    }

    // sets the device's Google account (null = none) and signs out
    public static synchronized void setDeviceAccount(String email) {
        deviceAccount = email;
        signedIn = null;
    }

    static synchronized String deviceAccountEmail() {
        if (deviceAccount != null) return deviceAccount;
        String prop = System.getProperty("google.signin.email");
        return (prop == null || prop.isEmpty()) ? null : prop;
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = deviceAccountEmail();
        if (data == null || email == null) {
            return Tasks.forException(new IllegalStateException("Google sign-in failed: no account"));
        }
        signedIn = new GoogleSignInAccount(email);
        return Tasks.forResult(signedIn);
    }
}
