// Stands in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google Sign-In; not served
// here): gives the intent of the sign-in screen (Google Play services' GOOGLE_SIGN_IN activity).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        intent.setPackage("com.google.android.gms");
        intent.putExtra("requestEmail", options != null && options.isEmailRequested());
        return intent;
    }
}
