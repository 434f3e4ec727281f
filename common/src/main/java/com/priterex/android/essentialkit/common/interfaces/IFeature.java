package com.priterex.android.essentialkit.common.interfaces;

/**
 * Implemented by every feature the game creates.
 */
public interface IFeature {

    String getFeatureName();

    default boolean canHandleUrlSchemeLink(String url) {
        return false;
    }

    default boolean canHandleUniversalLink(String url) {
        return false;
    }
}
