// Stands in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Sign-In; not served
// here): a signed-in Google account; only its e-mail address is kept.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
