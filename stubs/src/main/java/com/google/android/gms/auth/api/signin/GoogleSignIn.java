package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Play services (not the real library). The user answers the sign-in intent
 * with the chosen account's id in the result's EXTRA_ACCOUNT_ID; the last account signed in is
 * remembered for the whole process.
 */
public final class GoogleSignIn {

    public static final String EXTRA_ACCOUNT_ID = "com.google.android.gms.stubs.ACCOUNT_ID";

    static volatile GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_ID);
        if (id == null) {
            return Tasks.forException(new Exception("Sign-in cancelled"));
        }
        lastSignedInAccount = new GoogleSignInAccount(id);
        return Tasks.forResult(lastSignedInAccount);
    }
}
