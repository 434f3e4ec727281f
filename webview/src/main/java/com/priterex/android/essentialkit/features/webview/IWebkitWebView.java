/*
 * Declares the operations a web view wrapper offers: loading content from a URL, an HTML string or
 * raw bytes, showing, hiding and placing the view, querying its state, and configuring JavaScript,
 * zoom, navigation and URL schemes.
 */
package com.priterex.android.essentialkit.features.webview;

import com.priterex.android.essentialkit.common.BytesWrapper;

public interface IWebkitWebView {

    void setViewListener(IWebViewListener viewListener) ;
    void loadUrl (String url);
    String getUrl( );
    String getTitle( );
    void loadHtmlString ( String htmlString, String baseUrl);
    /**
     * The content arrives as a byte wrapper plus a separate length, with MIME type, encoding and
     * base URL given explicitly.
     */
    void loadData ( BytesWrapper bytesWrapper,  int dataLength, String mimeType, String encoding, String baseUrl);

    void stopLoading ( );
    void show( );
    void hide( );
    void destroy( );
    void reload( );
    void setFrame ( float x, float y, float width, float height);
    void setStyle ( WebKitWebViewStyle style);
    double getProgress( );

    boolean isLoading ( );
    void setBackgroundColor ( float r, float g, float b, float alpha);
    void setJavaScriptEnabled ( boolean enabled);
    void setScalesPageToFit ( boolean scalesPageToFit);
    void setZoom(boolean zoom);
    void addNewScheme (String newScheme);
    void removeScheme (String scheme);
    void clearCache ( );
    void clearCookies ( );
    void setNavigation (boolean allowBack, boolean allowForward);
    /**
     * The script is passed as source text alongside a listener object for its evaluation.
     */
    void evaluateJavaScriptFromString ( String jsCode, IEvaluateJavaScriptListener evaluateJavaScriptListener);
    void setBounce (boolean enabled);

    void setCanGoBack(boolean canGoBack);
}
