/*
 * These tests drive ADAndroidWebViewController under Robolectric, always starting from a
 * controller built with id 5 on a separate "core" thread while the test thread idles the main
 * looper. They check the WebView settings and how a Cast launch URL, whose "app" parameter carries
 * base64 JSON, is unpacked into the loaded URL, extra headers and a PlatformBridge. Further tests
 * cover the page's message channel and the callbacks forwarded to the core, which show up as exact
 * "ADAndroidWebViewController.c_..." log lines under tag "core". The rest cover navigation and
 * lifecycle calls, script injection for the receiver framework, and CORS handling of intercepted
 * requests against a local HttpServer. setUp fills the activity, controller and webView fields
 * shared by the tests.
 */
package org.qtproject.qt5.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.sytatra.airserver.android.tv.cast.PlatformBridge;
import com.sytatra.airserver.android.tv.cast.WebMessageHandler;
import com.sytatra.airserver.android.tv.utils.QLog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class ADAndroidWebViewControllerTest {

    /**
     * The app URL inside the Cast payload; loading a launch URL is expected to load this URL
     * instead and to give its host to the bridge.
     */
    private static final String APP_URL = "https://receiver.example/app.html";
    private Activity activity;
    private ADAndroidWebViewController controller;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        QLog.setup(RuntimeEnvironment.getApplication());
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0";
        // Installed before the controller is built, since the constructor runs inside setUp.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The id 5 is the first argument of every c_ call that the asserts look for.
        controller = createFromCoreThread(5);
        webView = controller.getWebView();
    }

    /** As the core does it: the constructor runs on a thread of the core's and waits for the UI thread. */
    private ADAndroidWebViewController createFromCoreThread(long id) throws InterruptedException {
        AtomicReference<ADAndroidWebViewController> created = new AtomicReference<>();
        // The constructor waits for work posted to the main looper. Only the test thread runs that
        // looper, so it has to keep idling it while this thread lives.
        Thread core = new Thread(() -> created.set(new ADAndroidWebViewController(activity, id)));
        core.start();
        // Idling first and then joining for at most 10 ms lets the posted work run; a plain join
        // would never return.
        while (core.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            core.join(10);
        }
        // If the constructor threw, the thread ends without setting the reference and this returns
        // null.
        return created.get();
    }

    /**
     * The JSON is encoded as URL-safe base64 without line breaks and passed as the "app"
     * parameter. loadUrl is then expected to load APP_URL with the CAST-CERT header, report
     * ipcPort 8009 as "port-for-web-server" "8009", and send de-DE as Accept-Language.
     */
    private static String castAppUrl(String sessionId) throws Exception {
        JSONObject app = new JSONObject()
                .put("applictionUrl", APP_URL).put("acceptLanguage", "de-DE").put("ipcPort", 8009).put("sessionId", sessionId)
                .put("httpHeaders", new JSONObject().put("CAST-CERT", "cert"));
        return "https://launcher.example/launch?app="
                + Base64.encodeToString(app.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private static long coreHeard(String call) {
        // equals, not contains: the argument list must match exactly, as in "c_onPageStarted(5,
        // url, null)".
        return ShadowLog.getLogsForTag("core").stream().filter(log -> log.msg.equals("ADAndroidWebViewController." + call)).count();
    }

    private static WebResourceRequest request(String url, String method, Map<String, String> headers) {
        return request(url, method, headers, false);
    }

    /**
     * isRedirect and hasGesture are always false. The three-argument form passes mainFrame false,
     * and that value decides whether onReceivedError reaches the core.
     */
    private static WebResourceRequest request(String url, String method, Map<String, String> headers, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    private void finishPageLoad() {
        // Runs the client's callbacks for a successful page load in the shadow, with no real
        // navigation.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
    }

    @Test
    public void aCastAppLoadsWithItsBridgesHeadersAndUserAgent() throws Exception {
        WebSettings settings = webView.getSettings();
        // The CrKey suffix is already present after construction, before any URL is loaded.
        assertTrue(settings.getUserAgentString().endsWith(" CrKey/1.42.183786"));
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, settings.getMixedContentMode());

        controller.loadUrl(castAppUrl("s1"));
        assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());
        // The payload's httpHeaders object becomes exactly the extra headers of the load.
        assertEquals(Map.of("CAST-CERT", "cert"), shadowOf(webView).getLastAdditionalHttpHeaders());
        assertTrue(settings.getUserAgentString().endsWith(" CrKey/1.42.183786"));
        PlatformBridge bridge = (PlatformBridge) shadowOf(webView).getJavascriptInterface("platformBridge");
        assertEquals("receiver.example", bridge.getHost());
        assertEquals("8009", bridge.queryPlatformValueJSON("port-for-web-server"));
        JSONObject headers = new JSONObject(bridge.getXHRHeaders());
        assertEquals("de-DE", headers.getString("Accept-Language"));
        assertEquals("cert", headers.getString("CAST-CERT"));
        // CAST-DEVICE-CAPABILITIES holds a JSON string inside the headers JSON, so it is parsed a
        // second time.
        assertTrue(new JSONObject(headers.getString("CAST-DEVICE-CAPABILITIES")).getBoolean("display_supported"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("displayBridge"));
        assertNotNull(ReflectionHelpers.getField(controller, "m_webMessageHandler"));
        // loadUrl itself reports the page start once, with a null favicon argument.
        assertEquals(1, coreHeard("c_onPageStarted(5, " + APP_URL + ", null)"));
        // Matched as one exact string of level, source, line and text; any change to these values
        // breaks the count.
        assertEquals(1, coreHeard("c_onConsoleMessage(5, 4, loadUrl, 632, URL: " + APP_URL + ")"));
    }

    @Test
    public void aPlainUrlOrABadPayloadLoadsWithADefaultBridge() throws Exception {
        controller.loadUrl("https://plain.example/page");
        PlatformBridge bridge = (PlatformBridge) shadowOf(webView).getJavascriptInterface("platformBridge");
        assertEquals("plain.example", bridge.getHost());
        // Without a Cast payload, the user agent takes the AppleCoreMedia form instead of the
        // CrKey one, yet the capabilities header is still sent.
        assertTrue(webView.getSettings().getUserAgentString().startsWith("AppleCoreMedia/"));
        assertTrue(shadowOf(webView).getLastAdditionalHttpHeaders().containsKey("CAST-DEVICE-CAPABILITIES"));
        assertEquals(1, coreHeard("c_onPageStarted(5, https://plain.example/page, null)"));

        // A payload that the controller fails to parse: the launcher URL itself is loaded, its
        // host goes to the bridge, and the parse error is logged.
        controller.loadUrl("https://bad.example/launch?app=bm90IGpzb24");
        assertEquals("https://bad.example/launch?app=bm90IGpzb24", shadowOf(webView).getLastLoadedUrl());
        assertEquals("bad.example", ((PlatformBridge) shadowOf(webView).getJavascriptInterface("platformBridge")).getHost());
        assertTrue(ShadowLog.getLogsForTag("ADWebViewController").stream().anyMatch(log -> log.msg.startsWith("error parsing url payload")));
    }

    @Test
    public void platformBridgeCalls() throws Exception {
        controller.loadUrl("https://plain.example/page");
        PlatformBridge bridge = (PlatformBridge) shadowOf(webView).getJavascriptInterface("platformBridge");
        // optString yields "true" whether the flag is stored as a boolean or as a string.
        assertEquals("true", new JSONObject(bridge.queryPlatformValueJSON("receiver-flags")).optString("enable_sleep_timer_button"));
        assertEquals("false", bridge.queryPlatformValueJSON("is-remote-control-mode-enabled"));
        // An unknown key gives null rather than a JSON value.
        assertNull(bridge.queryPlatformValueJSON("unknown"));
        assertTrue(bridge.canDisplayTypePlatform("plain.example", "video/mp4", true));
        assertFalse(bridge.canDisplayTypePlatform("plain.example", "video/x-unknown", false));
        // The DRM error is shown to the user as a Toast.
        bridge.showDrmError();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("DRM protected content detected."));
    }

    @Test
    public void theMessageChannelCarriesOpenMessageAndClose() throws Exception {
        finishPageLoad();
        controller.loadUrl(castAppUrl("s2"));
        shadowOf(Looper.getMainLooper()).idle();
        // The first pair of ports created; index 1 is the end given to the page, and get(0)
        // assumes no ports were created before this load.
        RoboWebMessagePort[] ports = shadowOf(webView).getCreatedPorts().get(0);
        RoboWebMessagePort page = ports[1];

        // Expected protocol: OPEN is answered with OPENED, a MESSAGE with the same message, and
        // CLOSE with CLOSED. After CLOSE, the late MESSAGE gets no reply.
        page.postMessage(new WebMessage("{\"type\":\"OPEN\"}"));
        page.postMessage(new WebMessage("{\"type\":\"MESSAGE\",\"data\":\"hi\"}"));
        page.postMessage(new WebMessage("{\"type\":\"CLOSE\"}"));
        page.postMessage(new WebMessage("{\"type\":\"MESSAGE\",\"data\":\"late\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("{\"type\":\"OPENED\"}", "{\"type\":\"MESSAGE\",\"data\":\"hi\"}", "{\"type\":\"CLOSED\"}"),
                page.getReceivedMessages());

        WebMessageHandler handler = ReflectionHelpers.getField(controller, "m_webMessageHandler");
        try {
            // Called directly to reach the handler's end-of-life state; finalize is declared to
            // throw Throwable, so any failure is rethrown as an AssertionError.
            handler.finalize();
        } catch (Throwable t) {
            throw new AssertionError(t);
        }
        page.postMessage(new WebMessage("{\"type\":\"OPEN\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        // After finalize, an OPEN gets CLOSED, the fourth message the page has received.
        assertEquals("{\"type\":\"CLOSED\"}", page.getReceivedMessages().get(3));
    }

    @Test
    public void pageEventsReachTheCore() throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        controller.loadUrl(castAppUrl("s4"));
        // isLoading turns true as soon as loadUrl is called, before any client callback.
        assertTrue(controller.isLoading());
        client.onPageStarted(webView, APP_URL, null);
        // A start for a URL other than the loaded app is not forwarded: the count for APP_URL is 2
        // (one from loadUrl, one from here) and the frame URL's is 0.
        client.onPageStarted(webView, "https://plain.example/frame", null);
        assertEquals(2, coreHeard("c_onPageStarted(5, " + APP_URL + ", null)"));
        assertEquals(0, coreHeard("c_onPageStarted(5, https://plain.example/frame, null)"));

        chrome.onProgressChanged(webView, 60);
        // onPageFinished at 60% progress changes nothing: progress stays 60, loading stays true
        // and no finish reaches the core.
        client.onPageFinished(webView, APP_URL);
        assertEquals(60, controller.getProgress());
        assertTrue(controller.isLoading());
        assertEquals(0, coreHeard("c_onPageFinished(5, " + APP_URL + ")"));
        int ports = shadowOf(webView).getCreatedPorts().size();
        // Reaching 100 forwards the progress and a page finish for the WebView's current URL, and
        // ends loading.
        chrome.onProgressChanged(webView, 100);
        assertEquals(1, coreHeard("c_onProgressChanged(5, 100)"));
        assertEquals(1, coreHeard("c_onPageFinished(5, " + webView.getUrl() + ")"));
        assertFalse(controller.isLoading());
        // the page's message channel is set up when the finish comes from the progress
        assertEquals(ports + 1, shadowOf(webView).getCreatedPorts().size());

        chrome.onReceivedTitle(webView, "Title");
        chrome.onReceivedIcon(webView, null);
        assertEquals(1, coreHeard("c_onReceivedTitle(5, Title)"));
        assertEquals(1, coreHeard("c_onReceivedIcon(5, null)"));
        // Between them, the four levels should yield console codes 0, 1, 2 and 4, each heard
        // exactly once, and every call returns false. The earlier loadUrl message has a different
        // source, so it does not change these counts.
        ConsoleMessage.MessageLevel[] levels = {ConsoleMessage.MessageLevel.DEBUG, ConsoleMessage.MessageLevel.LOG,
                ConsoleMessage.MessageLevel.ERROR, ConsoleMessage.MessageLevel.TIP};
        for (ConsoleMessage.MessageLevel level : levels) {
            assertFalse(chrome.onConsoleMessage(new ConsoleMessage("m", "src.js", 3, level)));
        }
        for (int level : new int[] {0, 1, 2, 4}) {
            assertEquals(1, coreHeard("c_onConsoleMessage(5, " + level + ", src.js, 3, m)"));
        }

        WebResourceError hostLookup = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "host lookup"; }
        };
        chrome.onProgressChanged(webView, 30);
        // An error for a subresource (mainFrame false) is dropped, and the progress of 30 stays as
        // it was.
        client.onReceivedError(webView, request("https://plain.example/image.png", "GET", Map.of()), hostLookup);
        assertEquals(0, coreHeard("c_onReceivedError(5, -2, host lookup, https://plain.example/image.png)"));
        assertEquals(30, controller.getProgress());
        // A main-frame error is forwarded, resets progress to 0 and ends loading.
        client.onReceivedError(webView, request("https://plain.example/x", "GET", Map.of(), true), hostLookup);
        assertEquals(1, coreHeard("c_onReceivedError(5, -2, host lookup, https://plain.example/x)"));
        assertEquals(0, controller.getProgress());
        assertFalse(controller.isLoading());
        // Returning true means the renderer loss was handled; it reaches the core as error -1 with
        // the crash flag and the current URL.
        assertTrue(client.onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        assertEquals(1, coreHeard("c_onReceivedError(5, -1, WebView rendering process gone, crashed: true, " + webView.getUrl() + ")"));
    }

    @Test
    public void navigationDataScriptsAndLifecycle() throws Exception {
        controller.loadUrl("https://plain.example/page");
        // With two entries pushed after the load, back is possible and forward is not until goBack
        // is called.
        shadowOf(webView).pushEntryToHistory("https://a.example/");
        shadowOf(webView).pushEntryToHistory("https://b.example/");
        assertTrue(controller.canGoBack());
        assertFalse(controller.canGoForward());
        controller.goBack();
        assertTrue(controller.canGoForward());
        controller.goForward();
        controller.reload();
        controller.stopLoading();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(webView.getUrl(), controller.getUrl());
        assertEquals(webView.getTitle(), controller.getTitle());

        AtomicReference<String> fromCore = new AtomicReference<>();
        // The main looper is not idled while this thread runs, so a getUrl that waited for the UI
        // thread would hang. The test expects an empty string instead, returned within two
        // seconds.
        Thread core = new Thread(() -> fromCore.set(controller.getUrl()));
        long start = System.nanoTime();
        core.start();
        core.join();
        assertEquals("", fromCore.get());
        assertTrue(System.nanoTime() - start < 2_000_000_000L);

        controller.loadData("<p>a</p>", "text/html", "utf-8");
        assertEquals("<p>a</p>", shadowOf(webView).getLastLoadData().data);
        controller.loadDataWithBaseURL("https://base.example/", "<p>b</p>", "text/html", "utf-8", null);
        assertEquals("https://base.example/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        // loadData and loadDataWithBaseURL each report a page start with a null URL, hence 2.
        assertEquals(2, coreHeard("c_onPageStarted(5, null, null)"));

        // A non-negative id attaches a result callback that forwards the value with that id; with
        // id -1 no callback is passed.
        controller.runJavaScript("1+1", 9);
        assertEquals("1+1", shadowOf(webView).getLastEvaluatedJavascript());
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        assertEquals(1, coreHeard("c_onRunJavaScriptResult(5, 9, 2)"));
        controller.runJavaScript("void 0", -1);
        assertNull(shadowOf(webView).getLastEvaluatedJavascriptCallback());

        controller.onPause();
        controller.onResume();
        controller.onCreate();
        controller.destroy();
        assertTrue(shadowOf(webView).wasOnPauseCalled() && shadowOf(webView).wasOnResumeCalled());
        // After these calls the activity's volume keys control STREAM_MUSIC.
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void theReceiverLibraryGetsTheCoresScripts() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The framework script is not intercepted (null lets the WebView fetch it), but the
        // request triggers evaluation of a script that defines window.cast.__platform__ and sets
        // up a MutationObserver.
        assertNull(client.shouldInterceptRequest(webView,
                request("https://www.example.com/cast/sdk/libs/caf_receiver/v3/cast_receiver_framework.js", "GET", new HashMap<>())));
        String injected = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(injected.contains("window.cast.__platform__ = {"));
        assertTrue(injected.contains("new MutationObserver("));
    }

    @Test
    public void crossOriginMediaAndPreflightRequestsAreFetchedWithCorsHeaders() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/media")) {
                exchange.getResponseHeaders().add("Access-Control-Allow-Headers", "x-foo");
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            }
            // The body echoes the method and the CAST-CERT header, which shows whether the
            // controller sent the payload's certificate with the fetch.
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("CAST-CERT")).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            controller.loadUrl(castAppUrl("s3"));
            WebViewClient client = shadowOf(webView).getWebViewClient();
            // A cross-origin media request: it has an Origin and the AppleCoreMedia user agent.
            // HashMap makes the headers map mutable.
            Map<String, String> media = new HashMap<>(Map.of("Origin", "https://o.example", "User-Agent", "AppleCoreMedia/1.0"));
            WebResourceResponse audio = client.shouldInterceptRequest(webView, request(base + "/media", "GET", media));
            assertEquals(200, audio.getStatusCode());
            assertEquals("GET cert", read(audio.getData()));
            assertEquals("audio/mpeg", audio.getMimeType());
            // Allow-Origin echoes the request's Origin.
            assertEquals("https://o.example", audio.getResponseHeaders().get("Access-Control-Allow-Origin"));
            // The server's own allowed headers come first, followed by the Cast header names.
            assertEquals("x-foo,CAST-DEVICE-CAPABILITIES,CAST-CERT,CAST-CERT-CHAIN,CAST-JWT",
                    audio.getResponseHeaders().get("Access-Control-Allow-Headers"));
            // the next stream shares the one media cache: its journal is the one file kept open
            assertEquals("GET cert", read(client.shouldInterceptRequest(webView, request(base + "/media", "GET", media)).getData()));
            // Exactly one descriptor under cacheDir/AirPlayMedia may stay open after both streams
            // are read.
            assertEquals(1, openFilesUnder(new File(activity.getCacheDir(), "AirPlayMedia")));

            Map<String, String> preflight = new HashMap<>(Map.of("Origin", "https://o.example"));
            // An OPTIONS preflight with an Origin is fetched as well, and its allowed headers
            // start with "authorization,content-type,".
            WebResourceResponse options = client.shouldInterceptRequest(webView, request(base + "/other", "OPTIONS", preflight));
            assertEquals("OPTIONS cert", read(options.getData()));
            assertTrue(options.getResponseHeaders().get("Access-Control-Allow-Headers").startsWith("authorization,content-type,"));

            // A GET with an Origin but without the media user agent is left to the WebView (null).
            assertNull(client.shouldInterceptRequest(webView, request(base + "/other", "GET", new HashMap<>(preflight))));
            // A media request without an Origin is also left to the WebView.
            assertNull(client.shouldInterceptRequest(webView, request(base + "/media", "GET", Map.of("User-Agent", "AppleCoreMedia/1.0"))));
        } finally {
            server.stop(0);
        }
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // With the server stopped, a preflight that would otherwise be fetched yields null.
        assertNull(client.shouldInterceptRequest(webView, request(base + "/media", "OPTIONS", Map.of("Origin", "https://o.example"))));
    }

    private static long openFilesUnder(File directory) throws Exception {
        // Works only where /proc/self/fd exists (Linux); elsewhere Files.list throws and the test
        // fails.
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).startsWith(directory.toPath());
                } catch (Exception gone) {
                    return false;
                }
            }).count();
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try (in) closes the stream even when the copy fails.
        try (in) {
            in.transferTo(out);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
