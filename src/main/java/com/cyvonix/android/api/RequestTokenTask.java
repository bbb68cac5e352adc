package com.cyvonix.android.api;

import android.os.AsyncTask;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

/**
 * Retrieves the request token off the main thread, then loads the authorize page in the
 * activity's web view.
 */
final class RequestTokenTask extends AsyncTask<String, Void, String> {
    private OAuth1WebViewActivity activity;

    RequestTokenTask(OAuth1WebViewActivity activity) {
        this.activity = activity;
    }

    /**
     * Expects exactly one parameter, the callback URL; returns the authorize URL, or null after an
     * error was reported to the activity.
     */
    private String requestToken(String... params) {
        // Any other count returns null without reporting an error, so onPostExecute then loads
        // nothing.
        if (params.length != 1) {
            return null;
        }

        try {
            // On success the consumer holds the request token, which AccessTokenTask exchanges.
            return activity.provider.retrieveRequestToken(activity.consumer, params[0]);
        } catch (OAuthMessageSignerException e) {
            activity.reportError(OAuth1WebViewActivity.ErrorCode.OAUTH_MESSAGE_SIGNING_EXCEPTION, e.getMessage());
        } catch (OAuthNotAuthorizedException e) {
            activity.reportError(OAuth1WebViewActivity.ErrorCode.UNAUTHORIZED_RESPONSE, e.getMessage());
        } catch (OAuthExpectationFailedException e) {
            activity.reportError(OAuth1WebViewActivity.ErrorCode.MISSING_VALUE, e.getMessage());
        } catch (OAuthCommunicationException e) {
            activity.reportError(OAuth1WebViewActivity.ErrorCode.NETWORK_EXCEPTION, e.getMessage());
        }
        // Reached only after an error was reported; the null makes onPostExecute skip loading.
        return null;
    }

    @Override
    protected final String doInBackground(String... values) {
        // Runs on a background thread, because retrieving the request token goes over the network.
        return requestToken(values);
    }

    @Override
    protected final void onPostExecute(String authorizeUrl) {
        // Runs on the main thread, where the web view may be used; null means nothing is loaded.
        if (authorizeUrl != null) {
            activity.webView.loadUrl(authorizeUrl);
        }
    }
}
