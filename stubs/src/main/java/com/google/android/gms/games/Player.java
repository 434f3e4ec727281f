package com.google.android.gms.games;

/**
 * Stand-in for Google Play services (not the real library): a player. Here a player's id is the
 * id of the account it plays with.
 */
public class Player {

    private final String playerId;

    Player(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerId() {
        return playerId;
    }
}
