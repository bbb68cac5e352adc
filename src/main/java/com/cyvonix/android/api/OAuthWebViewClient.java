package com.cyvonix.android.api;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Lets the web view load the authorize pages, and catches the redirect to the callback URL: its
 * oauth_verifier goes to AccessTokenTask.
 */
final class OAuthWebViewClient extends WebViewClient {
    private OAuth1WebViewActivity activity;

    OAuthWebViewClient(OAuth1WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Any other URL, the authorize pages included, loads normally in the web view.
        if (!url.startsWith(activity.callbackUrl)) {
            return false;
        }
        // A missing verifier is passed on as null; the access token request then fails and
        // reports its error.
        String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
        new AccessTokenTask(activity).execute(verifier);
        // Returning true keeps the web view from loading the callback URL itself.
        return true;
    }
}
