package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services (not the real library): the account the player signed in
 * with.
 */
public class GoogleSignInAccount {

    private final String id;

    public GoogleSignInAccount(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
