/*
 * Tests HtmlImageGetter through Html.fromHtml, using a local HTTP server that serves one 30 by 20
 * PNG and counts the requests it receives. The drawable for an img tag draws nothing at first.
 * Once the download's posted work runs on the main looper, the drawable takes the image's size,
 * invalidates itself through its callback and draws a bitmap. A source that is not a URL, or a
 * path the server does not serve, leaves the drawable drawing nothing.
 */
package com.priterex.android.essentialkit.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HtmlImageGetterTest {

    private HttpServer server;
    private int requests;

    @Before
    public void serveImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        // Port 0 lets the system choose a free port, which the tests read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's thread; the test thread only polls requests.
        server.createContext("/x.png", exchange -> {
            requests++;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Each source must give exactly one ImageSpan with a non-null drawable, whether or not the
     * download succeeds.
     */
    private Drawable imageOf(String source) {
        Spanned text = Html.fromHtml("<p>A <img src=\"" + source + "\"> B</p>", new HtmlImageGetter(), null);
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertNotNull(spans[0].getDrawable());
        return spans[0].getDrawable();
    }

    /** What drawing the drawable adds to a canvas. */
    private static String drawn(Drawable drawable) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        // The canvas shadow records draw calls as text. Cutting off the blank canvas's description
        // leaves only what the drawable drew, so "" means nothing was drawn.
        String blank = shadowOf(canvas).getDescription();
        drawable.draw(canvas);
        return shadowOf(canvas).getDescription().substring(blank.length());
    }

    /** Runs what the download posts to the main thread, within a bounded wait. */
    private void awaitDownload(int expectedRequests) throws InterruptedException {
        // First waits up to 500 × 10 ms, about 5 s, for the server to count the expected requests;
        // with 0 expected this loop ends at once. Then it idles the main looper 50 times over
        // about 0.5 s, so work posted when a download finishes gets to run.
        for (int i = 0; i < 500 && requests < expectedRequests; i++) {
            Thread.sleep(10);
        }
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void imageDrawsOnceDownloaded() throws Exception {
        Drawable drawable = imageOf("http://127.0.0.1:" + server.getAddress().getPort() + "/x.png");
        // Before the download, the placeholder draws nothing.
        assertEquals("", drawn(drawable));
        List<Drawable> redrawn = new ArrayList<>();
        // The callback is set after imageOf but before waiting, so the invalidation at the end of
        // the download is recorded.
        drawable.setCallback(new Drawable.Callback() {
            public void invalidateDrawable(Drawable who) { redrawn.add(who); }
            public void scheduleDrawable(Drawable who, Runnable what, long when) { }
            public void unscheduleDrawable(Drawable who, Runnable what) { }
        });

        awaitDownload(1);
        // Exactly one invalidation, for this drawable, shows that the view was asked to redraw
        // once.
        assertEquals(List.of(drawable), redrawn);
        assertEquals(1, requests);
        assertEquals(30, drawable.getBounds().width());
        assertEquals(20, drawable.getBounds().height());
        assertTrue(drawn(drawable), drawn(drawable).contains("Bitmap"));
    }

    @Test
    public void badSourceOrFailedDownloadDrawsNothing() throws Exception {
        Drawable notUrl = imageOf("not a url");
        // No context matches /missing.png, so the JDK server answers 404 without reaching the
        // handler and requests stays 0.
        Drawable missing = imageOf("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.png");
        awaitDownload(0);
        assertEquals("", drawn(notUrl));
        assertEquals("", drawn(missing));
    }
}
