/*
 * Callback pair notified when a view is shown or hidden.
 */
package com.priterex.android.essentialkit.features.webview;

public interface IVisibilityListener {
    void onShow();
    void onHide();
}
