package com.priterex.android.essentialkit.features.cloudservices;

/**
 * Why the cloud data changed under the game.
 */
public enum ExternalChangeReason {
    InitialSync,
    ServerSync,
    UserChange
}
