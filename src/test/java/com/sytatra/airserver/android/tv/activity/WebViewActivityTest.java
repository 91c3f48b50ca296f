/*
 * Starts WebViewActivity with ACTION_VIEW intents and inspects the shadow WebView. The tests check
 * which URL loads for each scheme and host, the WebView settings and the result code. They also
 * check that an exit broadcast finishes the activity and that destroy clears the page and drops
 * the exit receiver.
 */
package com.sytatra.airserver.android.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sytatra.airserver.android.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * setup() runs through resume, so the URL has been loaded when this returns.
     */
    private static ActivityController<WebViewActivity> open(String uri) {
        return Robolectric.buildActivity(WebViewActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
    }

    private static WebView webView(ActivityController<WebViewActivity> controller) {
        return controller.get().findViewById(R.id.webview);
    }

    @Test
    public void loadsThePageAndClosesOnTheExitBroadcast() {
        ActivityController<WebViewActivity> controller = open("https://example.org/help?x=1");
        WebView webView = webView(controller);
        // An https URI loads exactly as given, query included, and the result is set to RESULT_OK.
        assertEquals("https://example.org/help?x=1", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        WebSettings settings = webView.getSettings();
        // Script and DOM storage are on, media may play without a user gesture, and both file and
        // content access are off.
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        assertEquals(Color.BLACK, shadowOf(webView).getBackgroundColor());

        // The exit broadcast is delivered on the main looper, so the looper is idled before the
        // activity can be seen finishing.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WebViewActivity.EXIT_WEBVIEW));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());

        // Destroy loads about:blank and unregisters the exit receiver, so no registered receiver
        // still handles EXIT_WEBVIEW.
        controller.destroy();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.intentFilter.hasAction(WebViewActivity.EXIT_WEBVIEW)));
    }

    @Test
    public void knownHostsLoadTheirFixedPagesAndOtherSchemesFinish() {
        assertEquals("https://www.vendor.example/Buy/PartnerTV", shadowOf(webView(open("app://buy"))).getLastLoadedUrl());
        assertTrue(shadowOf(webView(open("app://miracast"))).getLastLoadedUrl().startsWith("https://support.microsoft.com/"));
        assertTrue(shadowOf(webView(open("app://googlecast"))).getLastLoadedUrl().startsWith("https://support.google.com/chromecast/"));
        assertEquals("http://example.org/", shadowOf(webView(open("http://example.org/"))).getLastLoadedUrl());

        // A file URI is refused: the activity finishes with RESULT_CANCELED before anything is
        // loaded.
        ActivityController<WebViewActivity> refused = open("file://sdcard/page.html");
        assertTrue(refused.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused.get()).getResultCode());
        assertNull(shadowOf(webView(refused)).getLastLoadedUrl());
    }
}
