/*
 * Robolectric tests drive WebKitWebView through IWebkitWebView as the game would, then check the
 * real WebView, its ShadowWebView and the layout the view adds to the activity's content frame.
 * Setup builds an activity, creates the view and registers a listener that records each callback
 * as a word in heard. It also takes the layout, the WebView and the toolbar out of the view tree.
 * Most tests then call view methods, or fire WebViewClient and WebChromeClient callbacks by hand,
 * and compare heard, the getters, the shadow's state and view visibility with the expected
 * results.
 */
package com.priterex.android.essentialkit.features.webview;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.priterex.android.essentialkit.common.BytesWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebKitWebViewTest {

    /**
     * Keeps listener callbacks in arrival order, so the equality checks also fail when a callback
     * fires twice, too often or out of order.
     */
    private final List<String> heard = new ArrayList<>();
    private IWebkitWebView view;
    /**
     * Holds the last WebViewMessage the listener got, so its getters can be checked after the
     * navigation calls.
     */
    private WebViewMessage message;
    private WebView webView;
    private ShadowWebView page;
    private View layout;

    @Before
    public void createAsTheGameDoes() {
        // setup() takes the activity through its lifecycle so the content frame exists before the
        // view attaches its layout to it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new WebKitWebView(activity);
        view.setViewListener(new IWebViewListener() {
            public void onPageLoadStarted() { heard.add("started"); }
            public void onPageLoadFinished(String url) { heard.add("finished " + url); }
            public void onPageLoadError(String code, String description) { heard.add("error " + code + " " + description); }
            public void onMessageReceived(WebViewMessage m) { message = m; heard.add("message"); }
            public void onShow() { heard.add("show"); }
            public void onHide() { heard.add("hide"); }
        });
        // The layout is taken to be the content frame's first child, and its WebView the layout's
        // second child; if the view changes that order, these casts fail in every test.
        ViewGroup content = activity.findViewById(android.R.id.content);
        layout = content.getChildAt(0);
        webView = (WebView) ((ViewGroup) layout).getChildAt(1);
        page = shadowOf(webView);
    }

    /**
     * Finds a toolbar button by its exact text. Throwing AssertionError makes a missing button
     * fail the test with its name instead of a null pointer.
     */
    private TextView button(String word) {
        ViewGroup toolbar = (ViewGroup) ((ViewGroup) layout).getChildAt(0);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            TextView button = (TextView) toolbar.getChildAt(i);
            if (word.contentEquals(button.getText())) return button;
        }
        throw new AssertionError("no button " + word);
    }

    @Test
    public void pageLoadReachesListenerAndGetters() {
        String url = "https://example.com/a";
        view.loadUrl(url);
        assertEquals(url, page.getLastLoadedUrl());
        WebViewClient client = page.getWebViewClient();
        WebChromeClient chrome = page.getWebChromeClient();
        // The clients are invoked directly because the shadow loads nothing; the view has to track
        // loading and progress from these callbacks alone.
        client.onPageStarted(webView, url, null);
        chrome.onProgressChanged(webView, 40);
        assertTrue(view.isLoading());
        // The chrome client's 0 to 100 progress comes back as a fraction, so 40 reads as 0.4.
        assertEquals(0.4, view.getProgress(), 1e-9);
        chrome.onReceivedTitle(webView, "A");
        chrome.onProgressChanged(webView, 100);
        client.onPageFinished(webView, url);
        assertFalse(view.isLoading());
        assertEquals(1.0, view.getProgress(), 1e-9);
        assertEquals(url + " A", view.getUrl() + " " + view.getTitle());

        client.onPageStarted(webView, "https://example.com/b", null);
        // After stopLoading no finished callback is played, so heard keeps only started and the
        // error for the second page.
        view.stopLoading();
        assertFalse(view.isLoading());
        client.onReceivedError(webView, -2, "host lookup", "https://example.com/b");
        // The reload goes straight to the WebView, so the shadow counts exactly one invocation.
        view.reload();
        assertEquals(1, page.getReloadInvocations());
        assertEquals(List.of("started", "finished " + url, "started", "error -2 host lookup"), heard);
    }

    @Test
    public void htmlAndDataLoadWithTheirBaseUrl() {
        view.loadHtmlString("<b>hi</b>", "https://example.com/");
        ShadowWebView.LoadDataWithBaseURL html = page.getLastLoadDataWithBaseURL();
        assertEquals("https://example.com/ <b>hi</b> text/html", html.baseUrl + " " + html.data + " " + html.mimeType);

        // Only the given length of the buffer counts. In UTF-8 "<p>é</p>" is 9 bytes (é takes
        // two), so the trailing "left over" must be cut, and é must survive decoding with the
        // given charset.
        byte[] bytes = "<p>é</p>left over".getBytes(UTF_8);
        view.loadData(new BytesWrapper(bytes), "<p>é</p>".getBytes(UTF_8).length, "text/plain", "UTF-8", "file:///x/");
        ShadowWebView.LoadDataWithBaseURL data = page.getLastLoadDataWithBaseURL();
        assertEquals("file:///x/ <p>é</p> text/plain UTF-8",
                data.baseUrl + " " + data.data + " " + data.mimeType + " " + data.encoding);
    }

    @Test
    public void callsFromGameThreadShowFrameHideAndDestroyOnUiThread() throws Exception {
        Thread game = new Thread(() -> {
            view.setFrame(10, 20, 300, 400);
            view.show();
        });
        game.start();
        game.join(5000);
        // Until the main looper runs the posted work, the layout stays GONE; idling it applies
        // both the frame and visibility.
        assertEquals(View.GONE, layout.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, layout.getVisibility());
        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) layout.getLayoutParams();
        assertEquals(List.of(10, 20, 300, 400), List.of(frame.leftMargin, frame.topMargin, frame.width, frame.height));

        // Called on the main thread, hide takes effect without idling the looper.
        view.hide();
        assertEquals(View.GONE, layout.getVisibility());
        assertEquals(List.of("show", "hide"), heard);
        view.destroy();
        // destroy must detach the layout from the content frame and destroy the WebView.
        assertNull(layout.getParent());
        assertTrue(page.wasDestroyCalled());
    }

    @Test
    public void stylesShowTheirButtonsAndCloseHides() {
        // The toolbar is reached as the Close button's parent, so it stays the same view across
        // style changes.
        View toolbar = (View) button("Close").getParent();
        view.setStyle(WebKitWebViewStyle.Popup);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(View.GONE, button("Back").getVisibility());
        view.show();
        // Clicking Close must hide the view and report hide, just as a call to hide does.
        button("Close").performClick();
        assertEquals(View.GONE, layout.getVisibility());
        assertEquals(List.of("show", "hide"), heard);

        view.setStyle(WebKitWebViewStyle.Browser);
        assertEquals(View.VISIBLE, button("Back").getVisibility());
        assertEquals(View.VISIBLE, button("Forward").getVisibility());
        view.setStyle(WebKitWebViewStyle.Default);
        assertEquals(View.GONE, toolbar.getVisibility());
    }

    @Test
    public void aTapOnTheBarBesideCloseDoesNotReachTheGame() {
        ViewGroup content = (ViewGroup) layout.getParent();
        List<MotionEvent> gameHeard = new ArrayList<>();
        View game = new View(content.getContext());
        game.setOnTouchListener((v, event) -> gameHeard.add(event));
        content.addView(game, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setStyle(WebKitWebViewStyle.Popup);
        view.show();
        shadowOf(Looper.getMainLooper()).idle();

        TextView close = button("Close");
        // 10 pixels right of Close and halfway down it is still inside the toolbar, and the
        // assertion checks that it is still on screen.
        float x = close.getRight() + 10, y = close.getBottom() / 2f;
        assertTrue(x < content.getWidth());
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(List.of(), gameHeard);
    }

    @Test
    public void backAndForwardFollowHistoryNavigationAndBackKeySetting() {
        view.setStyle(WebKitWebViewStyle.Browser);
        page.pushEntryToHistory("https://a/");
        page.pushEntryToHistory("https://b/");
        // Button state refreshes when a page finishes, so the history is pushed first and then
        // onPageFinished is played.
        page.getWebViewClient().onPageFinished(webView, "https://b/");
        TextView back = button("Back");
        TextView forward = button("Forward");
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        // A disabled button must also look different, so the enabled Back and disabled Forward
        // colors differ.
        assertNotEquals(back.getCurrentTextColor(), forward.getCurrentTextColor());
        // The first flag of setNavigation turns Back off even while history allows it; setting it
        // back to true restores the button.
        view.setNavigation(false, true);
        assertFalse(back.isEnabled());
        view.setNavigation(true, true);
        back.performClick();
        assertEquals("https://a/", webView.getUrl());
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals("https://b/", webView.getUrl());

        // With setCanGoBack not yet called, the WebView does not consume the back key, so it can
        // reach the game.
        KeyEvent backUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertFalse(webView.dispatchKeyEvent(backUp));
        view.setCanGoBack(true);
        // Once enabled, both the down and up events are consumed, and the up event goes back one
        // entry.
        assertTrue(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(webView.dispatchKeyEvent(backUp));
        assertEquals("https://a/", webView.getUrl());
        // On the first history entry there is nowhere to go back to, so the key is passed on
        // again.
        assertFalse(webView.dispatchKeyEvent(backUp));
    }

    @Test
    public void navigationToRegisteredSchemeIsReportedNotLoaded() {
        WebViewClient client = page.getWebViewClient();
        view.addNewScheme("game");
        // A registered scheme is overridden and reported as a message, while https loads normally.
        assertTrue(client.shouldOverrideUrlLoading(webView, "game://shop?item=sword&count=2"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        view.removeScheme("game");
        // After removeScheme the URL loads again, so heard holds exactly one message.
        assertFalse(client.shouldOverrideUrlLoading(webView, "game://shop"));
        assertEquals(List.of("message"), heard);
        assertEquals("game://shop?item=sword&count=2 game shop",
                message.getUrl() + " " + message.getScheme() + " " + message.getHost());
        // Query arguments become a map of name to value, with both values kept as strings.
        assertEquals(Map.of("item", "sword", "count", "2"), message.getArguments());
    }

    @Test
    public void javaScriptGivesResultOrError() {
        List<String> outcomes = new ArrayList<>();
        IEvaluateJavaScriptListener listener = new IEvaluateJavaScriptListener() {
            public void onSuccess(String result) { outcomes.add("ok " + result); }
            public void onFailure(String error) { outcomes.add("failed " + error); }
        };
        // While JavaScript is disabled, evaluation fails at once through onFailure and never
        // reaches the WebView.
        view.evaluateJavaScriptFromString("1+1", listener);
        view.setJavaScriptEnabled(true);
        view.evaluateJavaScriptFromString("document.title", listener);
        assertEquals("document.title", page.getLastEvaluatedJavascript());
        // The WebView's result is handed on as is, JSON quotes included.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"A\"");
        assertEquals(List.of("failed JavaScript is disabled", "ok \"A\""), outcomes);
    }

    @Test
    public void lookAndClearingReachTheWebView() {
        view.setBackgroundColor(1, 0.5f, 0, 1);
        // Channels are floats from 0 to 1 scaled to bytes, so 0.5 gives 127.5 and the test expects
        // 128.
        assertEquals(Color.argb(255, 255, 128, 0), page.getBackgroundColor());
        view.setBounce(false);
        assertEquals(View.OVER_SCROLL_NEVER, webView.getOverScrollMode());
        view.clearCache();
        assertTrue(page.wasClearCacheCalled());
        CookieManager.getInstance().setCookie("https://example.com", "a=1");
        view.clearCookies();
        // clearCookies goes through the shared CookieManager, so a cookie set there beforehand
        // must be gone.
        assertNull(CookieManager.getInstance().getCookie("https://example.com"));
    }
}
