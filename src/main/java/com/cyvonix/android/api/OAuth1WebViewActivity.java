/*
 * Runs an OAuth 1.0a login inside a full-screen WebView and returns the outcome to the launching
 * component through setResult. On success the result carries the token and secret extras; on
 * failure it is RESULT_CANCELED with an error code name and a description. onCreate reads the
 * consumer key and secret from the launching Intent, builds the consumer, provider and callback
 * URL, wires up the WebView and its client, and starts a RequestTokenTask once per flow. The
 * package-private fields are shared with helpers in the package, such as AccessTokenTask, which
 * reads the provider and consumer and calls reportError. The started flag survives recreation
 * through the saved-instance Bundle.
 */
package com.cyvonix.android.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.util.Properties;

import com.cyvonix.android.api.services.RdioCommonAPI;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public class OAuth1WebViewActivity extends Activity {
	/**
	 * Keys for Intent extras: the consumer key and secret are read from the launching Intent, and
	 * the remaining keys are written to the result Intent.
	 */
	public static final String EXTRA_ERROR_CODE = "errorCode";
	public static final String EXTRA_ERROR_DESCRIPTION = "errorDescription";
    public static final String EXTRA_CONSUMER_KEY = "consumerKey";
    public static final String EXTRA_CONSUMER_SECRET = "consumerSecret";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_TOKEN_SECRET = "tokenSecret";

    /** Why the flow failed; its name is returned in EXTRA_ERROR_CODE. */
    public enum ErrorCode {
        MISSING_VALUE, UNAUTHORIZED_RESPONSE, OAUTH_MESSAGE_SIGNING_EXCEPTION, NETWORK_EXCEPTION
    }

    /**
     * Package-private so helper tasks can use them; AccessTokenTask passes the consumer to the
     * provider, which fills in the token and secret.
     */
    OAuthProvider provider;
    OAuthConsumer consumer;

    /** WebView shown to the user for the OAuth flow. */
    WebView webView;

    /**
     * The OAuth callback URL.
     */
    String callbackUrl;

    /**
     * Set once a RequestTokenTask has been launched, and saved in onSaveInstanceState so that
     * recreating the activity, for example after a rotation, does not start a second request.
     */
    private boolean authFlowStarted;

    /**
     * The enum does not override toString, so the extra holds the constant's name, such as
     * MISSING_VALUE; finish ends the activity once the current callback returns.
     */
    final void reportError(ErrorCode code, String description) {
        Intent data = new Intent();
        data.putExtra(OAuth1WebViewActivity.EXTRA_ERROR_CODE, code.toString());
        data.putExtra(OAuth1WebViewActivity.EXTRA_ERROR_DESCRIPTION, description);
        this.setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String key = intent.getStringExtra(EXTRA_CONSUMER_KEY);
        String secret = intent.getStringExtra(EXTRA_CONSUMER_SECRET);

        if (null == key) {
            reportError(ErrorCode.MISSING_VALUE, "Intent is missing EXTRA_CONSUMER_KEY");
        }
        if (null == secret) {
            reportError(ErrorCode.MISSING_VALUE, "Intent is missing EXTRA_CONSUMER_SECRET");
        }


        // The consumer key becomes part of the URL scheme: a key of abc gives a scheme made of the
        // fixed prefix followed by abc.
        callbackUrl = "rdio" + key + "://oauth_callback/";
        /*
         * Initialize the OAuth objects
         */
        consumer = new CommonsHttpOAuthConsumer(key, secret);
        provider = new CommonsHttpOAuthProvider(RdioCommonAPI.URL_REQUEST_ENDPOINT,
                RdioCommonAPI.URL_ACCESS_ENDPOINT,
                RdioCommonAPI.url("https://www.cyvonix.com", "/oauth/authorize/?mode=redirect"));
        // In 1.0a mode the provider sends the verifier when retrieving the access token, which is
        // the value AccessTokenTask supplies.
        provider.setOAuth10a(true);

        webView = new WebView(OAuth1WebViewActivity.this);
        setContentView(webView);

        // WebView.setWebContentsDebuggingEnabled is disabled by default. To enable it, set
        // "webview.debug.enabled=true" in /resources/config.properties.
        boolean webViewDebugEnabled = true;
        try {
            Properties properties = new Properties();
            // getResourceAsStream returns null when the file is absent, and load then throws
            // NullPointerException, caught like a read error.
            properties.load(this.getClass().getResourceAsStream("/resources/config.properties"));
            // A missing key makes getProperty return null, and Boolean.valueOf(null) is false;
            // only a case-insensitive "true" enables debugging.
            webViewDebugEnabled = Boolean.valueOf(properties.getProperty("webview.debug.enabled"));
        } catch (IOException | NullPointerException ioe) {
            Log.i("RdioAPI", "Missing property 'webview.debug.enabled'");
            webViewDebugEnabled = false;
        }
        // WebView.setWebContentsDebuggingEnabled exists only from API level 19, so older devices
        // skip it even when the property is true.
        if(webViewDebugEnabled && Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.setWebViewClient(new OAuthWebViewClient(this));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(

        true);

        // A null Bundle means a fresh launch, so the flow has not started yet.
        if (savedInstanceState == null) {
            authFlowStarted = false;
        } else {
            authFlowStarted = savedInstanceState.getBoolean("authFlowStarted", false);
        }

        if (!authFlowStarted) {
            // callbackUrl is the task's only parameter.
            new RequestTokenTask(this).execute(callbackUrl);
            authFlowStarted = true;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate, so webView already exists and can take back the state saved below.
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the WebView's history and page state in the same Bundle, beside the flag.
        webView.saveState(outState);
        outState.putBoolean("authFlowStarted", authFlowStarted);
    }
}
