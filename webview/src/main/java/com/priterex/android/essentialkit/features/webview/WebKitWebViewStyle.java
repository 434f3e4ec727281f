package com.priterex.android.essentialkit.features.webview;

/**
 * The look of the web view: the page alone, with a Close button, or with Back, Forward and Close.
 */
public enum WebKitWebViewStyle {
    Default,
    Popup,
    Browser
}
