package com.priterex.android.essentialkit.features.socialauth;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.Task;
import com.priterex.android.essentialkit.common.ConnectorFragment;
import com.priterex.android.essentialkit.utilities.Logger;

/**
 * Signs the player in to Google Play Games and remembers the signed-in player's id for the whole
 * app.
 */
public class GoogleAuth {

    private static volatile String playerId;
    private static volatile String playerAccountId;

    private final Context context;

    private GoogleAuth(Context context) {
        this.context = context;
    }

    /**
     * The interactive sign-in needs context to be an Activity.
     */
    public static GoogleAuth getInstance(Context context) {
        return new GoogleAuth(context);
    }

    /**
     * Play services remember the account across launches, but it counts as signed in only once a
     * sign-in in this process has loaded its player.
     */
    public boolean hasLastSignedInAccount() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return account != null && playerAccountId != null && playerAccountId.equals(account.getId());
    }

    /**
     * Null until a sign-in has loaded the player.
     */
    public String getPlayerId() {
        return playerId;
    }

    /**
     * Tries a silent sign-in first. When that fails and silentOnly is false, the sign-in intent is
     * shown to the user.
     */
    public void Authenticate(final IAuthenticationListener listener, boolean silentOnly) {
        final GoogleSignInClient client = GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        client.silentSignIn().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                loadPlayer(task.getResult(), listener);
            } else if (silentOnly) {
                listener.onFailure(task.getException().getMessage());
            } else {
                ConnectorFragment.launchIntent(client.getSignInIntent(), (Activity) context, (resultCode, data, launched) -> {
                    Task<GoogleSignInAccount> result = GoogleSignIn.getSignedInAccountFromIntent(data);
                    if (result.isSuccessful()) {
                        loadPlayer(result.getResult(), listener);
                    } else {
                        listener.onFailure(result.getException().getMessage());
                    }
                });
            }
        });
    }

    private void loadPlayer(GoogleSignInAccount account, final IAuthenticationListener listener) {
        Games.getPlayersClient(context, account).getCurrentPlayer().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                playerId = task.getResult().getPlayerId();
                playerAccountId = account.getId();
                Logger.debug("Signed in as player " + playerId);
                listener.onSuccess(task.getResult());
            } else {
                listener.onFailure(task.getException().getMessage());
            }
        });
    }
}
