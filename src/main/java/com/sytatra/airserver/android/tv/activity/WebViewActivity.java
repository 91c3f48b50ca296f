/*
 * Shows one web page full screen in a WebView, chosen from the host of the launch intent's data
 * URI. Three fixed hosts map to set help or purchase pages, and other http or https URIs load as
 * given. A receiver registered in onCreate finishes the activity when the EXIT_WEBVIEW broadcast
 * arrives, and onDestroy unloads the page and unregisters that receiver.
 */
package com.sytatra.airserver.android.tv.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sytatra.airserver.android.tv.R;

public class WebViewActivity extends Activity {
    private static final String TAG = "WebViewActivity";
    private String mMainUrl = null;
    private WebView mWebView = null;
    private BroadcastReceiver m_webviewBroadcastReceiver = null;
    /**
     * Action string that another component broadcasts to close this page.
     */
    public static final String EXIT_WEBVIEW = "com.sytatra.airserver.android.tv.activity.WebViewActivity.Exit";

    @Override
    protected void onDestroy()
    {
        // Loading a blank page unloads the current one, so its scripts and media stop before the
        // activity is destroyed.
        if (mWebView != null)
            mWebView.loadUrl("about:blank");

        if(m_webviewBroadcastReceiver != null) {
            // Pairs with the registration in onCreate; it is cleared to null so it cannot be
            // unregistered twice.
            unregisterReceiver(m_webviewBroadcastReceiver);
            m_webviewBroadcastReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        // Create an IntentFilter instance.
        IntentFilter intentFilter = new IntentFilter();

        // Add the exit action.
        intentFilter.addAction(EXIT_WEBVIEW);

        m_webviewBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                switch (action)
                {
                    case EXIT_WEBVIEW:
                        finish();
                        break;
                }
            }
        };

        // Register the exit broadcast receiver.
        registerReceiver(m_webviewBroadcastReceiver, intentFilter );

        Uri sourceUri = getIntent().getData();
        mWebView = findViewById(R.id.webview);

        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Scripts, DOM storage and media autoplay without a key press are allowed; file and
        // content URIs are blocked.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        mWebView.setBackgroundColor(Color.BLACK);

        // The known hosts map to fixed pages. Any other URI is loaded as given only when its
        // scheme is http or https and it has a host. Otherwise the activity finishes without
        // loading anything.
        if (sourceUri == null || sourceUri.getHost() == null) {
            finish();
            return;
        }
        switch (sourceUri.getHost())
        {
            case "buy":
                mMainUrl = "https://www.vendor.example/Buy/PartnerTV";
                break;
            case "miracast":
                mMainUrl = "https://support.microsoft.com/help/17335/surfacehub-wirelessly#media-print";
                break;
            case "googlecast":
                mMainUrl = "https://support.google.com/chromecast/answer/3228332";
                break;
            default:
                String scheme = sourceUri.getScheme();
                if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
                    finish();
                    return;
                }
                // Example: a URI with scheme https and a host is loaded unchanged, while one with
                // scheme file finishes above.
                mMainUrl = sourceUri.toString();
        }

        mWebView.loadUrl(mMainUrl);
        // RESULT_OK is set once loading has started; the early finish paths leave the default
        // canceled result.
        setResult(RESULT_OK);

    }


}
