package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services (not the real library): what a sign-in asks for. The stand-in
 * knows only the games sign-in.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }
}
