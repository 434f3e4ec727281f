package com.priterex.android.essentialkit.features.socialauth;

import com.google.android.gms.games.Player;

/**
 * Result of GoogleAuth.Authenticate: the signed-in player, or why signing in failed.
 */
public interface IAuthenticationListener {
    void onSuccess(Player player);
    void onFailure(String error);
}
