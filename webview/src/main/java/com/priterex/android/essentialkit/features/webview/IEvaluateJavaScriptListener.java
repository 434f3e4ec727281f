/*
 * Callback contract that receives either a JavaScript evaluation's result string or an error
 * message.
 */
package com.priterex.android.essentialkit.features.webview;

interface IEvaluateJavaScriptListener {
    void onSuccess(String result);
    void onFailure(String error);
}
