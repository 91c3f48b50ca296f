/*
 * Hosts one Android WebView on behalf of a native peer identified by m_id and relays its events to
 * that peer through the c_ native methods. The constructor builds and configures the view on the
 * UI thread and blocks until that is done. Load, navigation and script calls are posted to the UI
 * thread, and the two client subclasses report page start, progress, finish and errors back. The
 * volatile fields m_loadingState, m_progress and m_frameCount are shared between caller threads
 * and UI callbacks, and they decide when a finished page is reported. Some cross-origin requests
 * are replayed through OkHttp so their CORS response headers can be rewritten.
 */
package org.qtproject.qt5.android.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sytatra.airserver.android.tv.cast.DisplayBridge;
import com.sytatra.airserver.android.tv.cast.PlatformBridge;
import com.sytatra.airserver.android.tv.cast.ResourceProvider;
import com.sytatra.airserver.android.tv.cast.WebMessageHandler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import okhttp3.Cache;
import okhttp3.ConnectionSpec;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Every native callback passes m_id first, so the native side can route each event to the peer
 * that created this controller.
 */
public class ADAndroidWebViewController
{
    private static final String TAG = "ADWebViewController";

    /**
     * Implemented on the native side; each is called from UI-thread callbacks, except where
     * loadData and loadDataWithBaseURL call c_onPageStarted on the caller's thread.
     */
    private native void c_onPageStarted(long id, String url, Bitmap favicon);
    private native void c_onPageFinished(long id, String url);
    private native void c_onProgressChanged(long id, int newProgress);
    private native void c_onReceivedIcon(long id, Bitmap icon);
    private native void c_onReceivedTitle(long id, String title);
    private native void c_onReceivedError(long id, int errorCode, String description, String url);
    private native void c_onConsoleMessage(long id, int level, String source, int line, String msg);
    /**
     * callbackId echoes the id given to runJavaScript, and jsonArgs is the WebView's result string
     * for the evaluated script.
     */
    private native void c_onRunJavaScriptResult(long id, long callbackId, String jsonArgs);

    /**
     * Forwards progress, icon, title and console events to native code, and completes the
     * page-finished handshake when progress reaches 100.
     */
    private class QtAndroidWebChromeClient extends WebChromeClient
    {
        @Override
        public Bitmap getDefaultVideoPoster() {
                // A newly created 1x1 bitmap replaces the WebView's default video poster, so
                // nothing visible is drawn before a video starts.
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }

        @Override
            public void onPermissionRequest(final PermissionRequest request) {
            // Only the protected-media resource is granted, and the grant lists only that resource
            // even if others were requested. The grant is posted to the UI thread, and the loop
            // returns after the first match. Requests without that resource get neither a grant
            // nor a deny from here.
            try {
                // Grant the android.webkit.resource.PROTECTED_MEDIA_ID resource if it is requested
                for (String res : request.getResources()) {
                    Log.w(TAG, "onPermissionRequest requested for resource: " + res);
                        if ("android.webkit.resource.PROTECTED_MEDIA_ID".equals(res)) {
                            m_activity.runOnUiThread(() -> {
                                request.grant(new String[]{"android.webkit.resource.PROTECTED_MEDIA_ID"});
                            });
                        return;
                    }
                }
            }
            catch (Throwable e) {
                Log.e(TAG, "Error granting permission", e);
            }

            }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            m_progress = newProgress;
            c_onProgressChanged(m_id, newProgress);
            if (m_loadingState == FINISHED_STATE && m_progress == 100) {
                // Resetting the counter lets the next onPageStarted count as a main-frame start
                // again.
                m_frameCount = 0;
                c_onPageFinished(m_id, view.getUrl());
                // The handler exists only after loadUrl has parsed an app payload, so plain URL
                // loads skip the message port.
                if (m_webMessageHandler != null)
                    m_webMessageHandler.initMessagePort(view);
            }
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
            c_onReceivedIcon(m_id, icon);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            c_onReceivedTitle(m_id, title);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            int level = 0;
            switch (cm.messageLevel()) {
            case DEBUG:
                level = 0;
                break;
            case TIP:
                level = 4;
                break;
            case ERROR:
                level = 2;
                break;
            default:
                level = 1;
                break;
            }
            c_onConsoleMessage(m_id, level, cm.sourceId(), cm.lineNumber(), cm.message());
            return false;
        }
    }

    /**
     * Intercepts selected requests, tracks main-frame loading through frame counting, and turns
     * main-frame errors and renderer loss into native error reports.
     */
    private class QtAndroidWebViewClient extends WebViewClient
    {
        /**
         * Replays the request outside the WebView and returns a response with rebuilt CORS
         * headers. It returns null on any failure so the WebView performs the request itself. No
         * request body is forwarded. Request headers are sent first, and extra headers are added
         * only for names that are not already present.
         */
        private WebResourceResponse handleRequestViaOkHttp(String urlString, String method, Map<String, String> headers, boolean isAudioStream) {
            String message = "";
            int responseCode = 0;
            try {
                // A new client is built for each call. The three connection specs accept modern
                // and compatible TLS as well as plain http URLs.
                OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient().newBuilder()
                        .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT));
                if (isAudioStream) {
                    // one cache per process owns the directory
                    synchronized (ADAndroidWebViewController.class) {
                        if (s_audioCache == null) {
                            File cacheDirectory = new File(m_activity.getCacheDir(), "AirPlayMedia");
                            int cacheSize = 25 * 1024 * 1024;
                            s_audioCache = new Cache(cacheDirectory, cacheSize);
                        }
                    }
                    okHttpClientBuilder.cache(s_audioCache);
                }
                Headers.Builder headersBuilder = new Headers.Builder();
                for(String header : headers.keySet())
                {
                    headersBuilder.add(header, headers.get(header));
                }
                // add additional headers if not already present
                for(String header : m_additionalHttpHeaders.keySet())
                {
                    // Header lookup in the OkHttp builder ignores case, so an extra "user-agent"
                    // is not added when the page already sent "User-Agent".
                    if(headersBuilder.get(header) == null)
                        headersBuilder.add(header, m_additionalHttpHeaders.get(header));
                }

                Request req = new Request.Builder().url(urlString).headers(headersBuilder.build()).method(method, null).build();

                Response response = okHttpClientBuilder.build().newCall(req).execute();

                // Response headers are keyed by name, so a header that appears more than once
                // keeps only its last value. An upstream Access-Control-Allow-Origin is dropped
                // and replaced below, and every other header is copied unchanged.
                Map<String, String> responseHeaders = new HashMap<>();
                String contentType = "Content-Type";
                String contentEncoding = "Content-Encoding";
                String accessControlAllowHeaders = null;
                for (Pair<? extends String, ? extends String> header : response.headers()) {
                    String headerKey = header.component1();
                    // The exact spelling of these two keys is remembered so the same spelling is
                    // used to read their values below.
                    if (headerKey.equalsIgnoreCase("Content-Type")) {
                        contentType = headerKey;
                    }
                    if (headerKey.equalsIgnoreCase("Content-Encoding")) {
                        contentEncoding = headerKey;
                    }
                    if (headerKey.equalsIgnoreCase("Access-Control-Allow-Origin")) {
                        // Ignore, it will be set later
                    } else if (headerKey.equalsIgnoreCase("access-control-allow-headers")) {
                        // For example, an upstream "content-type" becomes
                        // "content-type,CAST-DEVICE-CAPABILITIES,CAST-CERT,CAST-CERT-CHAIN,CAST-JWT".
                        accessControlAllowHeaders = header.component2() + ",CAST-DEVICE-CAPABILITIES,CAST-CERT,CAST-CERT-CHAIN,CAST-JWT";
                    }else {
                        responseHeaders.put(headerKey, header.component2());
                    }
                }

                // Set 'Access-Control-Allow-Headers' and 'Access-Control-Allow-Origin' headers
                if(accessControlAllowHeaders == null)
                    accessControlAllowHeaders = "authorization,content-type,x-application-version,x-bamsdk-client-id,x-bamsdk-platform,x-bamsdk-platform-id,x-bamsdk-version,x-dss-edge-accept,CAST-DEVICE-CAPABILITIES,CAST-CERT,CAST-CERT-CHAIN,CAST-JWT";

                // The Origin value is echoed back when present, and "*" is used otherwise.
                String origin = headers.get("Origin");
                if (headers.containsKey("Origin")) {
                    // Access-Control-Allow-Origin must be an exact match with the value received in Origin header
                    responseHeaders.put("Access-Control-Allow-Origin", origin);
                } else {
                    responseHeaders.put("Access-Control-Allow-Origin", "*");
                }
                // The value is either the upstream list extended with the four CAST-* names or the
                // fixed default list, which already contains them.
                responseHeaders.put("Access-Control-Allow-Headers", accessControlAllowHeaders);

                // HTTP/2 responses carry no reason phrase, so an empty message is common. It is
                // logged only for non-200 codes and is always replaced with "OK".
                responseCode = response.code();
                message = response.message();
                if (message == null || message.equals("")) {
                    if (responseCode != 200)
                        Log.w(TAG, "empty message for response code: " + responseCode + ", url: " + urlString);
                    message = "OK"; // a non-empty response message is required
                }

                // The MIME type and encoding fall back to "application/octet-stream" and "utf-8"
                // when the headers are missing. The response is not closed here, because its body
                // stream is handed to the WebView.
                return new WebResourceResponse(response.header(contentType, "application/octet-stream"),
                        response.header(contentEncoding, "utf-8"), responseCode, message, responseHeaders, response.body().byteStream());

            } catch (ConnectException err) {
                // connection failures are ignored, the request is left to the WebView
            } catch (IOException err) {
                // I/O failures are ignored, the request is left to the WebView
            } catch (Throwable error) {
                // If the failure happens before a response arrives, the log shows code 0 and an
                // empty message.
                Log.e(TAG, "Error in okHttpClient.newCall request: " + urlString + ", code: " + responseCode + ", message: " + message, error);
            }

            // Null tells the WebView to load the resource itself.
            return null;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView  view, WebResourceRequest  request)   {
            Map<String, String> headers = request.getRequestHeaders();
            String userAgent = headers.get("User-Agent");

            // The match ignores case, so a URL such as
            // ".../cast/sdk/libs/caf_receiver/v3/cast_receiver_framework.js" qualifies. The two
            // resource scripts are joined by a newline and evaluated as one script.
            if (request.getUrl().toString().matches("(?i).*/cast/sdk/libs/.*cast.*receiver.*\\.js.*")) {   //cast_receiver_main.js
                m_activity.runOnUiThread(() -> {
                    try {
                        Log.i(TAG, "Injecting platform support for cast receiver: " + request.getUrl());
                        view.evaluateJavascript(ResourceProvider.getResourceAsString(":/resources/cast_android.js") + "\n" +
                                ResourceProvider.getResourceAsString(":/cast/cast_script_src_patcher.js"), s -> Log.i(TAG, "cast init result: " + s));
                    }
                    catch (Throwable error) {
                        error.printStackTrace();
                    }
                });
            }

            // Only requests that carry an Origin header and are either from the audio user agent
            // or OPTIONS preflights go through OkHttp, and only the audio ones use the shared disk
            // cache. A plain GET from a page with an ordinary user agent returns null here.
            boolean isAudioStream = userAgent != null && userAgent.startsWith("AppleCoreMedia");
            if (headers.containsKey("Origin") && (isAudioStream || request.getMethod().equalsIgnoreCase("OPTIONS"))) {
                return handleRequestViaOkHttp(request.getUrl().toString(), request.getMethod(), headers, isAudioStream);
            }

            return null;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            m_loadingState = FINISHED_STATE;

            // Check if web page loading has finished - web progress is 100%
            // If not just return, the page finish is reported from onProgressChanged() when progress reaches 100%
            if (m_progress != 100)
                return;

            m_frameCount = 0; // Reset frame counter

            c_onPageFinished(m_id, url);

            if(m_webMessageHandler != null)
                m_webMessageHandler.initMessagePort(view);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            m_frameCount++;
            // main frame hasn't been loaded yet
            if (m_frameCount == 1) {
                m_loadingState = LOADING_STATE;
                c_onPageStarted(m_id, url, favicon);
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view,
                WebResourceRequest request,
                WebResourceError error) {
            super.onReceivedError(view, request, error);
            // a failed image or script leaves the page loading
            if (!request.isForMainFrame())
                return;
            resetLoadingState(INIT_STATE);

            int errorCode = 0;
            String errorDescription = null;
            if (error != null) {
                errorCode = error.getErrorCode();
                if (error.getDescription() != null)
                    errorDescription = error.getDescription().toString();
            }

            c_onReceivedError(m_id,
                    errorCode,
                    errorDescription,
                    request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Log.e(TAG, "WebView rendering process gone");
                c_onReceivedError(m_id,
                        -1,
                        "WebView rendering process gone",
                        view.getUrl());
            }
            else {
                Log.e(TAG, "WebView rendering process gone, crash: " + detail.didCrash());
                c_onReceivedError(m_id,
                        -1,
                        "WebView rendering process gone, crashed: " + detail.didCrash(),
                        view.getUrl());
            }
            return true; // don't crash
        }
    }

    /**
     * Created on the UI thread inside the constructor, which waits for it. Like any WebView, it
     * may only be touched on the UI thread.
     */
    private WebView        m_webView = null;
    private WebMessageHandler m_webMessageHandler = null;
    /**
     * Shared by all instances and created once under the class lock in handleRequestViaOkHttp.
     */
    private static Cache      s_audioCache = null;
    private final Activity m_activity;
    private final long     m_id;
    /**
     * INIT follows a main-frame error, STARTED is set by the load calls on the caller's thread,
     * LOADING by the first onPageStarted, and FINISHED by onPageFinished.
     */
    private final int      INIT_STATE = 0;
    private final int      STARTED_STATE = 1;
    private final int      LOADING_STATE = 2;
    private final int      FINISHED_STATE = 3;
    /**
     * These are volatile because load calls write them on the caller's thread while WebView
     * callbacks read and write them on the UI thread.
     */
    private volatile int   m_loadingState = INIT_STATE;
    private volatile int   m_progress     = 0;
    private volatile int   m_frameCount   = 0;

    /**
     * loadUrl replaces the whole map on the UI thread, and request interception reads it on a
     * WebView background thread.
     */
    private volatile Map<String, String> m_additionalHttpHeaders = new HashMap<>();
    private volatile String                   m_castUserAgent = null;

    /**
     * This is the longest time, in milliseconds, that the synchronous getters wait for the UI
     * thread.
     */
    private final long     BLOCKING_TIMEOUT = 250;

    /**
     * The constructor blocks until the posted setup releases the semaphore. When it is called on
     * the UI thread, runOnUiThread runs the block at once, so the acquire does not deadlock.
     */
    public ADAndroidWebViewController(final Activity activity,
        final long id)
    {
        m_activity = activity;
        m_id = id;
        Semaphore semaphore = new Semaphore(0);

        activity.runOnUiThread(()-> {
            // Remote debugging of page contents is turned on only for debuggable builds of the
            // app.
            if((activity.getApplicationInfo().flags & (ApplicationInfo.FLAG_DEBUGGABLE)) != 0)
            {
                Log.w(TAG, "setWebContentsDebuggingEnabled: true");
                WebView.setWebContentsDebuggingEnabled(true);
            }

            m_webView  = new WebView(m_activity);

            WebSettings settings = m_webView.getSettings();

            // Media may autoplay without a user gesture.
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setAllowContentAccess(true);
            m_webView.setBackgroundColor(Color.BLACK);
            m_webView.setClickable(true);
            m_webView.setFocusable(true);
            m_webView.setFocusableInTouchMode(true);
            m_webView.setLongClickable(false);
            m_webView.setKeepScreenOn(true);
            m_webView.setFitsSystemWindows(true);
            m_webView.setSoundEffectsEnabled(false);
            m_webView.setSaveEnabled(false);
            m_webView.setSaveFromParentEnabled(false);
            m_webView.setFilterTouchesWhenObscured(true);
            m_webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                m_webView.setFocusedByDefault(false);
                m_webView.setDefaultFocusHighlightEnabled(false);

                Log.w(TAG, "WebView version: " + WebView.getCurrentWebViewPackage().versionName);
            }
            Log.w(TAG, "WebView User-Agent: " + settings.getUserAgentString());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                m_webView.setScreenReaderFocusable(false);
            }

            // Lets an https page load http subresources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            // Every " Version/x.y" token is removed and the CrKey token is appended. For example,
            // "... Version/4.0 Chrome/..." becomes "... Chrome/... CrKey/1.42.183786".
            m_castUserAgent = settings.getUserAgentString().replaceAll(" Version/[0-9\\.]+", "") + " CrKey/1.42.183786";
            settings.setUserAgentString(m_castUserAgent);
            settings.setJavaScriptEnabled(true);
            // File URLs may be loaded, but pages loaded from files cannot reach other files or
            // other origins.
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                settings.setForceDark(WebSettings.FORCE_DARK_ON);
            }

            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);

            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setDisplayZoomControls(false);
            settings.setBuiltInZoomControls(false);

            // optional settings, invoked via reflection as they may not exist on every WebView version
            try {
                // getDeclaredMethod throws instead of returning null when the method is absent, so
                // the catch block logs it and setup continues.
                Method videoOverlayMethod = WebSettings.class.getDeclaredMethod("setVideoOverlayForEmbeddedEncryptedVideoEnabled", boolean.class);
                if (videoOverlayMethod != null)
                    videoOverlayMethod.invoke(settings, true);
            } catch (Throwable error) {
                Log.w(TAG, "error invoking setVideoOverlayForEmbeddedEncryptedVideoEnabled", error);
            }
            try {
                Method acceptThirdPartyCookiesMethod = WebSettings.class.getDeclaredMethod("setAcceptThirdPartyCookies", boolean.class);
                if (acceptThirdPartyCookiesMethod != null)
                    acceptThirdPartyCookiesMethod.invoke(settings, true);
            } catch (Throwable error) {
                Log.w(TAG, "error invoking setAcceptThirdPartyCookies", error);
            }

            // Third-party cookies are enabled for this view through CookieManager.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(m_webView, true);
            cookieManager.setAcceptCookie(true);

            // Cached copies are used even when they have expired, and the network is used only on
            // a cache miss.
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            m_webView.setWebViewClient(new QtAndroidWebViewClient());
            m_webView.setWebChromeClient(new QtAndroidWebChromeClient());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                m_webView.setFocusedByDefault(true);
            }

            // The release comes last, so the constructor returns only after the view and both
            // clients are in place.
            semaphore.release();
        });

        try {
            // This waits with no timeout. If the waiting thread is interrupted, the stack trace is
            // printed and the constructor returns before setup may have finished.
            semaphore.acquire();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Load calls use this with STARTED_STATE and main-frame errors use it with INIT_STATE.
     * Clearing progress keeps a previous page's 100 from satisfying the next finish check.
     */
    private void resetLoadingState(final int newState) {
        m_progress     = 0;
        m_frameCount   = 0;
        m_loadingState = newState;
    }

    /**
     * A null object gives null. Each key is read with getString, and a key that fails is logged
     * and left out instead of aborting the map.
     */
    private Map<String, String> parseStringMap(JSONObject aDictionary) {
        if (aDictionary == null)
            return null;
        Map<String, String> result = new HashMap<String, String>();
        Iterator<String> keysIt = aDictionary.keys();
        while (keysIt.hasNext()) {
            String key = keysIt.next();
            try {
                result.put(key, aDictionary.getString(key));
            } catch (Throwable e) {
                Log.e(TAG, "error parsing string map: " + aDictionary);
            }
        }
        return result;
    }

    /**
     * The state is reset on the caller's thread, so isLoading is already true before the posted
     * work runs. A null url is ignored.
     */
    public void loadUrl(final String url) {
        if (url == null)
            return;
        resetLoadingState(STARTED_STATE);
        m_activity.runOnUiThread(() -> {
            // request audio focus for media playback
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Audio focus is requested on O and later only, and a refusal is only logged.
                AudioManager audioManager = (AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE);
                AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();
                AudioFocusRequest focusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(playbackAttributes)
                        .build();
                int res = audioManager.requestAudioFocus(focusRequest);
                if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    Log.w(TAG, "requestAudioFocus failed: " + res);
            }

            String appUrl = url;
            Uri uri = Uri.parse(appUrl);
            // Without an "app" parameter the URL is loaded as given. With one, the parameter is
            // URL-safe base64 JSON whose applictionUrl field becomes the URL to load, and its
            // headers and session id configure the bridge and message handler.
            String dataParameter = uri.getQueryParameter("app");

            PlatformBridge platformBridge = null;
            if(dataParameter == null)
            {
                platformBridge = new PlatformBridge(m_activity, m_webView, uri.getHost(), null, 0, null);
                m_additionalHttpHeaders = platformBridge.getExtraRequestHeaders();
            }
            else {
                String acceptLanguage = null;
                int ipcPort = 0;
                try {
                    byte[] data = Base64.decode(dataParameter, Base64.URL_SAFE | Base64.NO_WRAP);
                    String jsonString = new String(data, StandardCharsets.UTF_8);
                    JSONObject jsonObj = new JSONObject(jsonString);
                    appUrl = jsonObj.getString("applictionUrl");
                    acceptLanguage = jsonObj.getString("acceptLanguage");
                    ipcPort = jsonObj.getInt("ipcPort");

                    m_webMessageHandler = new WebMessageHandler(jsonObj.getString("sessionId"));

                    platformBridge = new PlatformBridge(m_activity, m_webView, Uri.parse(appUrl).getHost(), acceptLanguage, ipcPort, parseStringMap(jsonObj.getJSONObject("httpHeaders")));
                    m_additionalHttpHeaders = parseStringMap(jsonObj.getJSONObject("httpHeaders"));
                    m_webView.getSettings().setUserAgentString(m_castUserAgent);
                }catch (Throwable error) {
                    // A failure after applictionUrl was read keeps that new appUrl, while this
                    // fallback bridge still uses the original URL's host. For example, a payload
                    // missing ipcPort loads applictionUrl with the decoded acceptLanguage and port
                    // 0.
                    platformBridge = new PlatformBridge(m_activity, m_webView, uri.getHost(), acceptLanguage, ipcPort, null);
                    m_additionalHttpHeaders = platformBridge.getExtraRequestHeaders();
                    Log.e(TAG, "error parsing url payload from url: " + url + ", error: " + error);
                }
            }

            // These interfaces become visible to page scripts from the next page load, which is
            // why they are added before loadUrl. Scripts use them as "platformBridge" and
            // "displayBridge".
            m_webView.addJavascriptInterface(platformBridge, "platformBridge");
            m_webView.addJavascriptInterface(new DisplayBridge(), "displayBridge");

            // Native code hears of the resolved URL before the WebView's own onPageStarted. The
            // console line uses level 4, the same value TIP messages get.
            c_onPageStarted(m_id, appUrl, null);
            c_onConsoleMessage(m_id, 4, "loadUrl", 632, "URL: " + appUrl);
            // The extra headers go on the top-level navigation request, and the OkHttp path adds
            // them again to intercepted requests.
            m_webView.loadUrl(appUrl, m_additionalHttpHeaders);
            m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        });
    }

    /**
     * A null data string is ignored. The state is reset and the start reported on the caller's
     * thread, and only the load itself is posted.
     */
    public void loadData(final String data, final String mimeType, final String encoding) {
        if (data == null)
            return;
        resetLoadingState(STARTED_STATE);
        c_onPageStarted(m_id, null, null); // a call to onPageStarted is
                                           // required when we load via setData()
        m_activity.runOnUiThread(() -> {
            m_webView.loadData(data, mimeType, encoding);
        });
    }

    /**
     * Works like loadData, and baseUrl sets the origin that relative links and scripts in data
     * resolve against.
     */
    public void loadDataWithBaseURL(final String baseUrl,
                                    final String data,
                                    final String mimeType,
                                    final String encoding,
                                    final String historyUrl) {
        if (data == null)
            return;
        resetLoadingState(STARTED_STATE);
        c_onPageStarted(m_id, null, null); // a call to onPageStarted is
                                           // required when we load via setData()
        m_activity.runOnUiThread(() -> {
            m_webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        });
    }

    public void goBack() {
        // Posted without waiting, so it returns before navigation happens.
        m_activity.runOnUiThread(() -> m_webView.goBack());
    }

    /**
     * Waits up to BLOCKING_TIMEOUT for the UI thread. On timeout it returns the preset false,
     * because the result of tryAcquire is not checked.
     */
    public boolean canGoBack() {
        final boolean[] result = {false};
        Semaphore semaphore = new Semaphore(0);
        m_activity.runOnUiThread(() ->  {
            result[0] = m_webView.canGoBack();
            semaphore.release();
        });

        try {
            semaphore.tryAcquire(BLOCKING_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result[0];
    }

    public void goForward() {
        m_activity.runOnUiThread(() -> m_webView.goForward());
    }

    /**
     * Works the same way as canGoBack and returns false when the UI thread does not answer within
     * 250 ms.
     */
    public boolean canGoForward() {
        final boolean[] result = {false};
        Semaphore semaphore = new Semaphore(0);
        m_activity.runOnUiThread(() ->  {
            result[0] = m_webView.canGoForward();
            semaphore.release();
        });

        try {
            semaphore.tryAcquire(BLOCKING_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result[0];
    }

    public void stopLoading() {
        m_activity.runOnUiThread(() -> m_webView.stopLoading());
    }

    public void reload() {
        m_activity.runOnUiThread(() -> m_webView.reload());
    }

    /**
     * Returns "" if the UI thread does not answer in time, and whatever the WebView returns
     * otherwise, which may be null.
     */
    public String getTitle() {
        final String[] result = {""};
        Semaphore semaphore = new Semaphore(0);
        m_activity.runOnUiThread(() ->  {
            result[0] = m_webView.getTitle();
            semaphore.release();
        });

        try {
            semaphore.tryAcquire(BLOCKING_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result[0];
    }

    /**
     * Last value from onProgressChanged, reset to 0 by load calls and main-frame errors.
     */
    public int getProgress() {
        return m_progress;
    }

    /**
     * For example, FINISHED with progress 80 still counts as loading, while INIT with progress 0
     * does not.
     */
    public boolean isLoading() {
        return m_loadingState == LOADING_STATE || m_loadingState == STARTED_STATE
            || (m_progress > 0 && m_progress < 100);
    }

    /**
     * A callbackId of -1 means no result is wanted. Any other id is sent back to native code with
     * the result string. Exceptions on the UI thread are printed, not thrown.
     */
    public void runJavaScript(final String script, final long callbackId) {
        if (script == null)
            return;
        m_activity.runOnUiThread(() -> {
            try {
                m_webView.evaluateJavascript(script, callbackId == -1 ? null : value -> c_onRunJavaScriptResult(m_id, callbackId, value));
            } catch (Throwable error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Returns "" if the UI thread does not answer within 250 ms.
     */
    public String getUrl() {
        final String[] result = {""};
        Semaphore semaphore = new Semaphore(0);
        m_activity.runOnUiThread(() ->  {
            result[0] = m_webView.getUrl();
            semaphore.release();
        });

        try {
            semaphore.tryAcquire(BLOCKING_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result[0];
    }

    /**
     * Hands out the view itself, so callers must use it only on the UI thread.
     */
    public WebView getWebView() {
        return m_webView;
    }

    /**
     * Forwards the lifecycle pause to the WebView on the UI thread. Errors are printed, not
     * thrown.
     */
    public void onPause() {
        m_activity.runOnUiThread(() -> {
            try {
                m_webView.onPause();
            } catch (Throwable error) {
                error.printStackTrace();
            }
        });
    }


    public void onResume() {
        m_activity.runOnUiThread(() -> {
            try {
                m_webView.onResume();
            } catch (Throwable error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Makes the hardware volume keys adjust the music stream while this activity is shown.
     */
    public void onCreate() {
        m_activity.runOnUiThread(() -> {
            try {
                m_activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            } catch (Throwable error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Checks whether fine location is granted to the package that owns the view's context.
     */
    private static boolean hasLocationPermission(View view) {
        String packageName = view.getContext().getPackageName();
        PackageManager pm = view.getContext().getPackageManager();
        return pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
            packageName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Posted without waiting. Once it runs, the view must not be used again, including by calls
     * posted later.
     */
    public void destroy() {
        m_activity.runOnUiThread(() -> {
            m_webView.destroy();
        });
    }

}
