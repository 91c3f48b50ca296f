/*
 * Serves platform settings and request headers to a cast receiver page running in a WebView,
 * through methods the page calls over a JavaScript interface. The constructor stores the host,
 * language and optional cast headers. It records the local web socket port and a
 * device-capabilities map in mDefaultsValues, and sets an Apple TV user agent when no cast headers
 * are given. queryPlatformValueJSON serialises entries of that map on request, getXHRHeaders
 * returns the extra headers as JSON, and canDisplayTypePlatform leaves media format support to
 * native code.
 */
package com.sytatra.airserver.android.tv.cast;

import android.app.Activity;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.sytatra.airserver.android.tv.utils.QLog;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformBridge {
    static final String TAG = "CastPlatform";
    private Activity activity;
    private WebView webView;
    /**
     * Stays null when no language is given, and then no Accept-Language header is sent.
     */
    private String mAcceptLanguage = null;
    /**
     * When null, the page gets an Apple TV user agent and requests carry only the capability
     * header plus any language.
     */
    private Map<String, String> mCastHeaders = null;

    public PlatformBridge(Activity activity, WebView webView, String host, String acceptLanguage, int localWebSocketPort, Map<String, String> castHeaders) {
        // mDefaultsValues and mHost are initialised before this body runs, so the puts below add
        // to the preset values and the host assignment is not reset to null. Any Throwable is
        // printed and not rethrown, so the remaining steps are skipped but construction still
        // returns.
        try {
            mHost = host;
            mAcceptLanguage = acceptLanguage;
            mCastHeaders = castHeaders;
            this.activity = activity;
            this.webView = webView;
            mDefaultsValues.put("port-for-web-server", localWebSocketPort);

            // Without cast headers, present an Apple TV user agent.
            if (mCastHeaders == null) {
                webView.getSettings().setUserAgentString("AppleCoreMedia/1.0.0.18L204 (Apple TV; Android; CPU OS 14_5 like Mac OS X; en_us)");
            }
            // Now initialize the rest of the default values
            HashMap<String, Object> deviceCapabilities = new HashMap<String, Object>() {{
                put("audio_assistant", false);
                put("bluetooth_supported", false);
                put("display_supported", true);
                put("hi_res_audio_supported", false);
                put("remote_control_input_supported", false);
                put("touch_input_supported", true);
                put("is_dolby_atmos_supported", false);
                put("audio_assistant", false);
                put("is_dv_supported", false);
                put("is_hdr_supported", false);
                put("is_group", false);
                put("app_foreground", true);
                    put("is_cbcs_supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1);
            }};
            mDefaultsValues.put("device-capabilities", deviceCapabilities);

        }
        catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds headers in a fixed order: the capability JSON first, then the cast headers, which
     * replace any key they share with it, then Accept-Language, which wins over a cast header of
     * the same name.
     */
    public Map<String, String> getExtraRequestHeaders()
    {
        HashMap<String, Object> deviceCapabilities = new HashMap<String, Object>() {{
            put("bluetooth_supported", false);
            put("display_supported", true);
            put("hi_res_audio_supported", false);
            put("remote_control_input_supported", false);
            put("touch_input_supported", true);
        }};
        Map<String,String> headers = new HashMap<>();
        headers.put("CAST-DEVICE-CAPABILITIES", new JSONObject(deviceCapabilities).toString());
        if (mCastHeaders != null) {
            headers.putAll(mCastHeaders);
        }
        if (mAcceptLanguage != null) {
            headers.put("Accept-Language", mAcceptLanguage);
        }
        return headers;
    }

    @JavascriptInterface
    public void showDrmError() {
        // JavaScript interface calls arrive off the UI thread, so the toast is posted to it.
        activity.runOnUiThread(() ->
            Toast.makeText(activity, "DRM protected content detected. Please try using ChromeCast instead.", Toast.LENGTH_LONG).show());
    }

    @JavascriptInterface
    public String getXHRHeaders() {
        return new JSONObject(getExtraRequestHeaders()).toString();
    }

    // Host platform methods

    @JavascriptInterface
    public String getHost() {
        return mHost;
    }

    /**
     * Returns the stored value for key as JSON text, or null for an unknown key; maps become JSON
     * objects and other values go through Gson, so port 8080 gives "8080" and true gives "true".
     */
    @JavascriptInterface
    public String queryPlatformValueJSON(String key) throws JSONException {
        String value;
        Object defaultValue = mDefaultsValues.get(key);
        if (defaultValue == null) {
            value = null;
        }
        else if (defaultValue instanceof HashMap) {
            value = new JSONObject((HashMap) defaultValue).toString();
        }
        else
        {
            value = new Gson().toJson(defaultValue);
        }
        QLog.w(TAG, "queryPlatformValue: " + key + "=" + value);
        return value;
    }

    /**
     * Logs each verdict; the host name is logged only on rejection.
     */
    @JavascriptInterface
    public boolean canDisplayTypePlatform(String hostName, String format, boolean browserValue) {
        // The decision is made on the native side.
        boolean result = canDisplayTypeInternal(hostName, format, browserValue);
        if (result) {
            QLog.w(TAG, "✔️canDisplayType: " + format);
        }
        else {
            QLog.w(TAG, "❌ canDisplayType: " + format + ", host: " + hostName);
        }

        return result;
    }

    // Platform values hold dictionary-like data that can be passed as JSON
    private HashMap<String, Object> mDefaultsValues = new HashMap<String, Object>()
    {
        {
            // These values are preset per instance before the constructor adds the web server port
            // and device capabilities; sample-AES HLS is enabled only from API 25 (N_MR1).
            put("enable-hls-sample-aes", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1);
            put("is-remote-control-mode-enabled", false);
            put("dpad-controls-overlay-disabled", true);
            put("enabled-for-dev", false);
            put("dpad-controls-overlay-disabled", true);
            // Stored as a HashMap so that queryPlatformValueJSON emits it as a JSON object.
            put("receiver-flags", new HashMap<String, Boolean>() {{
                put("do_not_enable_stream_transfer_by_default", true);
                put("enable_media_browse_suggestion_chips", false);
                put("enable_sleep_timer_button", true);
                put("show_device_controller_button_for_video", true);
                put("enable_dpad_ui", false);
            }});
        }
    };

    private String mHost = null;

    // Native methods

    public static native boolean canDisplayTypeInternal(String host, String mimeType, boolean defaultResult);
}
