/*
 * Callback contract for page-load start and finish, load errors, received messages and show/hide
 * changes.
 */
package com.priterex.android.essentialkit.features.webview;

public interface IWebViewListener {
    void onPageLoadStarted();
    void onPageLoadFinished(String url);
    void onPageLoadError(String errorCode, String description);
    void onMessageReceived(WebViewMessage message);
    void onShow();
    void onHide();
}
