/*
 * Builds, on the UI thread, a vertical layout with an optional toolbar of text buttons above a
 * WebView, and lays it hidden over the Activity's content. Every command assumes createViews has
 * already run, because each one reaches the views through runOnUiThread. The WebViewClient and
 * WebChromeClient subclasses copy the URL, title, progress and loading state into volatile fields
 * that the getters read, and pass page events and links with registered schemes to the
 * IWebViewListener. Back and Forward are enabled only when the game allows them and the WebView's
 * history permits, and this is recomputed after each navigation.
 */
package com.priterex.android.essentialkit.features.webview;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priterex.android.essentialkit.common.BytesWrapper;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A web page laid over the game's Activity. The game may call from any thread: the work on the
 * views is done on the UI thread, and the getters answer from what the WebView's clients reported.
 */
public class WebKitWebView implements IWebkitWebView {

    private final Activity activity;
    /**
     * The game can add or remove schemes from its own thread while the WebViewClient reads them,
     * so the set is synchronized.
     */
    private final Set<String> schemes = Collections.synchronizedSet(new HashSet<String>());
    /**
     * These volatile fields are written by the WebView's clients and read by the getters from any
     * thread.
     */
    private volatile IWebViewListener viewListener;
    private volatile String url;
    private volatile String title;
    private volatile double progress;
    private volatile boolean loading;

    // Touched on the UI thread only
    private LinearLayout layout;
    private LinearLayout toolbar;
    private WebView webView;
    private TextView backButton;
    private TextView forwardButton;
    /**
     * Set by setNavigation; updateButtons combines each flag with the WebView's history, so false
     * keeps a button disabled even when there is a page to go to.
     */
    private boolean allowBack = true;
    private boolean allowForward = true;
    /**
     * False until setCanGoBack turns it on, so by default the back key is not used for page
     * history.
     */
    private boolean backKeyGoesBack;

    public WebKitWebView(Activity activity) {
        this.activity = activity;
        activity.runOnUiThread(this::createViews);
    }

    /**
     * The layout starts GONE until show. The toolbar starts GONE until setStyle picks a style
     * other than Default.
     */
    private void createViews() {
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setVisibility(View.GONE);

        toolbar = new LinearLayout(activity);
        toolbar.setBackgroundColor(Color.DKGRAY);
        toolbar.setVisibility(View.GONE);
        // The bar takes the touches that fall on it, rather than the game's view under it.
        toolbar.setClickable(true);
        // Going back or forward moves the history position, so both buttons are recomputed
        // afterwards.
        backButton = createButton("Back", v -> {
            webView.goBack();
            updateButtons();
        });
        forwardButton = createButton("Forward", v -> {
            webView.goForward();
            updateButtons();
        });
        // Close runs the same path as the game calling hide, so onHide is reported either way.
        createButton("Close", v -> hide());
        layout.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        webView = new WebView(activity) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // The back key is kept only when it is wanted and the history has a page behind.
                // Otherwise it goes to the default handling, which can reach the Activity.
                if (event.getKeyCode() != KeyEvent.KEYCODE_BACK || !backKeyGoesBack || !canGoBack()) {
                    return super.dispatchKeyEvent(event);
                }
                // Both the down and up events are consumed so neither reaches the Activity, but
                // only the up event navigates, so one press goes back exactly one page.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    goBack();
                    updateButtons();
                }
                return true;
            }
        };
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new ChromeClient());
        // A height of 0 with weight 1 makes the WebView fill all the space the toolbar leaves.
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Run once here so both buttons start disabled, because a new WebView has no history.
        updateButtons();

        // Full screen until setFrame gives it a position and size.
        activity.addContentView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private TextView createButton(String word, View.OnClickListener onClick) {
        // 12 density-independent pixels converted to pixels. For example, at density 2.0 this is
        // 24 px on each side.
        int padding = Math.round(12 * activity.getResources().getDisplayMetrics().density);
        TextView button = new TextView(activity);
        button.setText(word);
        button.setPadding(padding, padding, padding, padding);
        // The first matching state set wins: the set with minus state_enabled matches a disabled
        // button, which turns gray, and the empty set matches the rest, which stay white. Swapping
        // the order would leave every button white.
        button.setTextColor(new ColorStateList(new int[][] { { -android.R.attr.state_enabled }, {} },
                new int[] { Color.GRAY, Color.WHITE }));
        button.setOnClickListener(onClick);
        toolbar.addView(button);
        return button;
    }

    private void updateButtons() {
        backButton.setEnabled(allowBack && webView.canGoBack());
        forwardButton.setEnabled(allowForward && webView.canGoForward());
    }

    @Override
    public void setViewListener(IWebViewListener viewListener) {
        this.viewListener = viewListener;
    }

    @Override
    public void loadUrl(String url) {
        activity.runOnUiThread(() -> webView.loadUrl(url));
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void loadHtmlString(String htmlString, String baseUrl) {
        activity.runOnUiThread(() -> webView.loadDataWithBaseURL(baseUrl, htmlString, "text/html", "UTF-8", null));
    }

    @Override
    public void loadData(BytesWrapper bytesWrapper, int dataLength, String mimeType, String encoding, String baseUrl) {
        // Only the first dataLength bytes are decoded, using the named charset, on the caller's
        // thread before the work is posted. An unknown charset name throws there, not on the UI
        // thread.
        String data = new String(bytesWrapper.getBytes(), 0, dataLength, Charset.forName(encoding));
        activity.runOnUiThread(() -> webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, null));
    }

    @Override
    public void stopLoading() {
        activity.runOnUiThread(() -> {
            webView.stopLoading();
            loading = false;
        });
    }

    @Override
    public void show() {
        activity.runOnUiThread(() -> {
            layout.setVisibility(View.VISIBLE);
            if (viewListener != null) {
                viewListener.onShow();
            }
        });
    }

    @Override
    public void hide() {
        activity.runOnUiThread(() -> {
            layout.setVisibility(View.GONE);
            if (viewListener != null) {
                viewListener.onHide();
            }
        });
    }

    @Override
    public void destroy() {
        activity.runOnUiThread(() -> {
            ((ViewGroup) layout.getParent()).removeView(layout);
            webView.destroy();
        });
    }

    @Override
    public void reload() {
        activity.runOnUiThread(() -> webView.reload());
    }

    @Override
    public void setFrame(float x, float y, float width, float height) {
        activity.runOnUiThread(() -> {
            // The float arguments are rounded to whole pixels, so x = 10.6 gives a left margin of
            // 11. FrameLayout parameters match those the layout was added with in createViews.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(width), Math.round(height));
            params.leftMargin = Math.round(x);
            params.topMargin = Math.round(y);
            layout.setLayoutParams(params);
        });
    }

    @Override
    public void setStyle(WebKitWebViewStyle style) {
        activity.runOnUiThread(() -> {
            // Default hides the whole toolbar and Browser shows all three buttons. Any other style
            // shows the toolbar with only Close.
            toolbar.setVisibility(style == WebKitWebViewStyle.Default ? View.GONE : View.VISIBLE);
            int navigation = style == WebKitWebViewStyle.Browser ? View.VISIBLE : View.GONE;
            backButton.setVisibility(navigation);
            forwardButton.setVisibility(navigation);
        });
    }

    @Override
    public double getProgress() {
        return progress;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setBackgroundColor(float r, float g, float b, float alpha) {
        // Each component runs from 0 to 1 and is scaled to 0 to 255. For example, r = 0.5 gives
        // Math.round(127.5) = 128.
        int color = Color.argb(Math.round(alpha * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
        activity.runOnUiThread(() -> webView.setBackgroundColor(color));
    }

    @Override
    public void setJavaScriptEnabled(boolean enabled) {
        activity.runOnUiThread(() -> webView.getSettings().setJavaScriptEnabled(enabled));
    }

    @Override
    public void setScalesPageToFit(boolean scalesPageToFit) {
        activity.runOnUiThread(() -> {
            WebSettings settings = webView.getSettings();
            // Wide viewport and overview mode are switched together: the page is laid out at its
            // own width and then zoomed out to fit.
            settings.setUseWideViewPort(scalesPageToFit);
            settings.setLoadWithOverviewMode(scalesPageToFit);
        });
    }

    @Override
    public void setZoom(boolean zoom) {
        activity.runOnUiThread(() -> {
            WebSettings settings = webView.getSettings();
            settings.setSupportZoom(zoom);
            settings.setBuiltInZoomControls(zoom);
        });
    }

    @Override
    public void addNewScheme(String newScheme) {
        schemes.add(newScheme);
    }

    @Override
    public void removeScheme(String scheme) {
        schemes.remove(scheme);
    }

    @Override
    public void clearCache() {
        activity.runOnUiThread(() -> webView.clearCache(true));
    }

    @Override
    public void clearCookies() {
        activity.runOnUiThread(() -> CookieManager.getInstance().removeAllCookies(null));
    }

    @Override
    public void setNavigation(boolean allowBack, boolean allowForward) {
        activity.runOnUiThread(() -> {
            this.allowBack = allowBack;
            this.allowForward = allowForward;
            updateButtons();
        });
    }

    @Override
    public void evaluateJavaScriptFromString(String jsCode, IEvaluateJavaScriptListener evaluateJavaScriptListener) {
        activity.runOnUiThread(() -> {
            // When JavaScript is disabled, the listener gets a failure and the code is never run.
            // Otherwise evaluateJavascript passes its result string to onSuccess.
            if (webView.getSettings().getJavaScriptEnabled()) {
                webView.evaluateJavascript(jsCode, evaluateJavaScriptListener::onSuccess);
            } else {
                evaluateJavaScriptListener.onFailure("JavaScript is disabled");
            }
        });
    }

    @Override
    public void setBounce(boolean enabled) {
        activity.runOnUiThread(() -> webView.setOverScrollMode(enabled ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER));
    }

    @Override
    public void setCanGoBack(boolean canGoBack) {
        // Posted to the UI thread because dispatchKeyEvent reads this flag there.
        activity.runOnUiThread(() -> backKeyGoesBack = canGoBack);
    }

    private class Client extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!schemes.contains(Uri.parse(url).getScheme())) {
                return false;
            }
            if (viewListener != null) {
                viewListener.onMessageReceived(new WebViewMessage(url));
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set on start as well as on finish, so getUrl reports the page being loaded before it
            // completes.
            WebKitWebView.this.url = url;
            loading = true;
            updateButtons();
            if (viewListener != null) {
                viewListener.onPageLoadStarted();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            WebKitWebView.this.url = url;
            loading = false;
            updateButtons();
            if (viewListener != null) {
                viewListener.onPageLoadFinished(url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The URL is left unchanged, and the numeric error code is passed as text, so -2
            // becomes "-2".
            loading = false;
            if (viewListener != null) {
                viewListener.onPageLoadError(String.valueOf(errorCode), description);
            }
        }
    }

    private class ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // WebView reports progress from 0 to 100, and getProgress gives it as a fraction; 45
            // becomes 0.45.
            progress = newProgress / 100.0;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            WebKitWebView.this.title = title;
        }
    }
}
